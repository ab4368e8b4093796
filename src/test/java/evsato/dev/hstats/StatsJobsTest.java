/*
 * Each test runs on a new StatsHarness and a new random player uuid. The assertions use that uuid
 * as a marker to pick out one player's lines from a pipe file shared by the whole test JVM.
 * allSent then waits for a sentinel so the list is complete, and events reduces each line to its
 * event name, which makes checks on order and count exact. Field checks match substrings of the
 * JSON, which depends on the key order each stat is written in.
 */
package evsato.dev.hstats;

import static evsato.dev.hstats.PipeLines.events;
import static evsato.dev.hstats.StatsHarness.TICK;
import static evsato.dev.hstats.StatsHarness.stack;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.protocol.GameMode;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockGathering;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.HarvestingDropType;
import com.hypixel.hytale.server.core.asset.type.item.config.CraftingRecipe;
import com.hypixel.hytale.server.core.event.events.ecs.BreakBlockEvent;
import com.hypixel.hytale.server.core.event.events.ecs.CraftRecipeEvent;
import com.hypixel.hytale.server.core.event.events.ecs.InventoryChangeEvent;
import com.hypixel.hytale.server.core.event.events.ecs.UseBlockEvent;
import com.hypixel.hytale.server.core.event.events.ecs.UseEntityEvent;
import com.hypixel.hytale.server.core.inventory.transaction.ActionType;
import com.hypixel.hytale.server.core.inventory.transaction.SlotTransaction;
import com.hypixel.hytale.server.core.modules.entity.damage.Damage;
import com.hypixel.hytale.server.core.modules.entity.damage.DeathComponent;
import com.hypixel.hytale.server.core.modules.entity.item.ItemComponent;
import com.hypixel.hytale.server.core.modules.entity.item.PickupItemComponent;
import com.hypixel.hytale.server.core.modules.interaction.components.PlacedByInteractionComponent;
import com.hypixel.hytale.server.core.permissions.PermissionsModule;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import evsato.dev.hstats.runtime.StatsBootstrap;
import evsato.dev.hstats.runtime.StatsRuntime;
import evsato.dev.hstats.system.AnimalStatsSystem;
import evsato.dev.hstats.system.BlockBreakStatsSystem;
import evsato.dev.hstats.system.ConsumeStatsSystem;
import evsato.dev.hstats.system.CraftStatsSystem;
import evsato.dev.hstats.system.DamageStatsSystem;
import evsato.dev.hstats.system.DeathStatsSystem;
import evsato.dev.hstats.system.GatherBlockStatsSystem;
import evsato.dev.hstats.system.GatherPickupStatsSystem;
import evsato.dev.hstats.system.ItemDropOriginSystem;
import evsato.dev.hstats.system.MovementStatsSystem;
import evsato.dev.hstats.system.PlaceExemptSystem;
import evsato.dev.hstats.system.PlayerDropStatsSystem;

import org.joml.Vector3i;
import org.junit.jupiter.api.Test;

/**
 * One test for install, disqualification and each kind of stat, driven through the registered
 * systems as the server drives them.
 */
class StatsJobsTest {
    /**
     * All three fields are built anew for each test method, so each player appears in no other
     * test's lines.
     */
    private final StatsHarness server = new StatsHarness();
    private final UUID uuid = UUID.randomUUID();
    private final Ref<EntityStore> player = server.player(uuid, GameMode.Adventure);

    @Test
    void installMakesOneRuntimeAndRegistersTheTwelveSystems() {
        StatsRuntime runtime = StatsBootstrap.runtime();
        // A second install, with the module from PermissionsModule.get(), must neither replace the
        // runtime nor add systems.
        StatsBootstrap.install(PermissionsModule.get());

        assertSame(runtime, StatsBootstrap.runtime());
        assertEquals(Set.of(BlockBreakStatsSystem.class, DeathStatsSystem.class, MovementStatsSystem.class,
                        CraftStatsSystem.class, GatherBlockStatsSystem.class, ItemDropOriginSystem.class,
                        PlayerDropStatsSystem.class, GatherPickupStatsSystem.class, DamageStatsSystem.class,
                        ConsumeStatsSystem.class, PlaceExemptSystem.class, AnimalStatsSystem.class),
                EntityStore.REGISTRY.getSystems().stream().map(Object::getClass).collect(Collectors.toSet()));
        // The set comparison alone would hide duplicates; the count of exactly twelve rules them
        // out.
        assertEquals(12, EntityStore.REGISTRY.getSystems().size());
    }

    @Test
    void privilegedPlayerIsDisqualifiedOnceAndSendsNothingMore() {
        // Both a privileged group and the * permission are reported. Only one DISQUALIFIED line is
        // expected, and neither the later craft nor the ticks send anything for this player, not
        // even GAME_MODE.
        StatsBootstrap.onGroupAssigned(uuid, "hytale:Admin");
        StatsBootstrap.onPermissionsGranted(uuid, Set.of("*"));
        server.store.invoke(player, new CraftRecipeEvent.Post(new CraftingRecipe("Bench"), 1));
        server.store.tick(TICK);
        server.store.tick(TICK);

        assertEquals(List.of("DISQUALIFIED"), events(server.allSent(uuid)));
    }

    @Test
    void blockBreaksTellPlacedBlocksFromWorldBlocks() {
        // Only (1, 2, 3) is marked as placed by the player, while (1, 2, 4) is left as a world
        // block.
        server.world.getChunkStore().setBlockEntity(1, 2, 3, new PlacedByInteractionComponent(uuid));
        BlockType stone = new BlockType("Rock_Stone", null, null);
        BreakBlockEvent cancelled = new BreakBlockEvent(new Vector3i(1, 2, 3), stone);
        cancelled.setCancelled(true);
        // The cancelled break sends nothing, so it must not show up as an extra BLOCK_BREAK.
        server.store.invoke(player, cancelled);
        server.store.invoke(player, new BreakBlockEvent(new Vector3i(1, 2, 3), stone));
        server.store.invoke(player, new BreakBlockEvent(new Vector3i(1, 2, 4), stone));

        List<String> sent = server.allSent(uuid);
        assertEquals(List.of("BLOCK_BREAK", "BLOCK_BREAK"), events(sent));
        // The first line comes from the break at the marked position, with playerPlaced written
        // directly after blockId.
        assertTrue(sent.get(0).contains("\"blockId\":\"Rock_Stone\",\"playerPlaced\":true"), sent.get(0));
        assertTrue(sent.get(1).contains("\"playerPlaced\":false"), sent.get(1));
    }

    @Test
    void deathsSendKillMobDropsAndDeath() {
        Ref<EntityStore> wolf = server.npc("Wolf", stack("Leather", 2));
        // The player kills the wolf, giving KILL and then one MOB_DROP for its single stack of 2.
        // The wolf then kills the player, giving DEATH with a mob killer and 7.5 damage.
        server.store.addComponent(wolf, new DeathComponent(new Damage(new Damage.EntitySource(player), -1, 5f)));
        server.store.addComponent(player, new DeathComponent(new Damage(new Damage.EntitySource(wolf), -1, 7.5f)));

        List<String> sent = server.allSent(uuid);
        assertEquals(List.of("KILL", "MOB_DROP", "DEATH"), events(sent));
        assertTrue(sent.get(0).contains("\"victimType\":\"Wolf\""), sent.get(0));
        assertTrue(sent.get(1).contains("\"mob\":\"Wolf\",\"itemId\":\"Leather\",\"quantity\":2"), sent.get(1));
        assertTrue(sent.get(2).contains("\"killer\":\"Wolf\",\"killerType\":\"mob\",\"damageAmount\":7.5"), sent.get(2));
    }

    @Test
    void movementTicksSendGameModeRegenJumpAndBatches() {
        // The first tick at the origin sends GAME_MODE with an empty oldMode. The steps to x=1 and
        // x=2 walk 2 blocks. The jump tick also raises health from 50 to 53, so it sends
        // HEALTH_REGEN of 3.0 and a JUMP. The walking batch of 2.0 is sent only after those two
        // lines, and the final sprint step adds no line.
        server.store.tick(TICK);
        server.position(player).x = 1;
        server.store.tick(TICK);
        server.position(player).x = 2;
        server.store.tick(TICK);
        server.states(player).jumping = true;
        server.health(player).set(53f);
        server.store.tick(TICK);
        server.states(player).jumping = false;
        server.states(player).sprinting = true;
        server.position(player).x = 3;
        server.store.tick(TICK);

        List<String> sent = server.allSent(uuid);
        assertEquals(List.of("GAME_MODE", "HEALTH_REGEN", "JUMP", "MOVEMENT"), events(sent));
        assertTrue(sent.get(0).contains("\"mode\":\"Adventure\",\"oldMode\":\"\",\"valid\":true"), sent.get(0));
        assertTrue(sent.get(1).contains("\"amount\":3.0"), sent.get(1));
        assertTrue(sent.get(3).contains("\"kind\":\"WALKING\",\"distance\":2.0"), sent.get(3));
    }

    @Test
    void craftsAreRecorded() {
        // The recipe id and the quantity of 2 are sent as given.
        server.store.invoke(player, new CraftRecipeEvent.Post(new CraftingRecipe("Tool_Pickaxe"), 2));

        List<String> sent = server.allSent(uuid);
        assertEquals(List.of("CRAFT"), events(sent));
        assertTrue(sent.get(0).contains("\"recipeId\":\"Tool_Pickaxe\",\"quantity\":2"), sent.get(0));
    }

    @Test
    void harvestingAWorldBlockIsAGather() {
        // No quantity is given for the harvest, yet the line carries quantity 1 and the drop's
        // item id, not the bush's.
        BlockType bush = new BlockType("Bush", new BlockGathering(true, new HarvestingDropType("Berries")), null);
        server.store.invoke(player, new UseBlockEvent.Post(InteractionType.Use, bush, new Vector3i(5, 5, 5)));

        List<String> sent = server.allSent(uuid);
        assertEquals(List.of("GATHER"), events(sent));
        assertTrue(sent.get(0).contains("\"itemId\":\"Berries\",\"quantity\":1"), sent.get(0));
    }

    @Test
    void pickingUpAWorldItemIsAGather() {
        // No drop came before this item entity, so picking it up counts as gathering its full
        // stack of 3.
        Ref<EntityStore> flint = server.store.addEntity(new ItemComponent(stack("Flint", 3)));
        server.store.addComponent(flint, new PickupItemComponent(player));

        List<String> sent = server.allSent(uuid);
        assertEquals(List.of("GATHER"), events(sent));
        assertTrue(sent.get(0).contains("\"itemId\":\"Flint\",\"quantity\":3"), sent.get(0));
    }

    @Test
    void damageIsSentForAPlayerVictimAndAPlayerAttacker() {
        Ref<EntityStore> wolf = server.npc("Wolf");
        // Lines come in invocation order: damage on the player names the wolf as mob attacker, and
        // damage by the player names the wolf as victim.
        server.store.invoke(player, new Damage(new Damage.EntitySource(wolf), -1, 4f));
        server.store.invoke(wolf, new Damage(new Damage.EntitySource(player), -1, 6f));

        List<String> sent = server.allSent(uuid);
        assertEquals(List.of("DAMAGE_TAKEN", "DAMAGE_DEALT"), events(sent));
        assertTrue(sent.get(0).contains("\"amount\":4.0,\"attacker\":\"Wolf\",\"attackerType\":\"mob\""), sent.get(0));
        assertTrue(sent.get(1).contains("\"victim\":\"Wolf\",\"amount\":6.0"), sent.get(1));
    }

    @Test
    void eatingIsAConsume() {
        // The slot goes from 3 to 2, so 1 is consumed.
        server.store.invoke(player, new InventoryChangeEvent(
                new SlotTransaction(ActionType.REMOVE, stack("Bread", 3), stack("Bread", 2))));

        List<String> sent = server.allSent(uuid);
        assertEquals(List.of("CONSUME"), events(sent));
        assertTrue(sent.get(0).contains("\"itemId\":\"Bread\",\"quantity\":1,\"isPotion\":false"), sent.get(0));
    }

    @Test
    void usingAnAnimalIsAnInteractionButUsingAPlayerIsNot() {
        Ref<EntityStore> other = server.player(UUID.randomUUID(), GameMode.Adventure);
        // Using another player sends nothing for the user. Using the sheep with the Secondary
        // interaction type still counts as an animal interaction.
        server.store.invoke(player, new UseEntityEvent.Post(InteractionType.Use, other));
        server.store.invoke(player, new UseEntityEvent.Post(InteractionType.Secondary, server.npc("Sheep")));

        List<String> sent = server.allSent(uuid);
        assertEquals(List.of("ANIMAL_INTERACTION"), events(sent));
        assertTrue(sent.get(0).contains("\"npcTypeId\":\"Sheep\""), sent.get(0));
    }
}
