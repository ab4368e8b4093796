// Stand-in for the game server's API (stubs/): a player's inventory changed by a transaction.
package com.hypixel.hytale.server.core.event.events.ecs;

import com.hypixel.hytale.server.core.inventory.transaction.Transaction;

public final class InventoryChangeEvent {
    private final Transaction transaction;

    public InventoryChangeEvent(Transaction transaction) {
        this.transaction = transaction;
    }

    public Transaction getTransaction() {
        return transaction;
    }
}
