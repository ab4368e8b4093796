// Stand-in for the game server's API (stubs/): item drop events; Drop is a player dropping a
// stack from the inventory, before its item entity spawns.
package com.hypixel.hytale.server.core.event.events.ecs;

import com.hypixel.hytale.component.system.CancellableEcsEvent;
import com.hypixel.hytale.server.core.inventory.ItemStack;

public final class DropItemEvent {
    private DropItemEvent() {
    }

    public static final class Drop extends CancellableEcsEvent {
        private final ItemStack itemStack;

        public Drop(ItemStack itemStack) {
            this.itemStack = itemStack;
        }

        public ItemStack getItemStack() {
            return itemStack;
        }
    }
}
