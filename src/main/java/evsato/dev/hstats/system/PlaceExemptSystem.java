/*
 * Watches block placement by player entities and reports the placed item to the stats runtime.
 * Cancelled events, and events with no player reference or no item in hand, are ignored. Otherwise
 * the player's UUID and the held item's id go to runtime.noteConsumeExempt, the same call the drop
 * system makes for dropped items.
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
import com.hypixel.hytale.server.core.event.events.ecs.PlaceBlockEvent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Set;

import javax.annotation.Nonnull;

import evsato.dev.hstats.runtime.StatsRuntime;

public final class PlaceExemptSystem extends EntityEventSystem<EntityStore, PlaceBlockEvent> {
    private final StatsRuntime runtime;
    /**
     * Created lazily on the first getQuery call and cached; it matches only entities that have
     * both PlayerRef and Player.
     */
    private Query<EntityStore> query;

    public PlaceExemptSystem(StatsRuntime runtime) {
        super(PlaceBlockEvent.class);
        this.runtime = runtime;
    }

    @Override
    @Nonnull
    public Query<EntityStore> getQuery() {
        if (query == null) {
            query = EcsQueries.and(
                    PlayerRef.getComponentType(),
                    Player.getComponentType()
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
    public void handle(
            int index,
            @Nonnull ArchetypeChunk<EntityStore> chunk,
            @Nonnull Store<EntityStore> store,
            @Nonnull CommandBuffer<EntityStore> commandBuffer,
            @Nonnull PlaceBlockEvent event
    ) {
        // A cancelled placement puts no block, so it is not reported.
        if (event.isCancelled()) {
            return;
        }

        PlayerRef player = chunk.getComponent(index, PlayerRef.getComponentType());
        // The event supplies the item in hand rather than the placed block. A null stack, such as
        // a placement with nothing held, ends the handler.
        ItemStack stack = event.getItemInHand();
        if (player == null || stack == null) {
            return;
        }

        // Entries are keyed by UUID, so the runtime sees the player and item id without needing
        // the entity reference.
        runtime.noteConsumeExempt(player.getUuid(), stack.getItemId());
    }
}
