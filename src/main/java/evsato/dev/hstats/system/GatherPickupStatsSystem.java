/*
 * Counts items that players gather by picking them up, driven by the moment a PickupItemComponent
 * is added to an item entity. The handler drops out early at each missing link: an item the
 * runtime marks as player-dropped, an entity with no item stack, a pickup with no target, or a
 * target that is not a player. When every link is present it passes the player, item id, quantity
 * and game mode to runtime.recordGather. Updates and removals of the pickup component are ignored,
 * so each pickup is recorded at most once, when the component is added.
 */
package evsato.dev.hstats.system;

import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.dependency.Dependency;
import com.hypixel.hytale.component.dependency.RootDependency;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.RefChangeSystem;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.modules.entity.item.ItemComponent;
import com.hypixel.hytale.server.core.modules.entity.item.PickupItemComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Set;

import javax.annotation.Nonnull;

import evsato.dev.hstats.runtime.StatsRuntime;

public final class GatherPickupStatsSystem extends RefChangeSystem<EntityStore, PickupItemComponent> {
    private final StatsRuntime runtime;

    public GatherPickupStatsSystem(StatsRuntime runtime) {
        this.runtime = runtime;
    }

    @Override
    @Nonnull
    public ComponentType<EntityStore, PickupItemComponent> componentType() {
        return PickupItemComponent.getComponentType();
    }

    @Override
    @Nonnull
    public Query<EntityStore> getQuery() {
        // The component type also serves as the query, so only entities that carry a pickup
        // component match.
        return PickupItemComponent.getComponentType();
    }

    @Override
    @Nonnull
    public Set<Dependency<EntityStore>> getDependencies() {
        return RootDependency.lastSet();
    }

    @Override
    public void onComponentAdded(
            @Nonnull Ref<EntityStore> ref,
            @Nonnull PickupItemComponent component,
            @Nonnull Store<EntityStore> store,
            @Nonnull CommandBuffer<EntityStore> commandBuffer
    ) {
        // The runtime decides whether this item entity came from a player drop, which the drop
        // system reports through noteInventoryDrop. Such items are skipped, so a player who picks
        // their own drop back up does not count it as gathered.
        if (runtime.isPlayerDroppedItem(ref)) {
            return;
        }

        ItemComponent item = store.getComponent(ref, ItemComponent.getComponentType());
        ItemStack stack = item == null ? null : item.getItemStack();
        if (stack == null) {
            return;
        }

        // The target is the entity that picks the item up; the item entity itself is ref, and the
        // collector's components are looked up on the target.
        Ref<EntityStore> target = component.getTargetRef();
        if (target == null) {
            return;
        }

        PlayerRef player = store.getComponent(target, PlayerRef.getComponentType());
        if (player == null) {
            return;
        }

        String id = stack.getItemId();
        // A blank id is recorded as "unknown", and the quantity is raised to at least one, so a
        // stack of quantity 0 counts as 1. The game mode is read from the collector, not from the
        // item entity.
        runtime.recordGather(player, id.isBlank() ? "unknown" : id, Math.max(1, stack.getQuantity()), runtime.gameModeId(store, target));
    }

    /**
     * Left empty on purpose, so replacing an existing pickup component never counts the item a
     * second time.
     */
    @Override
    public void onComponentSet(
            @Nonnull Ref<EntityStore> ref,
            PickupItemComponent oldComponent,
            @Nonnull PickupItemComponent newComponent,
            @Nonnull Store<EntityStore> store,
            @Nonnull CommandBuffer<EntityStore> commandBuffer
    ) {
    }

    @Override
    public void onComponentRemoved(
            @Nonnull Ref<EntityStore> ref,
            @Nonnull PickupItemComponent component,
            @Nonnull Store<EntityStore> store,
            @Nonnull CommandBuffer<EntityStore> commandBuffer
    ) {
    }
}
