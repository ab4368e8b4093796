/*
 * Runs the stats plugin end to end without a real server and prints what it sent. main gathers
 * every ClassTransformer that ServiceLoader finds and builds a class loader that runs each class's
 * bytes through all of them before defining it. It then calls play reflectively inside that
 * loader, so the example and every class it reaches from the class path are the transformed
 * copies. play starts the plugin named in manifest.json and calls PermissionsModule.setup(), then
 * waits for twelve ECS systems to register. It drives two players and some NPCs through ticks and
 * events on a Store, and printPipe polls the pipe file until a DEATH line appears.
 */
package evsato.dev.hstats.example;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.plugin.early.ClassTransformer;
import com.hypixel.hytale.protocol.GameMode;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.protocol.MovementStates;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockGathering;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.HarvestingDropType;
import com.hypixel.hytale.server.core.asset.type.item.config.CraftingRecipe;
import com.hypixel.hytale.server.core.asset.type.item.config.Item;
import com.hypixel.hytale.server.core.asset.type.model.config.Model;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.movement.MovementStatesComponent;
import com.hypixel.hytale.server.core.event.events.ecs.BreakBlockEvent;
import com.hypixel.hytale.server.core.event.events.ecs.CraftRecipeEvent;
import com.hypixel.hytale.server.core.event.events.ecs.DropItemEvent;
import com.hypixel.hytale.server.core.event.events.ecs.InventoryChangeEvent;
import com.hypixel.hytale.server.core.event.events.ecs.PlaceBlockEvent;
import com.hypixel.hytale.server.core.event.events.ecs.UseBlockEvent;
import com.hypixel.hytale.server.core.event.events.ecs.UseEntityEvent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.transaction.ActionType;
import com.hypixel.hytale.server.core.inventory.transaction.SlotTransaction;
import com.hypixel.hytale.server.core.modules.entity.component.ModelComponent;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.damage.Damage;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageCause;
import com.hypixel.hytale.server.core.modules.entity.damage.DeathComponent;
import com.hypixel.hytale.server.core.modules.entity.item.DropItemsComponent;
import com.hypixel.hytale.server.core.modules.entity.item.ItemComponent;
import com.hypixel.hytale.server.core.modules.entity.item.PickupItemComponent;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatValue;
import com.hypixel.hytale.server.core.modules.entitystats.asset.DefaultEntityStatTypes;
import com.hypixel.hytale.server.core.modules.interaction.components.PlacedByInteractionComponent;
import com.hypixel.hytale.server.core.permissions.PermissionsModule;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.entities.NPCEntity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import evsato.dev.hstats.pipe.PipeStatsSender;

import org.joml.Vector3d;
import org.joml.Vector3i;

/**
 * Plays the server's part: every class is defined through the early transformers that the plugin
 * jar names, the plugin is built from manifest.json and set up, PermissionsModule.setup() installs
 * the stats runtime, and a short scenario runs through a Store. Then prints what the pipe received.
 */
public final class StartServer {
    /**
     * play polls EntityStore.REGISTRY until it holds at least this many systems before building a
     * store; the test suite checks for the same twelve.
     */
    private static final int SYSTEM_COUNT = 12;
    /**
     * Time step passed to every Store.tick call in the scenario.
     */
    private static final float TICK = 0.05f;

    private StartServer() {
    }

    public static void main(String[] args) throws Exception {
        // Sorted by priority with the order reversed, so the highest-priority transformer sees the
        // original bytes first. The sort is stable, so equal priorities keep ServiceLoader order.
        List<ClassTransformer> transformers = ServiceLoader.load(ClassTransformer.class).stream()
                .map(ServiceLoader.Provider::get)
                .sorted(Comparator.comparingInt(ClassTransformer::priority).reversed())
                .toList();
        // Rebuilds the JVM class path as URLs, so the new loader finds the same jars and
        // directories as the application loader.
        List<URL> classPath = new ArrayList<>();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            classPath.add(Path.of(entry).toUri().toURL());
        }
        // The parent is the platform loader, not the application loader. Parent-first lookup
        // therefore fails for anything on the class path and falls to findClass, which defines a
        // fresh, transformed copy. With the application loader as parent, the untransformed
        // classes would be returned instead.
        ClassLoader server = new URLClassLoader(classPath.toArray(URL[]::new), ClassLoader.getPlatformClassLoader()) {
            @Override
            protected Class<?> findClass(String name) throws ClassNotFoundException {
                // Turns the binary name into a resource path. For example,
                // evsato.dev.hstats.example.StartServer becomes
                // evsato/dev/hstats/example/StartServer.class, and a nested class keeps its $ in
                // the file name.
                String path = name.replace('.', '/') + ".class";
                try (InputStream in = getResourceAsStream(path)) {
                    // A missing resource means the class is not on the class path at all.
                    if (in == null) {
                        throw new ClassNotFoundException(name);
                    }
                    byte[] bytes = in.readAllBytes();
                    // Each transformer receives the previous one's output, so the final bytes
                    // reflect the whole chain in priority order.
                    for (ClassTransformer transformer : transformers) {
                        bytes = transformer.transform(name, path, bytes);
                    }
                    return defineClass(name, bytes, 0, bytes.length);
                } catch (IOException error) {
                    // A read failure is reported as a missing class, with the IOException kept as
                    // the cause.
                    throw new ClassNotFoundException(name, error);
                }
            }
        };
        // Code that looks up classes or services through the context loader then resolves them in
        // the transforming loader too.
        Thread.currentThread().setContextClassLoader(server);
        // Loads a second StartServer through the new loader and calls its static play. Every class
        // that play references is then resolved and transformed there. An exception thrown inside
        // play arrives wrapped in InvocationTargetException.
        server.loadClass(StartServer.class.getName()).getMethod("play").invoke(null);
    }

    /** Runs inside the server's class loader. */
    public static void play() throws Exception {
        // The plugin is created and set up before PermissionsModule.setup() runs.
        startPlugin();
        PermissionsModule permissions = new PermissionsModule();
        permissions.setup();
        // Checks at most 101 times, sleeping 50 ms between checks (about 5 s in all). It throws
        // only if the count is still short on the 101st check.
        for (int wait = 0; EntityStore.REGISTRY.getSystems().size() < SYSTEM_COUNT; wait++) {
            if (wait == 100) {
                throw new IllegalStateException("The stats systems were never registered");
            }
            Thread.sleep(50L);
        }

        // A fresh world and store on the shared registry, so every registered stats system sees
        // this store's entities and events.
        World world = new World();
        Store<EntityStore> store = new Store<>(EntityStore.REGISTRY, new EntityStore(world));
        // nameUUIDFromBytes yields name-based (version 3) UUIDs, so both players get the same ids
        // on every run.
        UUID aliceId = UUID.nameUUIDFromBytes("Alice".getBytes(StandardCharsets.UTF_8));
        UUID bobId = UUID.nameUUIDFromBytes("Bob".getBytes(StandardCharsets.UTF_8));
        // The position, movement states and health are kept in locals so later steps can change
        // them between ticks.
        Vector3d alicePosition = new Vector3d();
        Vector3d bobPosition = new Vector3d(0, 0, 5);
        MovementStates aliceStates = new MovementStates();
        EntityStatValue aliceHealth = new EntityStatValue(60f);
        Ref<EntityStore> alice = spawnPlayer(store, aliceId, "Alice", alicePosition, aliceStates, aliceHealth);
        Ref<EntityStore> bob = spawnPlayer(store, bobId, "Bob", bobPosition, new MovementStates(), new EntityStatValue(100f));
        say("Alice (" + aliceId + ") and Bob (" + bobId + ") joined in Adventure mode");

        say("Bob is given hytale:Admin");
        // The group is added before either player acts, so everything the second player does below
        // happens after the group change.
        permissions.addUserToGroup(bobId, "hytale:Admin");

        say("Alice walks 4 blocks, sprints 4.5, jumps and heals; Bob walks too");
        // This first tick records both players at their starting points, so the four one-block
        // steps that follow count as 4 blocks walked.
        store.tick(TICK);
        for (int step = 0; step < 4; step++) {
            alicePosition.x += 1;
            bobPosition.x += 1;
            store.tick(TICK);
        }
        // Sprinting is switched on before the moves, so the three 1.5-block steps count as 4.5
        // blocks sprinted rather than walked.
        aliceStates.sprinting = true;
        for (int step = 0; step < 3; step++) {
            alicePosition.x += 1.5;
            store.tick(TICK);
        }
        aliceStates.sprinting = false;
        aliceStates.jumping = true;
        // Health rises from 60 to 64, a gain of 4. In the test suite a rise from 50 to 53 is sent
        // as HEALTH_REGEN with amount 3.0.
        aliceHealth.set(64f);
        store.tick(TICK);
        // Jumping is cleared after a single tick, so the jump covers only that tick.
        aliceStates.jumping = false;
        // One more tick follows after 600 ms of real time, with no position change.
        Thread.sleep(600L);
        store.tick(TICK);

        // The true flag marks the item as consumable, as StatsHarness.stack does; the third
        // argument is its category.
        Item pie = new Item("Food_Pie_Apple", true, "Food");
        BlockType stone = new BlockType("Rock_Stone", new BlockGathering(false, null), null);
        say("Alice places an apple pie from her inventory, breaks it again, then breaks world stone");
        ItemStack pies = new ItemStack(pie, 2);
        store.invoke(alice, new PlaceBlockEvent(pies));
        // Marks the block at (10, 64, 10) as placed by the first player. In the test suite, a
        // break at a marked position is sent with playerPlaced true.
        world.getChunkStore().setBlockEntity(10, 64, 10, new PlacedByInteractionComponent(aliceId));
        // The pie leaves the inventory as a REMOVE from 2 to 1, the same shape as eating bread
        // below, but it directly follows the PlaceBlockEvent for that stack.
        store.invoke(alice, new InventoryChangeEvent(new SlotTransaction(ActionType.REMOVE, pies, new ItemStack(pie, 1))));
        // The break happens at the marked position, while the stone breaks below are at unmarked
        // ones and count as world blocks.
        store.invoke(alice, new BreakBlockEvent(new Vector3i(10, 64, 10), new BlockType("Food_Pie_Apple", null, null)));
        store.invoke(alice, new BreakBlockEvent(new Vector3i(3, 60, 3), stone));
        say("Bob breaks stone as well");
        store.invoke(bob, new BreakBlockEvent(new Vector3i(4, 60, 4), stone));

        say("A break that another handler cancelled is not counted");
        BreakBlockEvent cancelled = new BreakBlockEvent(new Vector3i(5, 60, 5), stone);
        cancelled.setCancelled(true);
        // The test suite shows a cancelled break is not sent, even at a position that would
        // otherwise count.
        store.invoke(alice, cancelled);

        say("Alice harvests a berry bush and crafts a pickaxe");
        // A harvestable bush whose drop is Plant_Fruit_Berries. In the tests, using such a block
        // sends GATHER with the drop's item id and quantity 1.
        BlockType bush = new BlockType("Plant_Bush_Berry",
                new BlockGathering(true, new HarvestingDropType("Plant_Fruit_Berries")), null);
        store.invoke(alice, new UseBlockEvent.Post(InteractionType.Use, bush, new Vector3i(6, 64, 6)));
        store.invoke(alice, new CraftRecipeEvent.Post(new CraftingRecipe("Tool_Pickaxe_Crude"), 1));

        say("Alice drops 4 sticks and picks them up again, then picks up 3 flint from the ground");
        ItemStack sticks = new ItemStack(new Item("Ingredient_Stick", false, "Materials"), 4);
        // The sticks go through the same pickup path as the flint below, but this pickup follows
        // the player's own drop of that stack. ItemDropOriginSystem notes every item entity so the
        // runtime can tell the two apart.
        store.invoke(alice, new DropItemEvent.Drop(sticks));
        pickUp(store, alice, sticks);
        pickUp(store, alice, new ItemStack(new Item("Rock_Flint", false, "Materials"), 3));

        say("Alice eats bread and drinks a potion");
        Item bread = new Item("Food_Bread", true, "Food");
        // The stack goes from 3 loaves to 2, which the test suite shows is sent as CONSUME with
        // quantity 1.
        store.invoke(alice, new InventoryChangeEvent(
                new SlotTransaction(ActionType.REMOVE, new ItemStack(bread, 3), new ItemStack(bread, 2))));
        // Here the slot is left empty (null) after the single potion is removed.
        store.invoke(alice, new InventoryChangeEvent(new SlotTransaction(
                ActionType.REMOVE, new ItemStack(new Item("Potion_Health", true, "Potions"), 1), null)));

        say("Alice uses a sheep");
        // An NPC with a model. In the tests, using one sends ANIMAL_INTERACTION, while using
        // another player sends nothing.
        Ref<EntityStore> sheep = store.addEntity(new NPCEntity("Sheep", "Livestock"),
                new TransformComponent(new Vector3d(2, 0, 2)), new ModelComponent(new Model("Sheep")));
        store.invoke(alice, new UseEntityEvent.Post(InteractionType.Use, sheep));

        say("Alice and a wolf fight; the wolf dies and drops leather and a bone");
        // The index returned by register is the cause passed to each Damage below; the fall uses
        // -1 instead.
        int physical = DamageCause.getAssetMap().register(new DamageCause("Physical"));
        // The wolf carries a drop list of two stacks. The tests show that an NPC killed by a
        // player sends KILL and then one MOB_DROP per stack.
        Ref<EntityStore> wolf = store.addEntity(new NPCEntity("Wolf", "Predator"),
                new TransformComponent(new Vector3d(3, 0, 3)), new ModelComponent(new Model("Wolf")),
                new DropItemsComponent(List.of(new ItemStack(new Item("Ingredient_Leather", false, "Materials"), 2),
                        new ItemStack(new Item("Ingredient_Bone", false, "Materials"), 1))));
        // Damage invoked on the player with the wolf as source is sent as DAMAGE_TAKEN; the next
        // line, with the roles swapped, is sent as DAMAGE_DEALT.
        store.invoke(alice, new Damage(new Damage.EntitySource(wolf), physical, 4f));
        store.invoke(wolf, new Damage(new Damage.EntitySource(alice), physical, 6f));
        // Adding a DeathComponent is what DeathStatsSystem reacts to; the killer is taken from the
        // damage source inside it.
        store.addComponent(wolf, new DeathComponent(new Damage(new Damage.EntitySource(alice), physical, 6f)));

        say("Alice falls to her death");
        // The player's death comes last because printPipe stops waiting at the first DEATH line.
        // The wolf's death sends KILL rather than DEATH.
        store.addComponent(alice, new DeathComponent(new Damage(new Damage.EnvironmentSource("Fall"), -1, 30f)));

        printPipe();
    }

    /**
     * Reads manifest.json through this class's loader, which is the transforming one because play
     * runs there.
     */
    private static void startPlugin() throws Exception {
        String manifest;
        try (InputStream in = StartServer.class.getClassLoader().getResourceAsStream("manifest.json")) {
            if (in == null) {
                throw new IllegalStateException("No manifest.json on the class path");
            }
            manifest = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // Captures the quoted class name after "Main". For example, "Main": "a.b.Plugin" yields
        // a.b.Plugin; only the first match is used.
        Matcher main = Pattern.compile("\"Main\"\\s*:\\s*\"([^\"]+)\"").matcher(manifest);
        if (!main.find()) {
            throw new IllegalStateException("manifest.json names no Main");
        }
        // Class.forName uses the caller's loader, so the plugin class is also defined through the
        // transformers.
        JavaPlugin plugin = (JavaPlugin) Class.forName(main.group(1))
                .getConstructor(JavaPluginInit.class)
                .newInstance(new JavaPluginInit());
        // setup is looked up on JavaPlugin itself and made accessible. Invoking it still
        // dispatches to the plugin's override.
        Method setup = JavaPlugin.class.getDeclaredMethod("setup");
        setup.setAccessible(true);
        setup.invoke(plugin);
    }

    private static Ref<EntityStore> spawnPlayer(Store<EntityStore> store, UUID uuid, String name, Vector3d position,
                                                MovementStates states, EntityStatValue health) {
        // Gives the player a PlayerRef with id and name, Adventure mode, the given position and
        // movement states, and a stat map holding only health.
        return store.addEntity(new PlayerRef(uuid, name), new Player(GameMode.Adventure),
                new TransformComponent(position), new MovementStatesComponent(states),
                new EntityStatMap(Map.of(DefaultEntityStatTypes.getHealth(), health)));
    }

    /** Spawns the stack as an item entity, lets the player pick it up, and despawns it. */
    private static void pickUp(Store<EntityStore> store, Ref<EntityStore> player, ItemStack stack) {
        // The item entity gets an ItemComponent, so ItemDropOriginSystem sees it spawn.
        Ref<EntityStore> item = store.addEntity(new ItemComponent(stack), new TransformComponent(new Vector3d(1, 0, 1)));
        // Adding the pickup component naming the player is what the tests show turns a pickup into
        // a GATHER.
        store.addComponent(item, new PickupItemComponent(player));
        // Removing the entity ends the runtime's record of it through
        // ItemDropOriginSystem.onEntityRemoved.
        store.removeEntity(item);
    }

    /**
     * Polls at most 100 times, 50 ms apart, re-reading the whole pipe file each time; a missing
     * file reads as no lines. If no DEATH line arrives in about 5 s, it prints whatever the last
     * read found.
     */
    private static void printPipe() throws Exception {
        Path pipe = Path.of(PipeStatsSender.PIPE_PATH);
        List<String> lines = List.of();
        for (int wait = 0; wait < 100 && lines.stream().noneMatch(line -> line.contains("\"event\":\"DEATH\"")); wait++) {
            Thread.sleep(50L);
            lines = Files.exists(pipe) ? Files.readAllLines(pipe) : List.of();
        }
        System.out.println();
        System.out.println("The pipe received " + lines.size() + " lines:");
        lines.forEach(System.out::println);
    }

    /**
     * The prefix keeps the scenario's narration apart from the pipe lines printed at the end.
     */
    private static void say(String text) {
        System.out.println("[Server] " + text);
    }
}
