// Stand-in for the game server's API (stubs/): a world, with the store of its chunks.
package com.hypixel.hytale.server.core.universe.world;

import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

public final class World {
    private final ChunkStore chunkStore = new ChunkStore();

    public ChunkStore getChunkStore() {
        return chunkStore;
    }
}
