// Stand-in for the game server's API (stubs/): a world's chunk data as a store of section entities,
// each with a BlockComponentSection that points at the block entities inside it.
package com.hypixel.hytale.server.core.universe.world.storage;

import com.hypixel.hytale.component.ComponentRegistry;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.universe.world.chunk.section.BlockComponentSection;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ChunkStore {
    private final Store<ChunkStore> store = new Store<>(new ComponentRegistry<>(), this);
    private final Map<List<Integer>, Ref<ChunkStore>> sections = new ConcurrentHashMap<>();

    public Store<ChunkStore> getStore() {
        return store;
    }

    /** The section holding the block, or null while nothing has been stored in it. */
    public Ref<ChunkStore> getChunkSectionReferenceAtBlock(int x, int y, int z) {
        return sections.get(sectionKey(x, y, z));
    }

    /** Stores a block entity with the given components at the block, as placing a block does. */
    public Ref<ChunkStore> setBlockEntity(int x, int y, int z, Object... components) {
        Ref<ChunkStore> section = sections.computeIfAbsent(sectionKey(x, y, z),
                ignored -> store.addEntity(new BlockComponentSection()));
        Ref<ChunkStore> block = store.addEntity(components);
        store.getComponent(section, BlockComponentSection.getComponentType())
                .setBlockReference(ChunkUtil.indexBlock(x, y, z), block);
        return block;
    }

    private static List<Integer> sectionKey(int x, int y, int z) {
        int bits = ChunkUtil.SECTION_BITS;
        return List.of(x >> bits, y >> bits, z >> bits);
    }
}
