// Stand-in for the game server's API (stubs/): how a block is gathered.
package com.hypixel.hytale.server.core.asset.type.blocktype.config;

public final class BlockGathering {
    private final boolean harvestable;
    private final HarvestingDropType harvest;

    public BlockGathering(boolean harvestable, HarvestingDropType harvest) {
        this.harvestable = harvestable;
        this.harvest = harvest;
    }

    public boolean isHarvestable() {
        return harvestable;
    }

    public HarvestingDropType getHarvest() {
        return harvest;
    }
}
