/*
 * Answers whether the block at a world position has a record of who placed it. It walks from the
 * entity store to its world's chunk store, then to the chunk section holding the block, that
 * section's per-block reference, and finally the block's placed-by component. Each missing or
 * invalid link on the way, and any throwable, gives false rather than an error.
 */
package evsato.dev.hstats.gather;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.modules.interaction.components.PlacedByInteractionComponent;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.section.BlockComponentSection;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import org.joml.Vector3i;

public final class BlockPlacedLookup {
    private BlockPlacedLookup() {
    }

    public static boolean placedByPlayer(Store<EntityStore> store, Vector3i blockPosition) {
        if (store == null || blockPosition == null) {
            return false;
        }
        try {
            EntityStore entityStore = (EntityStore) store.getExternalData();
            World world = entityStore.getWorld();
            ChunkStore chunkStore = world.getChunkStore();
            Ref<ChunkStore> sectionRef = chunkStore.getChunkSectionReferenceAtBlock(blockPosition.x, blockPosition.y, blockPosition.z);
            // An absent or invalidated section reference reads as not placed.
            if (sectionRef == null || !sectionRef.isValid()) {
                return false;
            }
            Store<ChunkStore> componentStore = chunkStore.getStore();
            BlockComponentSection section = componentStore.getComponent(sectionRef, BlockComponentSection.getComponentType());
            if (section == null) {
                return false;
            }
            // The index comes from ChunkUtil using the raw world coordinates and selects the
            // block's slot inside the section found above.
            int blockIndex = ChunkUtil.indexBlock(blockPosition.x, blockPosition.y, blockPosition.z);
            Ref<ChunkStore> blockRef = section.getBlockReference(blockIndex);
            // A null or invalid block reference means there is no component to check, so the block
            // counts as not placed.
            if (blockRef == null || !blockRef.isValid()) {
                return false;
            }
            PlacedByInteractionComponent placedBy = componentStore.getComponent(blockRef, PlacedByInteractionComponent.getComponentType());
            // True needs both the component and a non-null placer UUID; a component without a UUID
            // counts as not placed.
            return placedBy != null && placedBy.getWhoPlacedUuid() != null;
        } catch (Throwable ignored) {
            return false;
        }
    }
}
