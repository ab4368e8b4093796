// Stand-in for the game server's API (stubs/): a component type, which as a query matches the
// entities that hold a component of that class.
package com.hypixel.hytale.component;

import com.hypixel.hytale.component.query.Query;

import java.util.Set;

public final class ComponentType<ECS, T> implements Query<ECS> {
    private final Class<T> typeClass;

    public ComponentType(Class<T> typeClass) {
        this.typeClass = typeClass;
    }

    public Class<T> getTypeClass() {
        return typeClass;
    }

    @Override
    public boolean test(Set<Class<?>> componentClasses) {
        return componentClasses.contains(typeClass);
    }
}
