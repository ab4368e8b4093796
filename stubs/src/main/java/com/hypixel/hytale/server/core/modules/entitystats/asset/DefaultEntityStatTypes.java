// Stand-in for the game server's API (stubs/): the indexes of the built-in stat types.
package com.hypixel.hytale.server.core.modules.entitystats.asset;

public final class DefaultEntityStatTypes {
    private static final int HEALTH = 0;

    private DefaultEntityStatTypes() {
    }

    public static int getHealth() {
        return HEALTH;
    }
}
