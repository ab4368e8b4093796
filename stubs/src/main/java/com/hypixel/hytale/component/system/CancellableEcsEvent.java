// Stand-in for the game server's API (stubs/): an event that a handler may cancel.
package com.hypixel.hytale.component.system;

public abstract class CancellableEcsEvent {
    private boolean cancelled;

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }
}
