/*
 * Turns inventory changes on player entities into consumption counts. handle passes the event's
 * transaction to inspect, which walks nested list, item-stack and slot transactions recursively.
 * Each leaf yields a consumed stack, an action and an optional same-item leftover. consider
 * filters these by consumability, REPLACE-with-same-item, the player's exemption and
 * ConsumePolicy, after which record reports the quantity and potion flag to StatsRuntime. A list
 * transaction that both adds and removes items is skipped as a whole.
 */
package evsato.dev.hstats.system;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.dependency.Dependency;
import com.hypixel.hytale.component.dependency.RootDependency;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.EntityEventSystem;
import com.hypixel.hytale.server.core.asset.type.item.config.Item;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.event.events.ecs.InventoryChangeEvent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.transaction.ActionType;
import com.hypixel.hytale.server.core.inventory.transaction.ItemStackTransaction;
import com.hypixel.hytale.server.core.inventory.transaction.ListTransaction;
import com.hypixel.hytale.server.core.inventory.transaction.SlotTransaction;
import com.hypixel.hytale.server.core.inventory.transaction.Transaction;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;

import evsato.dev.hstats.policy.ConsumePolicy;
import evsato.dev.hstats.policy.ItemClassifier;
import evsato.dev.hstats.runtime.StatsRuntime;

public final class ConsumeStatsSystem extends EntityEventSystem<EntityStore, InventoryChangeEvent> {

    private final StatsRuntime runtime;
    private Query<EntityStore> query;

    public ConsumeStatsSystem(StatsRuntime runtime) {
        super(InventoryChangeEvent.class);
        this.runtime = runtime;
    }

    @Override
    @Nonnull
    public Query<EntityStore> getQuery() {
        if (query == null) {
            query = EcsQueries.and(PlayerRef.getComponentType(), Player.getComponentType());
        }
        return query;
    }

    @Nonnull
    @Override
    public Set<Dependency<EntityStore>> getDependencies() {
        return RootDependency.lastSet();
    }

    @Override
    public void handle(
            int index,
            @Nonnull ArchetypeChunk<EntityStore> chunk,
            @Nonnull Store<EntityStore> store,
            @Nonnull CommandBuffer<EntityStore> commandBuffer,
            @Nonnull InventoryChangeEvent event
    ) {
        // A change with no transaction has nothing to inspect.
        if (event.getTransaction() == null) return;
        PlayerRef player = chunk.getComponent(index, PlayerRef.getComponentType());
        if (player == null) return;
        inspect(player, event.getTransaction(), runtime.gameModeId(index, chunk));
    }

    private void inspect(PlayerRef player, Transaction tx, String gameMode) {
        switch (tx) {
            // A list is rejected entirely if it looks like a relocation. Otherwise each
            // Transaction child is inspected with the same player and game mode, and
            // non-Transaction children are ignored.
            case ListTransaction<?> list -> {
                if (isRelocation(list.getList())) return;
                for (Object child : list.getList()) {
                    if (child instanceof Transaction childTx) inspect(player, childTx, gameMode);
                }
            }
            case ItemStackTransaction stackTx -> {
                var slots = stackTx.getSlotTransactions();
                // When a stack transaction has slot-level children, only those are inspected and
                // the stack itself is never passed to consider, so one change is not counted
                // twice.
                if (!slots.isEmpty()) {
                    for (Object slot : slots) {
                        if (slot instanceof Transaction slotTx) inspect(player, slotTx, gameMode);
                    }
                    return;
                }

                // With no slot children, the query stack is what was consumed. The remainder
                // counts as leftover only when it has the same item id.
                consider(player, stackTx.getAction(), stackTx.getQuery(), leftoverSameItem(stackTx.getQuery(), stackTx.getRemainder()), gameMode);
            }
            case SlotTransaction slotTx -> {
                ItemStack before = slotTx.getSlotBefore();
                ItemStack after = slotTx.getSlotAfter();
                // In a slot leaf the before stack is what was consumed, and after counts as
                // leftover only if it holds the same item. A slot emptied, or filled with a
                // different item, therefore counts the whole before quantity.
                ItemStack leftover = sameItem(before, after) ? after : null;
                consider(player, slotTx.getAction(), before, leftover, gameMode);
            }
            // Null and any other transaction type are ignored.
            case null, default -> { }
        }
    }

    private void consider(PlayerRef player, ActionType action, ItemStack consumed, ItemStack leftoverSameItem, String gameMode) {
        // Null or non-consumable stacks stop here, before the exemption lookup.
        if (!isConsumable(consumed)) return;
        String id = consumed.getItemId();
        boolean exempt = runtime.isConsumeExempt(player.getUuid(), id);

        // A REPLACE that leaves the same item id in the slot is not a consumption, whatever the
        // quantities.
        if (action == ActionType.REPLACE && sameItem(consumed, leftoverSameItem)) return;
        // Last gate: ConsumePolicy decides from the action and this player's exemption for the
        // item id whether the change counts.
        if (!ConsumePolicy.countsAsConsume(action, true, exempt)) return;

        record(player, consumed, consumedQuantity(consumed, leftoverSameItem), gameMode);
    }

    // A list that both adds and removes items is a move between slots, not a consumption.
    private static boolean isRelocation(List<?> children) {
        // Null or empty lists are not relocations, and children without an action are skipped. An
        // action that is both add and remove sets neither flag, so a list made only of such
        // actions is never a relocation.
        if (children == null || children.isEmpty()) return false;
        boolean sawAdd = false;
        boolean sawRemove = false;
        for (Object child : children) {
            ActionType action = actionOf(child);
            if (action == null) continue;
            if (action.isAdd() && !action.isRemove()) sawAdd = true;
            if (action.isRemove() && !action.isAdd()) sawRemove = true;
        }
        return sawAdd && sawRemove;
    }

    /**
     * Gives the action of a slot or item-stack child. Anything else, including null, gives null,
     * which isRelocation skips.
     */
    private static ActionType actionOf(Object child) {
        return switch (child) {
            case SlotTransaction slot -> slot.getAction();
            case ItemStackTransaction stack -> stack.getAction();
            case null, default -> null;
        };
    }

    private static ItemStack leftoverSameItem(ItemStack query, ItemStack remainder) {
        return sameItem(query, remainder) ? remainder : null;
    }

    private static boolean isConsumable(ItemStack stack) {
        if (stack == null) return false;
        return stack.getItem().isConsumable();
    }

    private static boolean sameItem(ItemStack a, ItemStack b) {
        // Compares item ids only, so quantity and other stack data do not matter; a null on either
        // side means not the same.
        return a != null && b != null && a.getItemId().equals(b.getItemId());
    }

    private static long consumedQuantity(ItemStack before, ItemStack leftoverSameItem) {
        // Negative quantities clamp to 0, and a missing leftover counts as 0. The result is at
        // least 1: before 5 with leftover 3 gives 2, and before 2 with leftover 4 gives -2,
        // reported as 1.
        int beforeQty = before == null ? 0 : Math.max(0, before.getQuantity());
        int afterQty = leftoverSameItem == null ? 0 : Math.max(0, leftoverSameItem.getQuantity());
        int delta = beforeQty - afterQty;
        return Math.max(1, delta);
    }

    private void record(PlayerRef player, ItemStack stack, long quantity, String gameMode) {
        // Returns without recording for a null stack or a quantity of zero or below. On the path
        // from consider the quantity is already at least 1.
        if (stack == null || quantity <= 0) return;
        Item item = stack.getItem();
        String id = stack.getItemId();
        // A blank item id is reported as unknown.
        if (id.isBlank()) id = "unknown";
        // The potion flag comes from ItemClassifier, using the original id and the item's
        // subcategory.
        boolean potion = ItemClassifier.isPotion(id, item.getSubCategory());
        runtime.recordConsume(player, id, quantity, potion, gameMode);
    }
}
