// Stand-in for the game server's API (stubs/): a stack asked of an inventory, what was left of it,
// and the slot changes it made.
package com.hypixel.hytale.server.core.inventory.transaction;

import com.hypixel.hytale.server.core.inventory.ItemStack;

import java.util.List;

public final class ItemStackTransaction implements Transaction {
    private final ActionType action;
    private final ItemStack query;
    private final ItemStack remainder;
    private final List<SlotTransaction> slotTransactions;

    public ItemStackTransaction(ActionType action, ItemStack query, ItemStack remainder,
                                List<SlotTransaction> slotTransactions) {
        this.action = action;
        this.query = query;
        this.remainder = remainder;
        this.slotTransactions = slotTransactions;
    }

    public ActionType getAction() {
        return action;
    }

    public ItemStack getQuery() {
        return query;
    }

    public ItemStack getRemainder() {
        return remainder;
    }

    public List<SlotTransaction> getSlotTransactions() {
        return slotTransactions;
    }
}
