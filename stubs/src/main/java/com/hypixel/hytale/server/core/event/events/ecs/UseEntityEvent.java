// Stand-in for the game server's API (stubs/): entity use events; Post follows a finished use.
package com.hypixel.hytale.server.core.event.events.ecs;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public final class UseEntityEvent {
    private UseEntityEvent() {
    }

    public static final class Post {
        private final InteractionType interactionType;
        private final Ref<EntityStore> targetEntity;

        public Post(InteractionType interactionType, Ref<EntityStore> targetEntity) {
            this.interactionType = interactionType;
            this.targetEntity = targetEntity;
        }

        public InteractionType getInteractionType() {
            return interactionType;
        }

        public Ref<EntityStore> getTargetEntity() {
            return targetEntity;
        }
    }
}
