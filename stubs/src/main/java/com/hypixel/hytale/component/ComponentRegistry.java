// Stand-in for the game server's API (stubs/): keeps the systems registered for one kind of store.
package com.hypixel.hytale.component;

import com.hypixel.hytale.component.system.ISystem;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ComponentRegistry<ECS> {
    private final List<ISystem<ECS>> systems = new CopyOnWriteArrayList<>();

    public void registerSystem(ISystem<ECS> system) {
        systems.add(system);
    }

    public List<ISystem<ECS>> getSystems() {
        return systems;
    }
}
