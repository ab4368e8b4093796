// Stand-in for the game server's API (stubs/): the item a harvest gives.
package com.hypixel.hytale.server.core.asset.type.blocktype.config;

public final class HarvestingDropType {
    private final String itemId;

    public HarvestingDropType(String itemId) {
        this.itemId = itemId;
    }

    public String getItemId() {
        return itemId;
    }
}
