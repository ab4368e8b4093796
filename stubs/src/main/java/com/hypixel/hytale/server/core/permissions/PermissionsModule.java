// Stand-in for the game server's API (stubs/): keeps each user's groups and permissions. The
// server calls setup() once at start; get() returns the module made last.
package com.hypixel.hytale.server.core.permissions;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class PermissionsModule {
    private static volatile PermissionsModule instance;

    private final Map<UUID, Set<String>> groups = new ConcurrentHashMap<>();
    private final Map<UUID, Set<String>> permissions = new ConcurrentHashMap<>();

    public PermissionsModule() {
        instance = this;
    }

    public static PermissionsModule get() {
        return instance;
    }

    public void setup() {
        System.out.println("[Permissions] Module set up");
    }

    public void addUserToGroup(UUID uuid, String group) {
        groups.computeIfAbsent(uuid, ignored -> ConcurrentHashMap.newKeySet()).add(group);
    }

    /** Makes {@code group} the user's only group. */
    public void setUserGroup(UUID uuid, String group) {
        Set<String> only = ConcurrentHashMap.newKeySet();
        only.add(group);
        groups.put(uuid, only);
    }

    public void addUserPermission(UUID uuid, Set<String> granted) {
        permissions.computeIfAbsent(uuid, ignored -> ConcurrentHashMap.newKeySet()).addAll(granted);
    }

    /** Grants the permissions to every user and returns the users that gained one. */
    public Set<UUID> addUserPermission(Collection<UUID> uuids, Set<String> granted) {
        Set<UUID> changed = new HashSet<>();
        for (UUID uuid : uuids) {
            if (permissions.computeIfAbsent(uuid, ignored -> ConcurrentHashMap.newKeySet()).addAll(granted)) {
                changed.add(uuid);
            }
        }
        return changed;
    }

    public Set<String> getGroupsForUser(UUID uuid) {
        return Set.copyOf(groups.getOrDefault(uuid, Set.of()));
    }

    public boolean hasPermission(UUID uuid, String permission) {
        return permissions.getOrDefault(uuid, Set.of()).contains(permission);
    }
}
