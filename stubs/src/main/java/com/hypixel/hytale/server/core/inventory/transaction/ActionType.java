// Stand-in for the game server's API (stubs/): what a transaction did to a slot. REPLACE both
// removes and adds; no action of this stand-in destroys items.
package com.hypixel.hytale.server.core.inventory.transaction;

public enum ActionType {
    ADD(true, false),
    REMOVE(false, true),
    REPLACE(true, true);

    private final boolean add;
    private final boolean remove;

    ActionType(boolean add, boolean remove) {
        this.add = add;
        this.remove = remove;
    }

    public boolean isAdd() {
        return add;
    }

    public boolean isRemove() {
        return remove;
    }

    public boolean isDestroy() {
        return false;
    }
}
