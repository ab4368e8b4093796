// Stand-in for the game server's API (stubs/): the game-mode type id a player keeps across
// sessions.
package com.hypixel.hytale.server.core.modules.entity.component;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public final class PersistentGameModeType {
    private static final ComponentType<EntityStore, PersistentGameModeType> TYPE =
            new ComponentType<>(PersistentGameModeType.class);

    private final String gameModeTypeId;

    public PersistentGameModeType(String gameModeTypeId) {
        this.gameModeTypeId = gameModeTypeId;
    }

    public static ComponentType<EntityStore, PersistentGameModeType> getComponentType() {
        return TYPE;
    }

    public String getGameModeTypeId() {
        return gameModeTypeId;
    }
}
