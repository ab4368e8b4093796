/*
 * Test fixture that installs the stats runtime once for the JVM through a static initializer, then
 * waits for the twelve systems to register. Each instance gets its own World and Store on the
 * shared registry. Tests therefore share the systems, the runtime and the pipe file, but not
 * entities. The helper methods spawn players and NPCs and reach into their components, and allSent
 * waits for every earlier line to arrive before reading.
 */
package evsato.dev.hstats;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.GameMode;
import com.hypixel.hytale.protocol.MovementStates;
import com.hypixel.hytale.server.core.asset.type.item.config.CraftingRecipe;
import com.hypixel.hytale.server.core.asset.type.item.config.Item;
import com.hypixel.hytale.server.core.asset.type.model.config.Model;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.movement.MovementStatesComponent;
import com.hypixel.hytale.server.core.event.events.ecs.CraftRecipeEvent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.modules.entity.component.ModelComponent;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.item.DropItemsComponent;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatValue;
import com.hypixel.hytale.server.core.modules.entitystats.asset.DefaultEntityStatTypes;
import com.hypixel.hytale.server.core.permissions.PermissionsModule;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.entities.NPCEntity;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.locks.LockSupport;

import evsato.dev.hstats.runtime.StatsBootstrap;

import org.joml.Vector3d;

/**
 * Installs the stats runtime once per test JVM, as the rewritten PermissionsModule.setup() does,
 * and gives each test its own world on the stand-in's Store.
 */
public final class StatsHarness {
    /**
     * Time step for every store tick in the tests.
     */
    public static final float TICK = 0.05f;
    /**
     * The module passed to StatsBootstrap.install; the test suite also installs again through
     * PermissionsModule.get().
     */
    public static final PermissionsModule PERMISSIONS = new PermissionsModule();

    static {
        // Runs once, when the class is first used, so repeated harness instances never install
        // again.
        StatsBootstrap.install(PERMISSIONS);
        // Parks 10 ms between checks for up to 5 s, then fails through assertTrue if fewer than
        // twelve systems registered.
        long deadline = System.nanoTime() + 5_000_000_000L;
        while (EntityStore.REGISTRY.getSystems().size() < 12 && System.nanoTime() < deadline) {
            LockSupport.parkNanos(10_000_000L);
        }
        assertTrue(EntityStore.REGISTRY.getSystems().size() >= 12, "the systems were never registered");
    }

    /**
     * JUnit creates a new test instance for each method, so each test gets a fresh world and
     * store.
     */
    public final World world = new World();
    public final Store<EntityStore> store = new Store<>(EntityStore.REGISTRY, new EntityStore(world));

    /**
     * The name is derived from the uuid, and health starts at 50, so a test that sets 53 expects a
     * regen of 3.0.
     */
    public Ref<EntityStore> player(UUID uuid, GameMode mode) {
        return store.addEntity(new PlayerRef(uuid, "Player-" + uuid), new Player(mode),
                new TransformComponent(new Vector3d()), new MovementStatesComponent(new MovementStates()),
                new EntityStatMap(Map.of(DefaultEntityStatTypes.getHealth(), new EntityStatValue(50f))));
    }

    /** A non-player character named by its model, dropping the stacks when it dies. */
    public Ref<EntityStore> npc(String type, ItemStack... drops) {
        // The type serves as NPC name, role and model, so the lines show it as victimType, mob or
        // killer.
        return store.addEntity(new NPCEntity(type, type), new TransformComponent(new Vector3d()),
                new ModelComponent(new Model(type)), new DropItemsComponent(List.of(drops)));
    }

    /** A consumable stack. */
    public static ItemStack stack(String itemId, int quantity) {
        // Every stack made here uses the Food category.
        return new ItemStack(new Item(itemId, true, "Food"), quantity);
    }

    public Vector3d position(Ref<EntityStore> ref) {
        // Tests change the returned vector in place between ticks to move the entity.
        return store.getComponent(ref, TransformComponent.getComponentType()).getPosition();
    }

    public MovementStates states(Ref<EntityStore> ref) {
        return store.getComponent(ref, MovementStatesComponent.getComponentType()).getMovementStates();
    }

    public EntityStatValue health(Ref<EntityStore> ref) {
        return store.getComponent(ref, EntityStatMap.getComponentType()).get(DefaultEntityStatTypes.getHealth());
    }

    /**
     * Every line sent so far that contains the marker: a craft by another player is sent after
     * them and awaited first, so nothing sent before this call is still on its way.
     */
    public List<String> allSent(Object marker) {
        // A random uuid for a fresh player, so the sentinel line never matches the test's own
        // marker.
        UUID sentinel = UUID.randomUUID();
        store.invoke(player(sentinel, GameMode.Adventure), new CraftRecipeEvent.Post(new CraftingRecipe("Sentinel"), 1));
        // Waits up to 5 s for the sentinel's CRAFT line, then reads the pipe once for the marker.
        PipeLines.sent(sentinel, "CRAFT");
        return PipeLines.lines(marker);
    }
}
