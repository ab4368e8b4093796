// Stand-in for the game server's API (stubs/): damage dealt to the entity it is invoked on, with
// its source and the index of its DamageCause (negative for none).
package com.hypixel.hytale.server.core.modules.entity.damage;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.system.CancellableEcsEvent;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public final class Damage extends CancellableEcsEvent {
    private final Source source;
    private final int damageCauseIndex;
    private final float amount;

    public Damage(Source source, int damageCauseIndex, float amount) {
        this.source = source;
        this.damageCauseIndex = damageCauseIndex;
        this.amount = amount;
    }

    public Source getSource() {
        return source;
    }

    public int getDamageCauseIndex() {
        return damageCauseIndex;
    }

    public float getAmount() {
        return amount;
    }

    public interface Source {
    }

    /** Damage dealt by another entity. */
    public static final class EntitySource implements Source {
        private final Ref<EntityStore> ref;

        public EntitySource(Ref<EntityStore> ref) {
            this.ref = ref;
        }

        public Ref<EntityStore> getRef() {
            return ref;
        }
    }

    /** Damage from the world, such as a fall or drowning. */
    public static final class EnvironmentSource implements Source {
        private final String type;

        public EnvironmentSource(String type) {
            this.type = type;
        }

        public String getType() {
            return type;
        }
    }

    /** Damage dealt by a command. */
    public static final class CommandSource implements Source {
    }
}
