// Stand-in for the game server's API (stubs/): crafting events; Post follows a finished craft.
package com.hypixel.hytale.server.core.event.events.ecs;

import com.hypixel.hytale.component.system.CancellableEcsEvent;
import com.hypixel.hytale.server.core.asset.type.item.config.CraftingRecipe;

public final class CraftRecipeEvent {
    private CraftRecipeEvent() {
    }

    public static final class Post extends CancellableEcsEvent {
        private final CraftingRecipe craftedRecipe;
        private final int quantity;

        public Post(CraftingRecipe craftedRecipe, int quantity) {
            this.craftedRecipe = craftedRecipe;
            this.quantity = quantity;
        }

        public CraftingRecipe getCraftedRecipe() {
            return craftedRecipe;
        }

        public int getQuantity() {
            return quantity;
        }
    }
}
