// Stand-in for the game server's API (stubs/): the component of a non-player character.
package com.hypixel.hytale.server.npc.entities;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public final class NPCEntity {
    private static final ComponentType<EntityStore, NPCEntity> TYPE = new ComponentType<>(NPCEntity.class);

    private final String npcTypeId;
    private final String roleName;

    public NPCEntity(String npcTypeId, String roleName) {
        this.npcTypeId = npcTypeId;
        this.roleName = roleName;
    }

    public static ComponentType<EntityStore, NPCEntity> getComponentType() {
        return TYPE;
    }

    public String getNPCTypeId() {
        return npcTypeId;
    }

    public String getRoleName() {
        return roleName;
    }
}
