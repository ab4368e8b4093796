// Stand-in for the game server's API (stubs/): an entity's stats by stat type index.
package com.hypixel.hytale.server.core.modules.entitystats;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Map;

public final class EntityStatMap {
    private static final ComponentType<EntityStore, EntityStatMap> TYPE = new ComponentType<>(EntityStatMap.class);

    private final Map<Integer, EntityStatValue> values;

    public EntityStatMap(Map<Integer, EntityStatValue> values) {
        this.values = values;
    }

    public static ComponentType<EntityStore, EntityStatMap> getComponentType() {
        return TYPE;
    }

    public EntityStatValue get(int statTypeIndex) {
        return values.get(statTypeIndex);
    }
}
