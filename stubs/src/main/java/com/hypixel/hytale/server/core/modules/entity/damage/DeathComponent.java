// Stand-in for the game server's API (stubs/): added to an entity when it dies, with the killing
// damage.
package com.hypixel.hytale.server.core.modules.entity.damage;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public final class DeathComponent {
    private static final ComponentType<EntityStore, DeathComponent> TYPE = new ComponentType<>(DeathComponent.class);

    private final Damage deathInfo;

    public DeathComponent(Damage deathInfo) {
        this.deathInfo = deathInfo;
    }

    public static ComponentType<EntityStore, DeathComponent> getComponentType() {
        return TYPE;
    }

    public Damage getDeathInfo() {
        return deathInfo;
    }
}
