// Stand-in for the game server's API (stubs/): handed to systems; this project's systems queue
// nothing on it.
package com.hypixel.hytale.component;

public final class CommandBuffer<ECS> {
}
