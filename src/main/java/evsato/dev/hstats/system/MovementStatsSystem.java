/*
 * Feeds per-tick player state into the stats runtime. Each tick visits every entity that has a
 * player reference, a Player, a transform and movement states. For each one it collects the
 * position, movement flags, an optional stat map and the game mode, then calls runtime.recordTick
 * with the frame's dt. The system is not run in parallel, so these calls arrive one entity at a
 * time.
 */
package evsato.dev.hstats.system;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.dependency.Dependency;
import com.hypixel.hytale.component.dependency.RootDependency;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.tick.EntityTickingSystem;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.movement.MovementStatesComponent;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Set;

import javax.annotation.Nonnull;

import evsato.dev.hstats.runtime.StatsRuntime;

public final class MovementStatsSystem extends EntityTickingSystem<EntityStore> {
    private final StatsRuntime runtime;
    /**
     * Built on the first getQuery call and reused after that, so the component types are resolved
     * when the query is first needed rather than when the system is constructed.
     */
    private Query<EntityStore> query;

    public MovementStatsSystem(StatsRuntime runtime) {
        this.runtime = runtime;
    }

    @Override
    @Nonnull
    public Query<EntityStore> getQuery() {
        if (query == null) {
            query = EcsQueries.and(
                    PlayerRef.getComponentType(),
                    Player.getComponentType(),
                    TransformComponent.getComponentType(),
                    MovementStatesComponent.getComponentType()
            );
        }
        return query;
    }

    @Override
    @Nonnull
    public Set<Dependency<EntityStore>> getDependencies() {
        return RootDependency.lastSet();
    }

    @Override
    public boolean isParallel(int archetypeChunkSize, int taskCount) {
        // Returning false keeps each chunk's ticks on a single task, so this system never makes
        // two recordTick calls at once.
        return false;
    }

    @Override
    public void tick(
            float dt,
            int index,
            @Nonnull ArchetypeChunk<EntityStore> archetypeChunk,
            @Nonnull Store<EntityStore> store,
            @Nonnull CommandBuffer<EntityStore> commandBuffer
    ) {
        PlayerRef player = archetypeChunk.getComponent(index, PlayerRef.getComponentType());
        TransformComponent transform = archetypeChunk.getComponent(
                index,
                TransformComponent.getComponentType()
        );
        MovementStatesComponent movement = archetypeChunk.getComponent(
                index,
                MovementStatesComponent.getComponentType()
        );
        // EntityStatMap is not part of the query, so a matching entity may lack it. In that case
        // health stays null, and recordTick receives null.
        EntityStatMap health = null;
        try {
            // Guards against the stat map component type being unavailable, in which case the
            // lookup is skipped entirely.
            if (EntityStatMap.getComponentType() != null) {
                health = archetypeChunk.getComponent(index, EntityStatMap.getComponentType());
                // When the chunk yields no stat map, the entity is looked up again through the
                // store using its ref as a fallback.
                if (health == null) {
                    Ref<EntityStore> ref = archetypeChunk.getReferenceTo(index);
                    health = store.getComponent(ref, EntityStatMap.getComponentType());
                }
            }
        } catch (Throwable ignored) {
            // Stat map lookup is optional; health stays null on failure.
        }

        // These checks run after the stat lookup. A missing player or transform ends the tick
        // without recording anything; movement is passed through even if null.
        if (player == null || transform == null) {
            return;
        }

        runtime.recordTick(
                player,
                transform,
                movement,
                health,
                runtime.gameModeId(index, archetypeChunk),
                dt
        );
    }
}
