// Stand-in for the game server's API (stubs/): one slot's stack before and after a change.
package com.hypixel.hytale.server.core.inventory.transaction;

import com.hypixel.hytale.server.core.inventory.ItemStack;

public final class SlotTransaction implements Transaction {
    private final ActionType action;
    private final ItemStack slotBefore;
    private final ItemStack slotAfter;

    public SlotTransaction(ActionType action, ItemStack slotBefore, ItemStack slotAfter) {
        this.action = action;
        this.slotBefore = slotBefore;
        this.slotAfter = slotAfter;
    }

    public ActionType getAction() {
        return action;
    }

    public ItemStack getSlotBefore() {
        return slotBefore;
    }

    public ItemStack getSlotAfter() {
        return slotAfter;
    }
}
