/*
 * Links item entities back to inventory drops in two steps. noteInventoryDrop remembers the
 * dropped ItemStack object. When onItemSpawned later sees an item entity holding that same object,
 * it moves the entity's index into a second set, which isDroppedEntity queries and onItemRemoved
 * clears. A note must come before its spawn, and each note is used by at most one spawn.
 */
package evsato.dev.hstats.gather;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.modules.entity.item.ItemComponent;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class PlayerDroppedItems {
    /**
     * Neither set is trimmed entry by entry; once one holds more than this, the next addition
     * empties it first. Example: an add at 5000 entries makes 5001, and the following add clears
     * the set before inserting.
     */
    private static final int MAX_TRACKED_DROPS = 5000;

    private final Set<Integer> droppedIndexes = ConcurrentHashMap.newKeySet();
    /**
     * Keyed by System.identityHashCode, so a spawned stack matches only the same object, not an
     * equal copy.
     */
    private final Set<Integer> droppedStackIdentities = ConcurrentHashMap.newKeySet();

    public void noteInventoryDrop(ItemStack itemStack) {
        if (itemStack == null) {
            return;
        }
        if (droppedStackIdentities.size() > MAX_TRACKED_DROPS) {
            droppedStackIdentities.clear();
        }
        droppedStackIdentities.add(System.identityHashCode(itemStack));
    }

    public void onItemSpawned(Ref<EntityStore> ref, ItemComponent itemComponent) {
        if (ref == null || itemComponent == null) {
            return;
        }
        ItemStack stack = itemComponent.getItemStack();
        if (stack != null) {
            Integer identity = System.identityHashCode(stack);
            // remove both tests for the note and uses it up, so a second entity carrying the same
            // stack is not marked.
            if (droppedStackIdentities.remove(identity)) {
                if (droppedIndexes.size() > MAX_TRACKED_DROPS) {
                    droppedIndexes.clear();
                }
                droppedIndexes.add(ref.getIndex());
            }
        }
    }

    public void onItemRemoved(Ref<EntityStore> ref) {
        if (ref == null) {
            return;
        }
        droppedIndexes.remove(ref.getIndex());
    }

    public boolean isDroppedEntity(Ref<EntityStore> ref) {
        return ref != null && droppedIndexes.contains(ref.getIndex());
    }
}
