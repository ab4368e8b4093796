// Stand-in for the game server's API (stubs/): held by a block entity that a player placed.
package com.hypixel.hytale.server.core.modules.interaction.components;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

import java.util.UUID;

public final class PlacedByInteractionComponent {
    private static final ComponentType<ChunkStore, PlacedByInteractionComponent> TYPE =
            new ComponentType<>(PlacedByInteractionComponent.class);

    private final UUID whoPlacedUuid;

    public PlacedByInteractionComponent(UUID whoPlacedUuid) {
        this.whoPlacedUuid = whoPlacedUuid;
    }

    public static ComponentType<ChunkStore, PlacedByInteractionComponent> getComponentType() {
        return TYPE;
    }

    public UUID getWhoPlacedUuid() {
        return whoPlacedUuid;
    }
}
