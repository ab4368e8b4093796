/*
 * Reports item drops by player entities to the stats runtime. For each drop event that is not
 * cancelled, the dropped stack is passed to runtime.noteInventoryDrop. The player's UUID and the
 * item id also go to noteConsumeExempt, matching what the placement system reports. The pickup
 * system later asks the runtime whether an item was player-dropped.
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
import com.hypixel.hytale.server.core.event.events.ecs.DropItemEvent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Set;

import javax.annotation.Nonnull;

import evsato.dev.hstats.runtime.StatsRuntime;

public final class PlayerDropStatsSystem extends EntityEventSystem<EntityStore, DropItemEvent.Drop> {
    private final StatsRuntime runtime;
    /**
     * Lazily built on the first getQuery call and then reused; it matches only entities that have
     * both PlayerRef and Player.
     */
    private Query<EntityStore> query;

    public PlayerDropStatsSystem(StatsRuntime runtime) {
        super(DropItemEvent.Drop.class);
        this.runtime = runtime;
    }

    @Override
    public Query<EntityStore> getQuery() {
        if (query == null) {
            query = EcsQueries.and(
                    PlayerRef.getComponentType(),
                    Player.getComponentType()
            );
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
            @Nonnull ArchetypeChunk<EntityStore> archetypeChunk,
            @Nonnull Store<EntityStore> store,
            @Nonnull CommandBuffer<EntityStore> commandBuffer,
            @Nonnull DropItemEvent.Drop event
    ) {
        // Cancelled drops leave the inventory unchanged, so nothing is noted.
        if (event.isCancelled()) {
            return;
        }

        PlayerRef player = archetypeChunk.getComponent(index, PlayerRef.getComponentType());
        // This call comes before the player check, so every drop that is not cancelled is noted
        // even if the PlayerRef component cannot be read.
        runtime.noteInventoryDrop(event.getItemStack());
        if (player != null) {
            // A UUID is needed to key the entry, so this step runs only when a player reference
            // was found.
            runtime.noteConsumeExempt(player.getUuid(), event.getItemStack().getItemId());
        }
    }
}
