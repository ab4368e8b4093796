/*
 * Passes each entity that receives a DeathComponent, together with its store and that component,
 * to the shared StatsRuntime. The runtime decides what to send. In the test suite, a player's kill
 * of an NPC yields KILL and MOB_DROP lines, and a player's own death yields DEATH.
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
import com.hypixel.hytale.server.core.modules.entity.damage.DeathComponent;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Set;

import javax.annotation.Nonnull;

import evsato.dev.hstats.runtime.StatsRuntime;

/**
 * Records deaths when a death component is added to any entity, players and NPCs alike. Only
 * additions matter; set and removal are ignored.
 */
public final class DeathStatsSystem extends RefChangeSystem<EntityStore, DeathComponent> {
    /**
     * The runtime shared by every stats system of one install; the tests check that installing
     * twice keeps the same instance.
     */
    private final StatsRuntime runtime;

    public DeathStatsSystem(StatsRuntime runtime) {
        this.runtime = runtime;
    }

    @Override
    @Nonnull
    public ComponentType<EntityStore, DeathComponent> componentType() {
        // The same component type serves as both the watched component and the query, so the
        // system sees only entities that carry it.
        return DeathComponent.getComponentType();
    }

    @Override
    @Nonnull
    public Query<EntityStore> getQuery() {
        return DeathComponent.getComponentType();
    }

    @Override
    @Nonnull
    public Set<Dependency<EntityStore>> getDependencies() {
        // Uses the same RootDependency.lastSet() ordering rule as ItemDropOriginSystem.
        return RootDependency.lastSet();
    }

    @Override
    public void onComponentAdded(
            @Nonnull Ref<EntityStore> ref,
            @Nonnull DeathComponent component,
            @Nonnull Store<EntityStore> store,
            @Nonnull CommandBuffer<EntityStore> commandBuffer
    ) {
        // The command buffer goes unused; all work happens in the runtime, directly on the store
        // passed in.
        runtime.recordDeath(store, ref, component);
    }

    @Override
    public void onComponentSet(
            @Nonnull Ref<EntityStore> ref,
            DeathComponent oldComponent,
            @Nonnull DeathComponent newComponent,
            @Nonnull Store<EntityStore> store,
            @Nonnull CommandBuffer<EntityStore> commandBuffer
    ) {
    }

    @Override
    public void onComponentRemoved(
            @Nonnull Ref<EntityStore> ref,
            @Nonnull DeathComponent component,
            @Nonnull Store<EntityStore> store,
            @Nonnull CommandBuffer<EntityStore> commandBuffer
    ) {
    }
}
