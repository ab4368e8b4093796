/*
 * Provides stateless predicates for classifying gathering. They cover which interaction types
 * count as gathering, whether a block type is harvestable, and whether a harvest counts as a world
 * or grown block. They also pick which item id to report for a harvest. Each one treats a null
 * block type as not harvestable or as "unknown".
 */
package evsato.dev.hstats.policy;

import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockGathering;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.HarvestingDropType;

/**
 * Predicates for gather/harvest classification.
 */
public final class GatherPolicy {

    private GatherPolicy() {
    }

    public static boolean isGatherInteraction(InteractionType type) {
        // Only Use and Pickup qualify; every other type, and null, returns false.
        return type == InteractionType.Use || type == InteractionType.Pickup;
    }

    public static boolean isHarvestable(BlockType type) {
        if (type == null) {
            return false;
        }
        BlockGathering gathering = type.getGathering();
        return gathering != null && gathering.isHarvestable();
    }

    /**
     * World / grown block: not player-placed item (Farming wins if both are true).
     */
    public static boolean countsAsWorldOrGrown(BlockType type, boolean playerPlaced) {
        // A null type fails inside isHarvestable, so type is known to be non-null below.
        if (!isHarvestable(type)) {
            return false;
        }
        // A block with farming configuration counts even when playerPlaced is true. The
        // playerPlaced flag decides only for blocks without farming.
        if (type.getFarming() != null) {
            return true;
        }
        return !playerPlaced;
    }

    /**
     * Item granted by this harvest: prefer configured drop, fall back to block id.
     */
    public static String harvestItemId(BlockType type) {
        // The fallback order is the harvest drop's item id, then the block id, then "unknown". A
        // blank string is treated the same as a missing one.
        if (type == null) {
            return "unknown";
        }
        BlockGathering gathering = type.getGathering();
        if (gathering != null) {
            HarvestingDropType harvest = gathering.getHarvest();
            if (harvest != null) {
                String itemId = harvest.getItemId();
                if (itemId != null && !itemId.isBlank()) {
                    return itemId;
                }
            }
        }
        String blockId = type.getId();
        return blockId != null && !blockId.isBlank() ? blockId : "unknown";
    }
}
