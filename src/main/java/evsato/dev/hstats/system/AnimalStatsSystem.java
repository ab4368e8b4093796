/*
 * Counts a player's completed use of an NPC as an animal interaction in StatsRuntime. Only
 * entities with both PlayerRef and Player components match the query. The handler works in order:
 * it filters by interaction type, drops targets that are themselves players, and resolves the
 * target's NPCEntity component. It then picks an identifier for the NPC and passes it to the
 * runtime with the player's game mode.
 */
package evsato.dev.hstats.system;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.dependency.Dependency;
import com.hypixel.hytale.component.dependency.RootDependency;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.EntityEventSystem;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.event.events.ecs.UseEntityEvent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.entities.NPCEntity;

import java.util.Objects;
import java.util.Set;

import javax.annotation.Nonnull;

import evsato.dev.hstats.runtime.StatsRuntime;

public final class AnimalStatsSystem extends EntityEventSystem<EntityStore, UseEntityEvent.Post> {

    private final StatsRuntime runtime;
    /**
     * Stays null until the first getQuery call and is then cached. This means component types are
     * looked up only when the framework asks, and EcsQueries.and drops any type still unregistered
     * at that moment.
     */
    private Query<EntityStore> query;

    public AnimalStatsSystem(StatsRuntime runtime) {
        super(UseEntityEvent.Post.class);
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
        // Uses RootDependency.lastSet for ordering, the same choice every stats system in this
        // package makes.
        return RootDependency.lastSet();
    }

    @Override
    public void handle(
            int index,
            @Nonnull ArchetypeChunk<EntityStore> chunk,
            @Nonnull Store<EntityStore> store,
            @Nonnull CommandBuffer<EntityStore> commandBuffer,
            @Nonnull UseEntityEvent.Post event
    ) {
        // The cheap type check comes first, so any interaction other than Use, Secondary or Pickup
        // returns before any component lookup.
        if (!isInteract(event.getInteractionType())) return;
        PlayerRef player = chunk.getComponent(index, PlayerRef.getComponentType());
        Ref<EntityStore> target = event.getTargetEntity();
        if (player == null) return;
        // A target carrying a PlayerRef is another player rather than an animal, so it is not
        // counted.
        if (store.getComponent(target, PlayerRef.getComponentType()) != null) return;

        NPCEntity npc;
        // Any throwable from resolving or reading the NPC component ends handling quietly instead
        // of escaping into event dispatch. This includes the NullPointerException from
        // requireNonNull when the type is unregistered.
        try {
            npc = store.getComponent(target, Objects.requireNonNull(NPCEntity.getComponentType()));
        } catch (Throwable ignored) {
            return;
        }
        if (npc == null) return;

        // The identifier falls back from NPC type id, to role name, to the literal unknown. A
        // blank string counts as missing, so a type id of only spaces falls through to the role
        // name.
        String id = npc.getNPCTypeId();
        if (id == null || id.isBlank()) id = npc.getRoleName();
        if (id == null || id.isBlank()) id = "unknown";

        runtime.recordAnimalInteraction(player, id, runtime.gameModeId(index, chunk));
    }

    /**
     * True only for the three listed types; a null type gives false.
     */
    private static boolean isInteract(InteractionType type) {
        return type == InteractionType.Use
                || type == InteractionType.Secondary
                || type == InteractionType.Pickup;
    }
}
