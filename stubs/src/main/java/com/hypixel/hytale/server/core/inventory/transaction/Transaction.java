// Stand-in for the game server's API (stubs/): a change to an inventory.
package com.hypixel.hytale.server.core.inventory.transaction;

public interface Transaction {
}
