/*
 * Provides pure string checks used to decide whether a player's stats may be collected. Game-mode
 * ids are matched by case-insensitive substrings. Group names must exactly match one of three
 * privileged groups, ignoring case. A permission collection is privileged only when it holds the
 * literal wildcard entry. StatsBootstrap uses the group and permission checks to disqualify
 * players.
 */
package evsato.dev.hstats.policy;

import java.util.Collection;
import java.util.Locale;
import java.util.Set;

public final class EligibilityPolicy {

    public static final String ADMIN_GROUP = "hytale:Admin";
    public static final String WORLD_EDITOR_GROUP = "hytale:WorldEditor";
    public static final String SERVER_EDITOR_GROUP = "hytale:ServerEditor";
    public static final String ROOT_PERMISSION = "*";

    public static final String CREATIVE = "creative";
    public static final String ADVENTURE = "adventure";

    /**
     * Stored lowercased so isPrivilegedGroup can compare case-insensitively; "HYTALE:ADMIN"
     * matches.
     */
    private static final Set<String> PRIVILEGED_GROUPS = Set.of(
            ADMIN_GROUP.toLowerCase(Locale.ROOT),
            WORLD_EDITOR_GROUP.toLowerCase(Locale.ROOT),
            SERVER_EDITOR_GROUP.toLowerCase(Locale.ROOT));

    private EligibilityPolicy() {
    }

    public static boolean isCollectibleGameMode(String gameModeTypeId) {
        if (gameModeTypeId == null || gameModeTypeId.isBlank()) {
            return false;
        }
        String normalized = gameModeTypeId.toLowerCase(Locale.ROOT);
        // Creative takes precedence. "creative_adventure" is rejected, "Adventure" is accepted and
        // "survival" is rejected.
        return !normalized.contains(CREATIVE) && normalized.contains(ADVENTURE);
    }

    public static boolean isPrivilegedGroup(String group) {
        if (group == null || group.isBlank()) {
            return false;
        }
        return PRIVILEGED_GROUPS.contains(group.toLowerCase(Locale.ROOT));
    }

    public static boolean hasPrivilegedGroup(Collection<String> groups) {
        if (groups == null || groups.isEmpty()) {
            return false;
        }
        for (String group : groups) {
            if (isPrivilegedGroup(group)) {
                return true;
            }
        }
        return false;
    }

    public static boolean hasPrivilegedPermission(Collection<String> permissions) {
        if (permissions == null || permissions.isEmpty()) {
            return false;
        }
        // Exact, case-sensitive element match, so an entry like "admin.*" does not count.
        return permissions.contains(ROOT_PERMISSION);
    }
}
