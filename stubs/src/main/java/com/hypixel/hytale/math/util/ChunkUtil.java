// Stand-in for the game server's API (stubs/): block coordinates within chunk sections of
// 32 x 32 x 32 blocks.
package com.hypixel.hytale.math.util;

public final class ChunkUtil {
    /** Sections are 1 << 5 = 32 blocks along each axis. */
    public static final int SECTION_BITS = 5;
    private static final int MASK = (1 << SECTION_BITS) - 1;

    private ChunkUtil() {
    }

    /** Index of a block within its section, from absolute coordinates. */
    public static int indexBlock(int x, int y, int z) {
        return (y & MASK) << (2 * SECTION_BITS) | (z & MASK) << SECTION_BITS | (x & MASK);
    }
}
