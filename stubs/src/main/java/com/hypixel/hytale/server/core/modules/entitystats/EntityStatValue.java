// Stand-in for the game server's API (stubs/): the current value of one stat.
package com.hypixel.hytale.server.core.modules.entitystats;

public final class EntityStatValue {
    private volatile float value;

    public EntityStatValue(float value) {
        this.value = value;
    }

    public float get() {
        return value;
    }

    public void set(float value) {
        this.value = value;
    }
}
