/*
 * Checks which inventory changes count as a CONSUME for one adventure-mode player. Each change is
 * wrapped in an InventoryChangeEvent and sent to that player. Earlier place and drop events make a
 * following removal of the same item not count, and nested transactions must not double the
 * quantity.
 */
package evsato.dev.hstats.system;

import static evsato.dev.hstats.PipeLines.events;
import static evsato.dev.hstats.StatsHarness.stack;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.protocol.GameMode;
import com.hypixel.hytale.server.core.asset.type.item.config.Item;
import com.hypixel.hytale.server.core.event.events.ecs.DropItemEvent;
import com.hypixel.hytale.server.core.event.events.ecs.InventoryChangeEvent;
import com.hypixel.hytale.server.core.event.events.ecs.PlaceBlockEvent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.transaction.ActionType;
import com.hypixel.hytale.server.core.inventory.transaction.ItemStackTransaction;
import com.hypixel.hytale.server.core.inventory.transaction.ListTransaction;
import com.hypixel.hytale.server.core.inventory.transaction.SlotTransaction;
import com.hypixel.hytale.server.core.inventory.transaction.Transaction;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.List;
import java.util.UUID;

import evsato.dev.hstats.StatsHarness;

import org.junit.jupiter.api.Test;

class ConsumeRulesTest {
    private final StatsHarness server = new StatsHarness();
    private final UUID uuid = UUID.randomUUID();
    private final Ref<EntityStore> player = server.player(uuid, GameMode.Adventure);

    @Test
    void movesSameItemReplacesPlacementsAndDropsAreNotConsumed() {
        ItemStack bread = stack("Bread", 3);
        // A removal and an addition of the same stack in one list transaction are a move within
        // the inventory, not consumption.
        change(new ListTransaction<>(List.of(
                new SlotTransaction(ActionType.REMOVE, bread, null),
                new SlotTransaction(ActionType.ADD, null, bread))));
        // Replacing Bread 3 with Bread 2 is not consumption, although Bread taken out by REMOVE is
        // counted in the next test.
        change(new SlotTransaction(ActionType.REPLACE, bread, stack("Bread", 2)));
        // Removing the Pie right after placing it is the placement, so it is not consumed; the
        // Cake removal after a drop works the same way.
        server.store.invoke(player, new PlaceBlockEvent(stack("Pie", 1)));
        change(new SlotTransaction(ActionType.REMOVE, stack("Pie", 1), null));
        server.store.invoke(player, new DropItemEvent.Drop(stack("Cake", 1)));
        change(new SlotTransaction(ActionType.REMOVE, stack("Cake", 1), null));
        // A plain removal of this Rock item, built with false and "Blocks", also sends nothing.
        change(new SlotTransaction(ActionType.REMOVE, new ItemStack(new Item("Rock", false, "Blocks"), 1), null));

        assertEquals(List.of(), events(server.allSent(uuid)));
    }

    @Test
    void potionsAreToldAndNestedSlotsAreCountedOnce() {
        ItemStack potions = new ItemStack(new Item("Drink_Red", true, "Potions"), 2);
        // The outer transaction and its nested slot describe the same potion removal, 2 down to 1,
        // and must yield one CONSUME of quantity 1.
        change(new ItemStackTransaction(ActionType.REMOVE, potions, null,
                List.of(new SlotTransaction(ActionType.REMOVE, potions, new ItemStack(potions.getItem(), 1)))));
        // Bread 5 down to 2 with no nested slots counts from the outer transaction, giving
        // quantity 3.
        change(new ItemStackTransaction(ActionType.REMOVE, stack("Bread", 5), stack("Bread", 2), List.of()));

        List<String> sent = server.allSent(uuid);
        assertEquals(List.of("CONSUME", "CONSUME"), events(sent));
        // isPotion is true for the item built with true and "Potions".
        assertTrue(sent.get(0).contains("\"itemId\":\"Drink_Red\",\"quantity\":1,\"isPotion\":true"), sent.get(0));
        assertTrue(sent.get(1).contains("\"itemId\":\"Bread\",\"quantity\":3,\"isPotion\":false"), sent.get(1));
    }

    private void change(Transaction transaction) {
        server.store.invoke(player, new InventoryChangeEvent(transaction));
    }
}
