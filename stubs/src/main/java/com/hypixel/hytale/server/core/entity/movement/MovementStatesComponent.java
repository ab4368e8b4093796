// Stand-in for the game server's API (stubs/): an entity's current movement states.
package com.hypixel.hytale.server.core.entity.movement;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.protocol.MovementStates;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public final class MovementStatesComponent {
    private static final ComponentType<EntityStore, MovementStatesComponent> TYPE =
            new ComponentType<>(MovementStatesComponent.class);

    private final MovementStates movementStates;

    public MovementStatesComponent(MovementStates movementStates) {
        this.movementStates = movementStates;
    }

    public static ComponentType<EntityStore, MovementStatesComponent> getComponentType() {
        return TYPE;
    }

    public MovementStates getMovementStates() {
        return movementStates;
    }
}
