/*
 * Counts completed recipe crafts by entities that have both PlayerRef and Player components.
 * handle skips cancelled events and resolves the player from the chunk row. It then reports the
 * recipe id, a quantity of at least one and the game mode to StatsRuntime.
 */
package evsato.dev.hstats.system;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.dependency.Dependency;
import com.hypixel.hytale.component.dependency.RootDependency;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.EntityEventSystem;
import com.hypixel.hytale.server.core.asset.type.item.config.CraftingRecipe;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.event.events.ecs.CraftRecipeEvent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Set;

import javax.annotation.Nonnull;

import evsato.dev.hstats.runtime.StatsRuntime;

public final class CraftStatsSystem extends EntityEventSystem<EntityStore, CraftRecipeEvent.Post> {

    private final StatsRuntime runtime;
    /**
     * Built on the first getQuery call and cached afterwards.
     */
    private Query<EntityStore> query;

    public CraftStatsSystem(StatsRuntime runtime) {
        super(CraftRecipeEvent.Post.class);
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
            @Nonnull CraftRecipeEvent.Post event
    ) {
        // A cancelled craft produced nothing, so it is not recorded.
        if (event.isCancelled()) return;
        PlayerRef player = chunk.getComponent(index, PlayerRef.getComponentType());
        if (player == null) return;
        CraftingRecipe recipe = event.getCraftedRecipe();
        String recipeId = recipe.getId();
        // A null or blank recipe id is recorded as unknown rather than dropped.
        String id = recipeId != null && !recipeId.isBlank() ? recipeId : "unknown";
        // Quantities of zero or below become 1, so every counted event adds at least one: an event
        // quantity of 0 records 1, and 4 records 4.
        int quantity = Math.max(1, event.getQuantity());
        runtime.recordCraft(player, id, quantity, runtime.gameModeId(index, chunk));
    }
}
