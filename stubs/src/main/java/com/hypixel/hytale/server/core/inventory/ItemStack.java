// Stand-in for the game server's API (stubs/): a quantity of one item.
package com.hypixel.hytale.server.core.inventory;

import com.hypixel.hytale.server.core.asset.type.item.config.Item;

public final class ItemStack {
    private final Item item;
    private final int quantity;

    public ItemStack(Item item, int quantity) {
        this.item = item;
        this.quantity = quantity;
    }

    public Item getItem() {
        return item;
    }

    public String getItemId() {
        return item.getId();
    }

    public int getQuantity() {
        return quantity;
    }
}
