// Stand-in for the game server's API (stubs/): the player component, with the live game mode.
package com.hypixel.hytale.server.core.entity.entities;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.protocol.GameMode;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public final class Player {
    private static final ComponentType<EntityStore, Player> TYPE = new ComponentType<>(Player.class);

    private GameMode gameMode;

    public Player(GameMode gameMode) {
        this.gameMode = gameMode;
    }

    public static ComponentType<EntityStore, Player> getComponentType() {
        return TYPE;
    }

    public GameMode getGameMode() {
        return gameMode;
    }

    public void setGameMode(GameMode gameMode) {
        this.gameMode = gameMode;
    }
}
