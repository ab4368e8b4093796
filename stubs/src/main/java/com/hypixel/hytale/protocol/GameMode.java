// Stand-in for the game server's API (stubs/): a player's live game mode.
package com.hypixel.hytale.protocol;

public enum GameMode {
    Adventure,
    Creative
}
