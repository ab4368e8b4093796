// Stand-in for the game server's API (stubs/): how a player interacts with a block or entity.
package com.hypixel.hytale.protocol;

public enum InteractionType {
    Primary,
    Secondary,
    Use,
    Pickup
}
