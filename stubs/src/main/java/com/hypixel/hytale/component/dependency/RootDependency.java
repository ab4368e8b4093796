// Stand-in for the game server's API (stubs/): the "run last" ordering constraint. The stand-in's
// Store runs systems in registration order and does not sort by it.
package com.hypixel.hytale.component.dependency;

import java.util.Set;

public final class RootDependency<ECS> implements Dependency<ECS> {
    private static final RootDependency<?> LAST = new RootDependency<>();

    private RootDependency() {
    }

    @SuppressWarnings("unchecked")
    public static <ECS> Set<Dependency<ECS>> lastSet() {
        return Set.of((Dependency<ECS>) LAST);
    }
}
