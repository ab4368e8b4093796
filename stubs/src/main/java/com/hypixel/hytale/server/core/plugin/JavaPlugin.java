// Stand-in for the game server's API (stubs/): a plugin's main class, built by the server from the
// "Main" of the jar's manifest.json, which then calls setup().
package com.hypixel.hytale.server.core.plugin;

public abstract class JavaPlugin {
    protected JavaPlugin(JavaPluginInit init) {
    }

    protected abstract void setup();
}
