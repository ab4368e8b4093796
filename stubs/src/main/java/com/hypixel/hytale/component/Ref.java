// Stand-in for the game server's API (stubs/): a handle to one entity of a Store.
package com.hypixel.hytale.component;

public final class Ref<ECS> {
    private final int index;
    private volatile boolean valid = true;

    Ref(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }

    public boolean isValid() {
        return valid;
    }

    void invalidate() {
        valid = false;
    }
}
