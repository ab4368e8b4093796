/*
 * Tells the shared StatsRuntime when each entity carrying an ItemComponent appears and when it
 * goes away. On spawn it passes the ref and the item component, and on removal only the ref. The
 * runtime's note on an item therefore spans the entity's lifetime, as in StartServer.pickUp: add,
 * pick up, then remove.
 */
package evsato.dev.hstats.system;

import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.dependency.Dependency;
import com.hypixel.hytale.component.dependency.RootDependency;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.RefSystem;
import com.hypixel.hytale.server.core.modules.entity.item.ItemComponent;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Set;

import javax.annotation.Nonnull;

import evsato.dev.hstats.runtime.StatsRuntime;

/**
 * Follows item entities from spawn to removal, so the runtime can tell which of them came from a
 * player's drop.
 */
public final class ItemDropOriginSystem extends RefSystem<EntityStore> {
    private final StatsRuntime runtime;

    public ItemDropOriginSystem(StatsRuntime runtime) {
        this.runtime = runtime;
    }

    @Override
    @Nonnull
    public Query<EntityStore> getQuery() {
        // The query limits both callbacks to item entities.
        return ItemComponent.getComponentType();
    }

    @Override
    @Nonnull
    public Set<Dependency<EntityStore>> getDependencies() {
        return RootDependency.lastSet();
    }

    @Override
    public void onEntityAdded(
            @Nonnull Ref<EntityStore> ref,
            @Nonnull Store<EntityStore> store,
            @Nonnull CommandBuffer<EntityStore> commandBuffer
    ) {
        // The component is read from the store at spawn, when it is known to be present because
        // the query matched.
        runtime.noteItemSpawned(ref, store.getComponent(ref, ItemComponent.getComponentType()));
    }

    @Override
    public void onEntityRemoved(
            @Nonnull Ref<EntityStore> ref,
            @Nonnull Store<EntityStore> store,
            @Nonnull CommandBuffer<EntityStore> commandBuffer
    ) {
        // Only the ref is passed, which is what ties this removal to the earlier spawn note.
        runtime.noteItemRemoved(ref);
    }
}
