// Stand-in for the game server's API (stubs/): block use events; Post follows a finished use.
package com.hypixel.hytale.server.core.event.events.ecs;

import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;

import org.joml.Vector3i;

public final class UseBlockEvent {
    private UseBlockEvent() {
    }

    public static final class Post {
        private final InteractionType interactionType;
        private final BlockType blockType;
        private final Vector3i targetBlock;

        public Post(InteractionType interactionType, BlockType blockType, Vector3i targetBlock) {
            this.interactionType = interactionType;
            this.blockType = blockType;
            this.targetBlock = targetBlock;
        }

        public InteractionType getInteractionType() {
            return interactionType;
        }

        public BlockType getBlockType() {
            return blockType;
        }

        public Vector3i getTargetBlock() {
            return targetBlock;
        }
    }
}
