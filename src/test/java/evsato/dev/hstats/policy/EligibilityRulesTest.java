/*
 * Checks which players may be counted: the game-mode and privilege predicates of EligibilityPolicy
 * on their own, then the live rules through the harness. These rules are disqualification before
 * the runtime exists, privileges found when an event arrives, and Creative players reported once
 * until they return to Adventure.
 */
package evsato.dev.hstats.policy;

import static evsato.dev.hstats.PipeLines.events;
import static evsato.dev.hstats.StatsHarness.TICK;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.protocol.GameMode;
import com.hypixel.hytale.server.core.asset.type.item.config.CraftingRecipe;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.event.events.ecs.CraftRecipeEvent;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import evsato.dev.hstats.StatsHarness;
import evsato.dev.hstats.runtime.StatsBootstrap;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class EligibilityRulesTest {
    private static final UUID EARLY = UUID.randomUUID();

    /**
     * JUnit runs this once before any test method, and so before any harness in this class exists.
     */
    @BeforeAll
    static void disqualifyBeforeInstall() {
        // The runtime is installed by the harness, which no test of this class has touched yet.
        StatsBootstrap.onGroupAssigned(EARLY, "hytale:WorldEditor");
    }

    @Test
    void onlyAdventureModesAreCollectible() {
        // Case and a namespace prefix with a suffix still pass, while "CreativeAdventure" fails;
        // blank and null both fail.
        assertTrue(EligibilityPolicy.isCollectibleGameMode("Adventure"));
        assertTrue(EligibilityPolicy.isCollectibleGameMode("hytale:adventure_hard"));
        assertFalse(EligibilityPolicy.isCollectibleGameMode("CreativeAdventure"));
        assertFalse(EligibilityPolicy.isCollectibleGameMode("Creative"));
        assertFalse(EligibilityPolicy.isCollectibleGameMode(" "));
        assertFalse(EligibilityPolicy.isCollectibleGameMode(null));
    }

    @Test
    void onlyTheThreePrivilegedGroupsAndTheRootPermissionDisqualify() {
        // Group names match regardless of case.
        assertTrue(EligibilityPolicy.isPrivilegedGroup("HYTALE:serveREditor"));
        assertTrue(EligibilityPolicy.hasPrivilegedGroup(List.of("Default", "hytale:WorldEditor")));
        // A Moderator group is not privileged, so a list holding only Default and Moderator
        // passes.
        assertFalse(EligibilityPolicy.hasPrivilegedGroup(List.of("Default", "hytale:Moderator")));
        // Only the bare "*" permission disqualifies; a wildcard under a namespace such as
        // "hytale.*" does not.
        assertTrue(EligibilityPolicy.hasPrivilegedPermission(Set.of("build", "*")));
        assertFalse(EligibilityPolicy.hasPrivilegedPermission(Set.of("hytale.*")));
    }

    @Test
    void aPlayerDisqualifiedBeforeInstallIsDisqualifiedAtInstall() {
        StatsHarness server = new StatsHarness();
        // The early player's first event after install yields DISQUALIFIED alone; the craft is not
        // reported.
        server.store.invoke(server.player(EARLY, GameMode.Adventure), craft());

        assertEquals(List.of("DISQUALIFIED"), events(server.allSent(EARLY)));
    }

    @Test
    void privilegesFoundLiveDisqualify() {
        StatsHarness server = new StatsHarness();
        UUID admin = UUID.randomUUID();
        UUID root = UUID.randomUUID();
        // Granted through the shared permissions after the harness exists, so they are found only
        // when each player's craft arrives.
        StatsHarness.PERMISSIONS.addUserToGroup(admin, "hytale:Admin");
        StatsHarness.PERMISSIONS.addUserPermission(root, Set.of("*"));
        server.store.invoke(server.player(admin, GameMode.Adventure), craft());
        server.store.invoke(server.player(root, GameMode.Adventure), craft());
        // A disqualified player is not reported again, game mode included, however often ticked.
        server.store.tick(TICK);
        server.store.tick(TICK);

        assertEquals(List.of("DISQUALIFIED"), events(server.allSent(admin)));
        assertEquals(List.of("DISQUALIFIED"), events(server.allSent(root)));
    }

    @Test
    void aCreativePlayerIsReportedOnceAndCountedOnlyBackInAdventure() {
        StatsHarness server = new StatsHarness();
        UUID uuid = UUID.randomUUID();
        Ref<EntityStore> player = server.player(uuid, GameMode.Creative);
        // The Creative join sends a GAME_MODE line marked invalid; the move and craft made in
        // Creative send nothing.
        server.store.tick(TICK);
        server.position(player).x = 1;
        server.store.tick(TICK);
        server.store.invoke(player, craft());
        // Switching back to Adventure sends a second GAME_MODE, and only the craft after it is
        // counted.
        server.store.getComponent(player, Player.getComponentType()).setGameMode(GameMode.Adventure);
        server.store.tick(TICK);
        server.store.invoke(player, craft());

        List<String> sent = server.allSent(uuid);
        assertEquals(List.of("GAME_MODE", "GAME_MODE", "CRAFT"), events(sent));
        // On the first report oldMode is empty, as there was no earlier mode.
        assertTrue(sent.get(0).contains("\"mode\":\"Creative\",\"oldMode\":\"\",\"valid\":false"), sent.get(0));
        assertTrue(sent.get(1).contains("\"mode\":\"Adventure\",\"oldMode\":\"Creative\",\"valid\":true"), sent.get(1));
    }

    private static CraftRecipeEvent.Post craft() {
        return new CraftRecipeEvent.Post(new CraftingRecipe("Bench"), 1);
    }
}
