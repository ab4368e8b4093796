// Stand-in for the game server's API (stubs/): a test on the component classes an entity holds.
package com.hypixel.hytale.component.query;

import java.util.Arrays;
import java.util.Set;

public interface Query<ECS> {
    boolean test(Set<Class<?>> componentClasses);

    /** Matches the entities that every part matches. */
    @SafeVarargs
    static <ECS> Query<ECS> and(Query<ECS>... parts) {
        return componentClasses -> Arrays.stream(parts).allMatch(part -> part.test(componentClasses));
    }
}
