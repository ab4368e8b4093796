// Stand-in for the game server's API (stubs/): a system run by a Store over the entities its query
// matches.
package com.hypixel.hytale.component.system;

import com.hypixel.hytale.component.dependency.Dependency;
import com.hypixel.hytale.component.query.Query;

import java.util.Set;

public interface ISystem<ECS> {
    Query<ECS> getQuery();

    default Set<Dependency<ECS>> getDependencies() {
        return Set.of();
    }
}
