// Stand-in for the game server's API (stubs/): added to an item entity when an entity starts
// picking it up.
package com.hypixel.hytale.server.core.modules.entity.item;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public final class PickupItemComponent {
    private static final ComponentType<EntityStore, PickupItemComponent> TYPE =
            new ComponentType<>(PickupItemComponent.class);

    private final Ref<EntityStore> targetRef;

    public PickupItemComponent(Ref<EntityStore> targetRef) {
        this.targetRef = targetRef;
    }

    public static ComponentType<EntityStore, PickupItemComponent> getComponentType() {
        return TYPE;
    }

    public Ref<EntityStore> getTargetRef() {
        return targetRef;
    }
}
