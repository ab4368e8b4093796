/*
 * Creates the single StatsRuntime once, then registers a fixed set of ECS stats systems into the
 * entity-store registry from a background thread once the component types report ready. Group and
 * permission hooks send privileged players to disqualify. disqualify forwards to the runtime, or
 * buffers the UUID in a pending set that install drains. install publishes the volatile runtime
 * before draining, and disqualify reads the runtime again after buffering, so a UUID arriving
 * during install still reaches the runtime. Atomic flags let install and registration each succeed
 * only once, though a failed install can be retried.
 */
package evsato.dev.hstats.runtime;

import com.hypixel.hytale.component.ComponentRegistry;
import com.hypixel.hytale.component.system.ISystem;
import com.hypixel.hytale.server.core.permissions.PermissionsModule;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Collection;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import evsato.dev.hstats.policy.EligibilityPolicy;
import evsato.dev.hstats.system.AnimalStatsSystem;
import evsato.dev.hstats.system.BlockBreakStatsSystem;
import evsato.dev.hstats.system.ConsumeStatsSystem;
import evsato.dev.hstats.system.CraftStatsSystem;
import evsato.dev.hstats.system.DamageStatsSystem;
import evsato.dev.hstats.system.DeathStatsSystem;
import evsato.dev.hstats.system.EcsQueries;
import evsato.dev.hstats.system.GatherBlockStatsSystem;
import evsato.dev.hstats.system.GatherPickupStatsSystem;
import evsato.dev.hstats.system.ItemDropOriginSystem;
import evsato.dev.hstats.system.MovementStatsSystem;
import evsato.dev.hstats.system.PlaceExemptSystem;
import evsato.dev.hstats.system.PlayerDropStatsSystem;

/**
 * Installs the stats runtime and registers ECS systems once their component types are ready.
 */
public final class StatsBootstrap {

    /**
     * Reset when install fails, so a later call can try again.
     */
    private static final AtomicBoolean INSTALLED = new AtomicBoolean(false);
    /**
     * Set by the first registration that gets through. It also lets the polling thread stop early.
     */
    private static final AtomicBoolean SYSTEMS_REGISTERED = new AtomicBoolean(false);

    /**
     * A concurrent set, so hook calls can add UUIDs while install is draining it.
     */
    private static final Set<UUID> PENDING_DISQUALIFICATIONS = ConcurrentHashMap.newKeySet();

    /**
     * Null until install succeeds, so callers of runtime() must handle null.
     */
    private static volatile StatsRuntime runtime;

    private StatsBootstrap() {
    }

    /** Installs runtime, schedules ECS system registration. */
    public static void install(PermissionsModule permissions) {
        // A null module returns without touching the flag, so a later valid call can still
        // install.
        if (permissions == null || !INSTALLED.compareAndSet(false, true)) {
            return;
        }
        try {
            StatsRuntime created = new StatsRuntime();
            // Published before pending disqualifications are drained, so a concurrent disqualify
            // reaches either the drain or, as it reads the runtime again, the runtime itself.
            runtime = created;

            // Apply anyone we already know lost eligibility before we came up.
            PENDING_DISQUALIFICATIONS.forEach(created::disqualify);
            // A UUID added between forEach and clear is lost from the set. disqualify still
            // applies it directly, because it reads the already published runtime again.
            PENDING_DISQUALIFICATIONS.clear();

            scheduleSystemRegistration(created);
            System.out.println("[HLauncherStats] Live pipe statistics runtime installed");
        } catch (Throwable error) {
            // Clearing the flag lets a later install call retry.
            INSTALLED.set(false);
            System.err.println("[HLauncherStats] Runtime installation failed: " + error.getMessage());
            error.printStackTrace(System.err);
        }
    }

    public static void onGroupAssigned(UUID uuid, String group) {
        if (uuid != null && EligibilityPolicy.isPrivilegedGroup(group)) {
            disqualify(uuid);
        }
    }

    public static void onPermissionsGranted(UUID uuid, Set<String> permissions) {
        if (uuid != null && EligibilityPolicy.hasPrivilegedPermission(permissions)) {
            disqualify(uuid);
        }
    }

    public static void onPermissionsGrantedMany(Collection<UUID> uuids, Set<String> permissions) {
        // The permission set is checked once for the whole batch, and then every UUID is
        // disqualified.
        if (uuids == null || !EligibilityPolicy.hasPrivilegedPermission(permissions)) {
            return;
        }
        uuids.forEach(StatsBootstrap::disqualify);
    }

    public static StatsRuntime runtime() {
        return runtime;
    }

    // Polls up to 200 times, 100 ms apart, until the ECS component types are ready, then registers the systems.
    private static void scheduleSystemRegistration(StatsRuntime created) {
        Thread thread = new Thread(() -> {
            // At most about 20 seconds of waiting in total: 200 attempts times 100 ms.
            for (int attempt = 0; attempt < 200; attempt++) {
                if (SYSTEMS_REGISTERED.get()) {
                    return;
                }
                try {
                    if (EcsQueries.componentsReady()) {
                        registerSystems(created);
                        return;
                    }
                    Thread.sleep(100L);
                } catch (InterruptedException interrupted) {
                    Thread.currentThread().interrupt();
                    return;
                } catch (Throwable ignored) {
                    try {
                        Thread.sleep(100L);
                    } catch (InterruptedException stop) {
                        return;
                    }
                }
            }
            // Reached only when every attempt found the components not ready.
            System.err.println("[HLauncherStats] ECS component types never became ready; systems not registered");
        }, "HStats-Registrar");
        // Daemon, so polling never keeps the JVM alive.
        thread.setDaemon(true);
        thread.start();
    }

    private static void registerSystems(StatsRuntime created) {
        // compareAndSet makes repeated or concurrent calls register the systems only once.
        if (!SYSTEMS_REGISTERED.compareAndSet(false, true)) {
            return;
        }
        ComponentRegistry<EntityStore> registry = EntityStore.REGISTRY;

        // Each system is registered on its own call, so one failing registration is logged and the
        // rest still proceed.
        registerSystem(registry, new BlockBreakStatsSystem(created), "blocks");
        registerSystem(registry, new DeathStatsSystem(created), "deaths");
        registerSystem(registry, new MovementStatsSystem(created), "movement");
        registerSystem(registry, new CraftStatsSystem(created), "craft");
        registerSystem(registry, new GatherBlockStatsSystem(created), "gather-block");
        registerSystem(registry, new ItemDropOriginSystem(created), "item-origin");
        registerSystem(registry, new PlayerDropStatsSystem(created), "player-drop");
        registerSystem(registry, new GatherPickupStatsSystem(created), "gather-pickup");
        registerSystem(registry, new DamageStatsSystem(created), "damage");
        registerSystem(registry, new ConsumeStatsSystem(created), "consume");
        registerSystem(registry, new PlaceExemptSystem(created), "place-exempt");
        registerSystem(registry, new AnimalStatsSystem(created), "animals");

        System.out.println("[HLauncherStats] All ECS statistics systems registered");
    }

    /**
     * Swallows and logs failures with the system's name instead of propagating them.
     */
    private static void registerSystem(ComponentRegistry<EntityStore> registry, ISystem<EntityStore> system, String name) {
        try {
            registry.registerSystem(system);
        } catch (Throwable error) {
            System.err.println("[HLauncherStats] Failed to register " + name + " system: " + error.getMessage());
            error.printStackTrace(System.err);
        }
    }

    private static void disqualify(UUID uuid) {
        if (uuid == null) {
            return;
        }
        // Snapshot of the volatile field, read again below if it is still null.
        StatsRuntime current = runtime;
        if (current == null) {
            PENDING_DISQUALIFICATIONS.add(uuid);
            // Install may have published the runtime and drained the set in the meantime.
            current = runtime;
        }
        if (current != null) {
            current.disqualify(uuid);
        }
    }
}
