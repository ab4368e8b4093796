// Stand-in for the game server's API (stubs/): the stack an item entity in the world carries.
package com.hypixel.hytale.server.core.modules.entity.item;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public final class ItemComponent {
    private static final ComponentType<EntityStore, ItemComponent> TYPE = new ComponentType<>(ItemComponent.class);

    private final ItemStack itemStack;

    public ItemComponent(ItemStack itemStack) {
        this.itemStack = itemStack;
    }

    public static ComponentType<EntityStore, ItemComponent> getComponentType() {
        return TYPE;
    }

    public ItemStack getItemStack() {
        return itemStack;
    }
}
