// Stand-in for the game server's API (stubs/): told when an entity its query matches is added to
// or removed from a Store.
package com.hypixel.hytale.component.system;

import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;

public abstract class RefSystem<ECS> implements ISystem<ECS> {
    public abstract void onEntityAdded(Ref<ECS> ref, Store<ECS> store, CommandBuffer<ECS> commandBuffer);

    public abstract void onEntityRemoved(Ref<ECS> ref, Store<ECS> store, CommandBuffer<ECS> commandBuffer);
}
