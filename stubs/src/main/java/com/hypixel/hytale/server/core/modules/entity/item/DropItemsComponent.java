// Stand-in for the game server's API (stubs/): the items an entity drops when it dies.
package com.hypixel.hytale.server.core.modules.entity.item;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.List;

public final class DropItemsComponent {
    private static final ComponentType<EntityStore, DropItemsComponent> TYPE =
            new ComponentType<>(DropItemsComponent.class);

    private final List<ItemStack> items;

    public DropItemsComponent(List<ItemStack> items) {
        this.items = items;
    }

    public static ComponentType<EntityStore, DropItemsComponent> getComponentType() {
        return TYPE;
    }

    public List<ItemStack> getItems() {
        return items;
    }
}
