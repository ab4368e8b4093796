/*
 * Counts a transaction as consuming an item only for a consumable, non-exempt item whose action
 * destroys it or is REMOVE or REPLACE. A null action is rejected before isDestroy is called.
 */
package evsato.dev.hstats.policy;

import com.hypixel.hytale.server.core.inventory.transaction.ActionType;

/**
 * Which inventory transactions count as "an item was consumed".
 */
public final class ConsumePolicy {

    private ConsumePolicy() {
    }

    public static boolean countsAsConsume(ActionType action, boolean consumable, boolean inventoryExempt) {
        if (!consumable || inventoryExempt || action == null) {
            return false;
        }
        if (action.isDestroy()) {
            return true;
        }
        return action == ActionType.REMOVE || action == ActionType.REPLACE;
    }
}
