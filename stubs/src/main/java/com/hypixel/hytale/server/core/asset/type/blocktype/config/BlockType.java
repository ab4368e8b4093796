// Stand-in for the game server's API (stubs/): a block asset, with how it is gathered and whether
// it is farmed.
package com.hypixel.hytale.server.core.asset.type.blocktype.config;

public final class BlockType {
    private final String id;
    private final BlockGathering gathering;
    private final Object farming;

    /** {@code farming} is any non-null value for a farmed block, null otherwise. */
    public BlockType(String id, BlockGathering gathering, Object farming) {
        this.id = id;
        this.gathering = gathering;
        this.farming = farming;
    }

    public String getId() {
        return id;
    }

    public BlockGathering getGathering() {
        return gathering;
    }

    public Object getFarming() {
        return farming;
    }
}
