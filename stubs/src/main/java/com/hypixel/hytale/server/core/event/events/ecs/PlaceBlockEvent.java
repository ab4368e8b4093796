// Stand-in for the game server's API (stubs/): a player places the block item in hand.
package com.hypixel.hytale.server.core.event.events.ecs;

import com.hypixel.hytale.component.system.CancellableEcsEvent;
import com.hypixel.hytale.server.core.inventory.ItemStack;

public final class PlaceBlockEvent extends CancellableEcsEvent {
    private final ItemStack itemInHand;

    public PlaceBlockEvent(ItemStack itemInHand) {
        this.itemInHand = itemInHand;
    }

    public ItemStack getItemInHand() {
        return itemInHand;
    }
}
