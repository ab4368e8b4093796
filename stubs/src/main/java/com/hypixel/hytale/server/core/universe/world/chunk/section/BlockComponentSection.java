// Stand-in for the game server's API (stubs/): the block entities of one chunk section, by block
// index.
package com.hypixel.hytale.server.core.universe.world.chunk.section;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class BlockComponentSection {
    private static final ComponentType<ChunkStore, BlockComponentSection> TYPE =
            new ComponentType<>(BlockComponentSection.class);

    private final Map<Integer, Ref<ChunkStore>> blocks = new ConcurrentHashMap<>();

    public static ComponentType<ChunkStore, BlockComponentSection> getComponentType() {
        return TYPE;
    }

    public Ref<ChunkStore> getBlockReference(int blockIndex) {
        return blocks.get(blockIndex);
    }

    public void setBlockReference(int blockIndex, Ref<ChunkStore> ref) {
        blocks.put(blockIndex, ref);
    }
}
