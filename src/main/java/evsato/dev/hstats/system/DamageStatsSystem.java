/*
 * Records each damage event from both sides. Damage taken is recorded when the victim is a player,
 * and damage dealt when the source is an entity that is a player. Unlike the other stats systems,
 * the query matches any entity with a TransformComponent, so non-player victims also reach handle.
 * Damage taken passes the whole event to the runtime, while damage dealt passes the amount, a
 * victim type from the runtime and the attacker's game mode.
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
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.damage.Damage;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Set;

import javax.annotation.Nonnull;

import evsato.dev.hstats.runtime.StatsRuntime;

public final class DamageStatsSystem extends EntityEventSystem<EntityStore, Damage> {

    private final StatsRuntime runtime;
    private Query<EntityStore> query;

    public DamageStatsSystem(StatsRuntime runtime) {
        super(Damage.class);
        this.runtime = runtime;
    }

    @Override
    @Nonnull
    public Query<EntityStore> getQuery() {
        // Only TransformComponent is required, not PlayerRef, because the attacker may be a player
        // while the victim is not.
        if (query == null) query = TransformComponent.getComponentType();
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
            @Nonnull Damage event
    ) {
        // Cancelled events and amounts of zero or below count on neither side.
        if (event.isCancelled() || event.getAmount() <= 0f) return;
        float amount = event.getAmount();

        PlayerRef victimPlayer = chunk.getComponent(index, PlayerRef.getComponentType());
        if (victimPlayer != null) {
            // The victim's game mode is read from the chunk row, because the victim is the entity
            // being processed.
            runtime.recordDamageTaken(store, victimPlayer, event, runtime.gameModeId(index, chunk));
        }

        // Non-entity sources stop here, after any damage taken has already been recorded.
        if (!(event.getSource() instanceof Damage.EntitySource entitySource)) return;

        Ref<EntityStore> attackerRef = entitySource.getRef();
        PlayerRef attackerPlayer = store.getComponent(attackerRef, PlayerRef.getComponentType());
        if (attackerPlayer == null) return;

        Ref<EntityStore> victimRef = chunk.getReferenceTo(index);
        // victimPlayer is null for a non-player victim and is passed on as it is.
        String victim = runtime.victimType(store, victimRef, victimPlayer);
        // The attacker's game mode is looked up in the store by ref, because the attacker is not
        // the chunk row being handled.
        runtime.recordDamageDealt(attackerPlayer, amount, victim, runtime.gameModeId(store, attackerRef));
    }
}
