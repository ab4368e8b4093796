/*
 * Checks the DEATH, KILL and MOB_DROP lines sent when a DeathComponent is added to a player or an
 * NPC. Killers are named from the damage source: an environment id or the cause asset, the
 * command, an NPC's name, or "Player-" plus a UUID. A player killed by a player also yields a KILL
 * for the killer.
 */
package evsato.dev.hstats.runtime;

import static evsato.dev.hstats.PipeLines.events;
import static evsato.dev.hstats.StatsHarness.stack;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.protocol.GameMode;
import com.hypixel.hytale.server.core.modules.entity.damage.Damage;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageCause;
import com.hypixel.hytale.server.core.modules.entity.damage.DeathComponent;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.List;
import java.util.UUID;

import evsato.dev.hstats.StatsHarness;

import org.junit.jupiter.api.Test;

class DeathRulesTest {
    /**
     * JUnit's default lifecycle makes a new instance, and so a new harness, for each test method.
     */
    private final StatsHarness server = new StatsHarness();

    @Test
    void killersAreNamedByTheirSource() {
        // The index returned by register serves as the damage cause index.
        int fall = DamageCause.getAssetMap().register(new DamageCause("Fall"));
        // A named environment source supplies both the killer and the cause.
        assertTrue(death(new Damage.EnvironmentSource("Lava"), fall)
                .contains("\"killer\":\"Lava\",\"killerType\":\"environment\",\"cause\":\"Lava\""));
        // An empty environment id falls back to the cause asset's name, here "Fall".
        assertTrue(death(new Damage.EnvironmentSource(""), fall).contains("\"killerType\":\"environment\",\"cause\":\"Fall\""));
        assertTrue(death(new Damage.CommandSource(), fall)
                .contains("\"killer\":\"command\",\"killerType\":\"command\",\"cause\":\"command\""));
        // An NPC source is named by the NPC, with type mob; 2.0 is the 2f damage the helper always
        // deals, and -1 gives no cause asset.
        assertTrue(death(new Damage.EntitySource(server.npc("Spider")), -1)
                .contains("\"killer\":\"Spider\",\"killerType\":\"mob\",\"damageAmount\":2.0"));
    }

    @Test
    void aPlayerKillingAPlayerGetsTheKill() {
        UUID killer = UUID.randomUUID();
        UUID victim = UUID.randomUUID();
        Ref<EntityStore> killerRef = server.player(killer, GameMode.Adventure);
        Ref<EntityStore> victimRef = server.player(victim, GameMode.Adventure);
        // The victim's DEATH line is among the killer's lines because it names the killer as
        // "Player-" plus the killer's UUID; the KILL line follows it, carrying the killer's own
        // UUID.
        server.store.addComponent(victimRef, new DeathComponent(new Damage(new Damage.EntitySource(killerRef), -1, 9f)));

        List<String> sent = server.allSent(killer);
        assertEquals(List.of("DEATH", "KILL"), events(sent));
        assertTrue(sent.get(0).contains("\"uuid\":\"" + victim + "\""), sent.get(0));
        assertTrue(sent.get(0).contains("\"killer\":\"Player-" + killer + "\",\"killerType\":\"player\""), sent.get(0));
        assertTrue(sent.get(1).contains("\"uuid\":\"" + killer + "\""), sent.get(1));
        assertTrue(sent.get(1).contains("\"victimType\":\"player\""), sent.get(1));
    }

    @Test
    void dropsWithoutAKillerNameNoPlayer() {
        // A unique mob name lets its lines be picked out; the Hide stack of 0 yields no drop line.
        String mob = "Boar-" + UUID.randomUUID();
        Ref<EntityStore> boar = server.npc(mob, stack("Hide", 0), stack("Meat", 2));
        server.store.addComponent(boar, new DeathComponent(new Damage(new Damage.EnvironmentSource("Lava"), -1, 9f)));

        List<String> sent = server.allSent(mob);
        assertEquals(List.of("MOB_DROP"), events(sent));
        // The line holds the mob, item and quantity with no player, as no player dealt the killing
        // damage.
        assertTrue(sent.get(0).contains("{\"event\":\"MOB_DROP\",\"mob\":\"" + mob + "\",\"itemId\":\"Meat\",\"quantity\":2,"),
                sent.get(0));
    }

    /** The DEATH line of a new player killed by the source. */
    private String death(Damage.Source source, int causeIndex) {
        // Each call makes a new player so that its lines hold only this one death.
        UUID uuid = UUID.randomUUID();
        Ref<EntityStore> player = server.player(uuid, GameMode.Adventure);
        server.store.addComponent(player, new DeathComponent(new Damage(source, causeIndex, 2f)));
        List<String> sent = server.allSent(uuid);
        assertEquals(List.of("DEATH"), events(sent));
        return sent.getFirst();
    }
}
