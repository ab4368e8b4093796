/*
 * Checks through the stats harness which block uses and item pickups produce a GATHER event. Each
 * test gets a fresh harness and one adventure-mode player from the instance fields, feeds events
 * to that player through the store, and then compares the event names of every line sent for the
 * player's UUID, in order.
 */
package evsato.dev.hstats.gather;

import static evsato.dev.hstats.PipeLines.events;
import static evsato.dev.hstats.StatsHarness.stack;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.protocol.GameMode;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockGathering;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.HarvestingDropType;
import com.hypixel.hytale.server.core.event.events.ecs.DropItemEvent;
import com.hypixel.hytale.server.core.event.events.ecs.UseBlockEvent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.modules.entity.item.ItemComponent;
import com.hypixel.hytale.server.core.modules.entity.item.PickupItemComponent;
import com.hypixel.hytale.server.core.modules.interaction.components.PlacedByInteractionComponent;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.List;
import java.util.UUID;

import evsato.dev.hstats.StatsHarness;

import org.joml.Vector3i;
import org.junit.jupiter.api.Test;

class GatherRulesTest {
    private final StatsHarness server = new StatsHarness();
    private final UUID uuid = UUID.randomUUID();
    /**
     * Adventure mode keeps the player collectible, as the eligibility tests show; in Creative the
     * uses below would not be counted.
     */
    private final Ref<EntityStore> player = server.player(uuid, GameMode.Adventure);

    @Test
    void placedBlocksCountOnlyWhenFarmedAndOnlyForGatheringUses() {
        // Both blocks used later are marked as placed by this same player: the flower at (0,0,0)
        // and the wheat at (0,0,1).
        server.world.getChunkStore().setBlockEntity(0, 0, 0, new PlacedByInteractionComponent(uuid));
        server.world.getChunkStore().setBlockEntity(0, 0, 1, new PlacedByInteractionComponent(uuid));
        // The flower can be gathered but has no harvest drop type, the wheat can be gathered,
        // drops "Grain" and carries "farmed", and the stone cannot be gathered at all.
        BlockType flower = new BlockType("Flower", new BlockGathering(true, null), null);
        BlockType wheat = new BlockType("Wheat", new BlockGathering(true, new HarvestingDropType("Grain")), "farmed");
        BlockType stone = new BlockType("Stone", new BlockGathering(false, null), null);
        // Of these four uses only the last is expected to count: the placed flower is not farmed,
        // the stone cannot be gathered, and Primary on the farmed wheat is not a gathering use
        // type.
        use(InteractionType.Use, flower, new Vector3i(0, 0, 0));
        use(InteractionType.Use, stone, new Vector3i(9, 9, 9));
        use(InteractionType.Primary, wheat, new Vector3i(0, 0, 1));
        use(InteractionType.Pickup, wheat, new Vector3i(0, 0, 1));

        List<String> sent = server.allSent(uuid);
        assertEquals(List.of("GATHER"), events(sent));
        // The item is named by the harvest drop type ("Grain"), not by the block ("Wheat").
        assertTrue(sent.get(0).contains("\"itemId\":\"Grain\""), sent.get(0));
    }

    @Test
    void pickingUpAnItemAPlayerDroppedIsNotAGather() {
        ItemStack sticks = stack("Stick", 4);
        // The drop comes first, so the stack later picked up is known to have come from this
        // player and must not count as a gather.
        server.store.invoke(player, new DropItemEvent.Drop(sticks));
        Ref<EntityStore> dropped = server.store.addEntity(new ItemComponent(sticks));
        // Attaching the pickup component for the player is the pickup itself; it must leave no
        // line at all.
        server.store.addComponent(dropped, new PickupItemComponent(player));

        assertEquals(List.of(), events(server.allSent(uuid)));
    }

    /**
     * Sends a post-use event for the block at the given position to the player.
     */
    private void use(InteractionType type, BlockType block, Vector3i position) {
        server.store.invoke(player, new UseBlockEvent.Post(type, block, position));
    }
}
