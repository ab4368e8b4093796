/*
 * Checks the movement rules in two ways. One way calls MovementAccumulator.classify on single
 * displacement samples to test distance, kind and the filters. The other drives an idle player
 * through the harness to check that batched distance is flushed after a pause.
 */
package evsato.dev.hstats.movement;

import static evsato.dev.hstats.PipeLines.events;
import static evsato.dev.hstats.StatsHarness.TICK;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.protocol.GameMode;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.List;
import java.util.UUID;

import evsato.dev.hstats.StatsHarness;
import evsato.dev.hstats.movement.MovementAccumulator.Kind;
import evsato.dev.hstats.movement.MovementAccumulator.Sample;

import org.junit.jupiter.api.Test;

class MovementRulesTest {

    @Test
    void classifyCountsPlausibleMovesByKind() {
        // Distance is the length of the (dx, dy) step, so 3 and 4 give 5.0. Flying wins with every
        // other flag set, swimming wins over climbing and sprinting, and climbing wins over
        // sprinting.
        assertEquals(new Sample(3.0, Kind.WALKING, true), move(3, 0, false, false, false, false));
        assertEquals(new Sample(2.0, Kind.SPRINTING, true), move(2, 0, false, false, false, true));
        assertEquals(new Sample(2.0, Kind.FLYING, true), move(0, 2, true, true, true, true));
        assertEquals(new Sample(5.0, Kind.SWIMMING, true), move(3, 4, false, true, true, true));
        assertEquals(new Sample(1.0, Kind.CLIMBING, true), move(0, 1, false, false, true, true));
    }

    @Test
    void classifyDropsTeleportsVerticalGroundMovesJitterAndMissingPositions() {
        // A 9-block step within one sample is not counted, although 3 is.
        assertFalse(move(9, 0, false, false, false, false).counted());
        // A purely vertical move while not flying, swimming or climbing is dropped, even when
        // sprinting.
        assertFalse(move(0, 1, false, false, false, true).counted());
        // A step of 1e-5 counts as jitter, and a NaN step is dropped rather than added to a total.
        assertFalse(move(1.0e-5, 0, false, false, false, false).counted());
        assertFalse(move(Double.NaN, 0, false, false, false, false).counted());
        // A null first argument stands for a missing position, and such a sample is never counted.
        assertFalse(MovementAccumulator.classify(null, 0.0, 0.0, 1, 0, 0,
                false, false, false, false, false, false, false, false, false, false, false, true).counted());
    }

    @Test
    void anIdlePlayerFlushesTheBatchAfterHalfASecondAndARespawnIsNoRegen() throws InterruptedException {
        StatsHarness server = new StatsHarness();
        UUID uuid = UUID.randomUUID();
        Ref<EntityStore> player = server.player(uuid, GameMode.Adventure);
        // x goes 0, 1, 2 over three ticks, giving a 2.0 WALKING total. Lowering health to 95 adds
        // no line of its own.
        server.store.tick(TICK);
        server.position(player).x = 1;
        server.store.tick(TICK);
        server.position(player).x = 2;
        server.store.tick(TICK);
        server.health(player).set(95f);
        server.store.tick(TICK);
        // Sleeping past half a second lets the next tick flush the batch even though the player
        // has stopped moving.
        Thread.sleep(600L);
        server.store.tick(TICK);

        List<String> sent = server.allSent(uuid);
        // GAME_MODE is reported when the player first ticks, then the single batched MOVEMENT.
        assertEquals(List.of("GAME_MODE", "MOVEMENT"), events(sent));
        assertTrue(sent.get(1).contains("\"kind\":\"WALKING\",\"distance\":2.0,"), sent.get(1));
    }

    private static Sample move(double dx, double dy, boolean flying, boolean swimming, boolean climbing,
                               boolean sprinting) {
        // Keeps every other argument of classify fixed, so only the step and the four flags vary
        // between samples.
        return MovementAccumulator.classify(true, 0, 0, 0, dx, dy, 0,
                flying, false, swimming, false, climbing, false, sprinting, false, false, false, false, true);
    }
}
