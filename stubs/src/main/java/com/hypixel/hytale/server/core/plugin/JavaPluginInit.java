// Stand-in for the game server's API (stubs/): what the server hands a plugin it builds.
package com.hypixel.hytale.server.core.plugin;

public final class JavaPluginInit {
}
