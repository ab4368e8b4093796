/*
 * Provides shared helpers for the stats systems' component queries. One is a readiness check that
 * the component types they use are registered. The other combines query parts with AND while
 * tolerating types that are not registered yet.
 */
package evsato.dev.hstats.system;

import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.movement.MovementStatesComponent;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.damage.DeathComponent;
import com.hypixel.hytale.server.core.modules.entity.item.ItemComponent;
import com.hypixel.hytale.server.core.modules.entity.item.PickupItemComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayList;
import java.util.List;

public final class EcsQueries {

    private EcsQueries() {
    }

    /**
     * True only when every listed component type is non-null. Any throwable during the lookups is
     * treated as not ready and returns false.
     */
    public static boolean componentsReady() {
        try {
            return PlayerRef.getComponentType() != null
                    && Player.getComponentType() != null
                    && DeathComponent.getComponentType() != null
                    && TransformComponent.getComponentType() != null
                    && MovementStatesComponent.getComponentType() != null
                    && ItemComponent.getComponentType() != null
                    && PickupItemComponent.getComponentType() != null;
        } catch (Throwable ignored) {
            return false;
        }
    }

    // Skips component types that are not registered yet.
    @SafeVarargs
    @SuppressWarnings({"unchecked", "rawtypes"})
    static Query<EntityStore> and(Query<EntityStore>... parts) {
        // A call with no parts at all fails immediately.
        if (parts == null || parts.length == 0) {
            throw new IllegalStateException("No ECS query parts provided");
        }
        List<Query<EntityStore>> present = new ArrayList<>(parts.length);
        for (Query<EntityStore> part : parts) {
            // Null parts are dropped, and the query then matches on the remaining types only. For
            // example, PlayerRef present with Player null gives a PlayerRef-only query.
            if (part != null) present.add(part);
        }
        if (present.isEmpty()) {
            throw new IllegalStateException("No ECS component types were registered yet");
        }
        // A single remaining part is returned as is, without going through Query.and.
        if (present.size() == 1) return present.getFirst();
        Query<EntityStore>[] array = present.toArray(Query[]::new);
        // The raw cast adapts Query.and's result back to Query<EntityStore>.
        return (Query) Query.and(array);
    }
}
