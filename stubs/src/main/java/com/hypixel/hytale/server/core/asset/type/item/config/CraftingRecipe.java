// Stand-in for the game server's API (stubs/): a crafting recipe asset.
package com.hypixel.hytale.server.core.asset.type.item.config;

public final class CraftingRecipe {
    private final String id;

    public CraftingRecipe(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
