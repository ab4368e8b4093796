/*
 * Counts gathering when a player's use of a block completes. handle filters in a fixed order.
 * First, GatherPolicy must accept the interaction type. Next, GatherPolicy must accept the block
 * type, given whether a player placed it. Only after that is the player resolved. The harvest item
 * id chosen by GatherPolicy is then reported with a count of one and the game mode.
 */
package evsato.dev.hstats.system;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.dependency.Dependency;
import com.hypixel.hytale.component.dependency.RootDependency;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.EntityEventSystem;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.event.events.ecs.UseBlockEvent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Set;

import javax.annotation.Nonnull;

import evsato.dev.hstats.gather.BlockPlacedLookup;
import evsato.dev.hstats.policy.GatherPolicy;
import evsato.dev.hstats.runtime.StatsRuntime;

public final class GatherBlockStatsSystem extends EntityEventSystem<EntityStore, UseBlockEvent.Post> {

    private final StatsRuntime runtime;
    /**
     * Stays null until the first getQuery call, then is reused.
     */
    private Query<EntityStore> query;

    public GatherBlockStatsSystem(StatsRuntime runtime) {
        super(UseBlockEvent.Post.class);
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
            @Nonnull UseBlockEvent.Post event
    ) {
        InteractionType type = event.getInteractionType();
        if (!GatherPolicy.isGatherInteraction(type)) return;

        BlockType blockType = event.getBlockType();
        // Placement is looked up at the target block so that GatherPolicy can judge player-placed
        // blocks. Events it rejects are dropped here, unlike block breaks, which record every
        // break.
        boolean playerPlaced = BlockPlacedLookup.placedByPlayer(store, event.getTargetBlock());
        if (!GatherPolicy.countsAsWorldOrGrown(blockType, playerPlaced)) return;

        // The player is resolved only after both policy checks, so rejected events never read the
        // component.
        PlayerRef player = chunk.getComponent(index, PlayerRef.getComponentType());
        if (player == null) return;

        // Each event counts exactly one gather. The recorded id is the harvest item from
        // GatherPolicy, not the block type itself.
        runtime.recordGather(player, GatherPolicy.harvestItemId(blockType), 1L, runtime.gameModeId(index, chunk));
    }
}
