// Stand-in for the game server's API (stubs/): keeps entities and their components (one of each
// class) and hands work to the systems of its registry whose query matches the entity: an event to
// each EntityEventSystem of that event's class, an added or replaced component to each
// RefChangeSystem of that type, an added or removed entity to each RefSystem, a tick to each
// EntityTickingSystem. Systems run in registration order, on the calling thread.
package com.hypixel.hytale.component;

import com.hypixel.hytale.component.system.EntityEventSystem;
import com.hypixel.hytale.component.system.ISystem;
import com.hypixel.hytale.component.system.RefChangeSystem;
import com.hypixel.hytale.component.system.RefSystem;
import com.hypixel.hytale.component.system.tick.EntityTickingSystem;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Store<ECS> {
    private final ComponentRegistry<ECS> registry;
    private final ECS externalData;
    private final CommandBuffer<ECS> commandBuffer = new CommandBuffer<>();
    /** The live entities in the order they were added, each with its components by class. */
    private final Map<Ref<ECS>, Map<Class<?>, Object>> components = new LinkedHashMap<>();
    private int nextIndex;

    public Store(ComponentRegistry<ECS> registry, ECS externalData) {
        this.registry = registry;
        this.externalData = externalData;
    }

    public ECS getExternalData() {
        return externalData;
    }

    public Ref<ECS> addEntity(Object... entityComponents) {
        Ref<ECS> ref = new Ref<>(nextIndex++);
        Map<Class<?>, Object> held = new LinkedHashMap<>();
        for (Object component : entityComponents) {
            held.put(component.getClass(), component);
        }
        components.put(ref, held);
        for (ISystem<ECS> system : systemsMatching(ref)) {
            if (system instanceof RefSystem<ECS> refSystem) {
                refSystem.onEntityAdded(ref, this, commandBuffer);
            }
        }
        return ref;
    }

    public void removeEntity(Ref<ECS> ref) {
        for (ISystem<ECS> system : systemsMatching(ref)) {
            if (system instanceof RefSystem<ECS> refSystem) {
                refSystem.onEntityRemoved(ref, this, commandBuffer);
            }
        }
        components.remove(ref);
        ref.invalidate();
    }

    @SuppressWarnings("unchecked")
    public <T> void addComponent(Ref<ECS> ref, T component) {
        T old = (T) components.get(ref).put(component.getClass(), component);
        for (ISystem<ECS> system : systemsMatching(ref)) {
            if (system instanceof RefChangeSystem<ECS, ?> change
                    && change.componentType().getTypeClass() == component.getClass()) {
                RefChangeSystem<ECS, T> typed = (RefChangeSystem<ECS, T>) change;
                if (old == null) {
                    typed.onComponentAdded(ref, component, this, commandBuffer);
                } else {
                    typed.onComponentSet(ref, old, component, this, commandBuffer);
                }
            }
        }
    }

    public <T> T getComponent(Ref<ECS> ref, ComponentType<ECS, T> type) {
        Map<Class<?>, Object> held = ref == null ? null : components.get(ref);
        return held == null ? null : type.getTypeClass().cast(held.get(type.getTypeClass()));
    }

    /** Invokes an event on one entity. */
    @SuppressWarnings("unchecked")
    public void invoke(Ref<ECS> ref, Object event) {
        ArchetypeChunk<ECS> chunk = new ArchetypeChunk<>(this, List.of(ref));
        for (ISystem<ECS> system : systemsMatching(ref)) {
            if (system instanceof EntityEventSystem<ECS, ?> handler && handler.getEventType() == event.getClass()) {
                ((EntityEventSystem<ECS, Object>) handler).handle(0, chunk, this, commandBuffer, event);
            }
        }
    }

    public void tick(float dt) {
        for (ISystem<ECS> system : registry.getSystems()) {
            if (system instanceof EntityTickingSystem<ECS> ticking) {
                List<Ref<ECS>> matching = components.keySet().stream().filter(ref -> matches(ticking, ref)).toList();
                ArchetypeChunk<ECS> chunk = new ArchetypeChunk<>(this, matching);
                for (int index = 0; index < matching.size(); index++) {
                    ticking.tick(dt, index, chunk, this, commandBuffer);
                }
            }
        }
    }

    private List<ISystem<ECS>> systemsMatching(Ref<ECS> ref) {
        return registry.getSystems().stream().filter(system -> matches(system, ref)).toList();
    }

    private boolean matches(ISystem<ECS> system, Ref<ECS> ref) {
        Map<Class<?>, Object> held = components.get(ref);
        return held != null && system.getQuery().test(held.keySet());
    }
}
