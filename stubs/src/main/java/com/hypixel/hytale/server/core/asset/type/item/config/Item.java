// Stand-in for the game server's API (stubs/): an item asset.
package com.hypixel.hytale.server.core.asset.type.item.config;

public final class Item {
    private final String id;
    private final boolean consumable;
    private final String subCategory;

    public Item(String id, boolean consumable, String subCategory) {
        this.id = id;
        this.consumable = consumable;
        this.subCategory = subCategory;
    }

    public String getId() {
        return id;
    }

    public boolean isConsumable() {
        return consumable;
    }

    public String getSubCategory() {
        return subCategory;
    }
}
