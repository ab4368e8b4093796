// Stand-in for the game server's API (stubs/): an early plugin's transformer, found through
// ServiceLoader and handed the bytes of every class the server loads.
package com.hypixel.hytale.plugin.early;

public interface ClassTransformer {
    /** Transformers with a higher priority run first. */
    default int priority() {
        return 0;
    }

    byte[] transform(String className, String path, byte[] classBytes);
}
