package evsato.dev.hstats.runtime;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Time-limited "place" signals from placement interactions, paired against the
 * next consume inventory transaction for the same player+item.
 */
public final class ConsumeExemptions {

    /**
     * Two seconds: a placement must be followed by its consume transaction within this window.
     */
    private static final long TTL_NANOS = 2_000_000_000L;
    private static final int MAX_ENTRIES = 2_000;

    private record PlayerItemKey(UUID uuid, String itemId) {
    }

    private final Map<PlayerItemKey, Long> untilNanos = new ConcurrentHashMap<>();

    public void exempt(UUID uuid, String itemId) {
        if (uuid == null || itemId == null || itemId.isBlank()) {
            return;
        }
        // Above 2,000 entries expired ones are pruned. Live entries are never evicted, so the map
        // can grow past this if every entry is fresh.
        if (untilNanos.size() > MAX_ENTRIES) {
            cleanupExpired();
        }
        // A repeated placement of the same item overwrites the entry and resets the deadline
        // instead of stacking.
        untilNanos.put(new PlayerItemKey(uuid, itemId), System.nanoTime() + TTL_NANOS);
    }

    /** True if a recent placement exempts this consume transaction (the entry is removed either way). */
    public boolean isExempt(UUID uuid, String itemId) {
        if (uuid == null || itemId == null) {
            return false;
        }
        PlayerItemKey key = new PlayerItemKey(uuid, itemId);
        // Removing the entry means one placement exempts at most one consume transaction.
        Long deadline = untilNanos.remove(key);
        return deadline != null && deadline >= System.nanoTime();
    }

    public void cleanupExpired() {
        long now = System.nanoTime();
        untilNanos.values().removeIf(deadline -> deadline < now);
    }
}
