/*
 * Counts block breaks by entities that have both PlayerRef and Player components. Each break is
 * reported to StatsRuntime with the broken block type, whether a player had placed that block, and
 * the breaker's game mode. The query is built lazily on first request, and each event is checked
 * for cancellation before the player is resolved.
 */
package evsato.dev.hstats.system;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.dependency.Dependency;
import com.hypixel.hytale.component.dependency.RootDependency;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.EntityEventSystem;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.event.events.ecs.BreakBlockEvent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Set;

import javax.annotation.Nonnull;

import evsato.dev.hstats.gather.BlockPlacedLookup;
import evsato.dev.hstats.runtime.StatsRuntime;

public final class BlockBreakStatsSystem extends EntityEventSystem<EntityStore, BreakBlockEvent> {

    private final StatsRuntime runtime;
    /**
     * Stays null until getQuery first runs, then is reused for every later call.
     */
    private Query<EntityStore> query;

    public BlockBreakStatsSystem(StatsRuntime runtime) {
        super(BreakBlockEvent.class);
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
            @Nonnull BreakBlockEvent event
    ) {
        // A cancelled break leaves the block in place, so nothing is recorded.
        if (event.isCancelled()) return;
        PlayerRef player = chunk.getComponent(index, PlayerRef.getComponentType());
        if (player == null) return;
        // The placed-by-player flag is looked up at the target position and passed to the runtime
        // unchanged. This system does not filter on it, unlike the gather system, which drops
        // blocks its policy rejects.
        boolean playerPlaced = BlockPlacedLookup.placedByPlayer(store, event.getTargetBlock());
        runtime.recordBlockBreak(player, event.getBlockType(), playerPlaced, runtime.gameModeId(index, chunk));
    }
}
