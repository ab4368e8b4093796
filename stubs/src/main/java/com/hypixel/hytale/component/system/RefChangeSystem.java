// Stand-in for the game server's API (stubs/): told when a component of one type is added to or
// replaced on an entity.
package com.hypixel.hytale.component.system;

import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;

public abstract class RefChangeSystem<ECS, T> implements ISystem<ECS> {
    public abstract ComponentType<ECS, T> componentType();

    public abstract void onComponentAdded(Ref<ECS> ref, T component, Store<ECS> store,
                                          CommandBuffer<ECS> commandBuffer);

    public abstract void onComponentSet(Ref<ECS> ref, T oldComponent, T newComponent, Store<ECS> store,
                                        CommandBuffer<ECS> commandBuffer);

    public abstract void onComponentRemoved(Ref<ECS> ref, T component, Store<ECS> store,
                                            CommandBuffer<ECS> commandBuffer);
}
