package evsato.dev.hstats.runtime;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.GameMode;
import com.hypixel.hytale.protocol.MovementStates;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.asset.type.model.config.Model;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.movement.MovementStatesComponent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.modules.entity.component.ModelComponent;
import com.hypixel.hytale.server.core.modules.entity.component.PersistentGameModeType;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.damage.Damage;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageCause;
import com.hypixel.hytale.server.core.modules.entity.damage.DeathComponent;
import com.hypixel.hytale.server.core.modules.entity.item.DropItemsComponent;
import com.hypixel.hytale.server.core.modules.entity.item.ItemComponent;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatValue;
import com.hypixel.hytale.server.core.modules.entitystats.asset.DefaultEntityStatTypes;
import com.hypixel.hytale.server.core.permissions.PermissionsModule;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import evsato.dev.hstats.gather.PlayerDroppedItems;
import evsato.dev.hstats.movement.MovementAccumulator;
import evsato.dev.hstats.pipe.PipeStatsSender;
import evsato.dev.hstats.pipe.SimpleJson;
import evsato.dev.hstats.policy.EligibilityPolicy;

import org.joml.Vector3d;

/**
 * Runtime state and pipe-payload builders for player stats.
 *
 * <ul>
 *   <li><b>Eligibility</b> – {@link #canCollect} wraps {@link EligibilityPolicy} with the cache of
 *       permanently-disqualified UUIDs and live permission checks.
 *   <li><b>Movement batching</b> – {@link #recordTick} feeds positional deltas through the
 *       classifier in {@link MovementAccumulator} and emits one {@code MOVEMENT}
 *       payload per kind / idle / periodic flush / 100-block ceiling.
 *   <li><b>Dropped-item and consume bookkeeping</b> – {@link #noteInventoryDrop} / {@link #noteConsumeExempt} /
 *       {@link #isPlayerDroppedItem} feed {@link PlayerDroppedItems} and {@link ConsumeExemptions}.
 * </ul>
 */
public final class StatsRuntime {

    /** Per-player tracked metrics for movement tick aggregation. */
    private static final class PlayerTrackState {
        private double lastX;
        private double lastY;
        private double lastZ;
        private boolean hasPosition;

        /** Last health value seen via {@code DefaultEntityStatTypes.getHealth()}. */
        private float lastHealth = -1f;
        /** Last game-mode id seen for this player; {@code null} forces first report. */
        private String lastGameMode;

        /** Currently active movement kind name; flushed when it changes or stops. */
        private String currentKind = MovementAccumulator.Kind.WALKING.name();
        /** Accumulated positional movement since the last flush (blocks). */
        private double distance;
        /** Accumulated playtime since the last flush (seconds). */
        private double playtimeSeconds;
        /** Accumulated time swimming or in fluid since the last flush (seconds). */
        private double swimTimeSeconds;
        /** Whether the player was jumping last tick (for edge detection). */
        private boolean wasJumping;

        /** Milliseconds when the player last moved. */
        private long lastMovementTime = System.currentTimeMillis();
        /** Milliseconds when the current accumulation batch began. */
        private long batchStartTime = System.currentTimeMillis();

        private void resetTickMetrics(long now) {
            distance = 0.0d;
            playtimeSeconds = 0.0d;
            swimTimeSeconds = 0.0d;
            batchStartTime = now;
        }
    }

    /** Max tracked players; above this the whole map is cleared to bound memory. */
    private static final int MAX_TRACKED_PLAYERS = 1000;

    /**
     * Per-tick health increase at or above which the change is treated as a respawn refill rather
     * than regeneration.
     */
    private static final float RESPAWN_HEALTH_JUMP = 40.0f;

    private final Set<UUID> disqualified = ConcurrentHashMap.newKeySet();
    private final Map<UUID, PlayerTrackState> playerStates = new ConcurrentHashMap<>();

    /**
     * Items dropped by players, so the item-pickup hook can skip them rather than emit a false
     * GATHER. Fed by the inventory-drop hook and the two item-entity hooks.
     */
    private final PlayerDroppedItems droppedItems = new PlayerDroppedItems();

    /** Items per player that are exempt from being recorded as {@code CONSUME}. */
    private final ConsumeExemptions consumeExemptions = new ConsumeExemptions();

    // ------------------------------------------------------------------ eligibility

    /** Permanently disqualifies a UUID from future collection and emits one DISQUALIFIED event. */
    public void disqualify(final UUID uuid) {
        if (uuid == null) {
            return;
        }

        // Set.add returns false for a UUID already present, so the log line and the DISQUALIFIED
        // event are emitted at most once per UUID for the life of this instance.
        if (this.disqualified.add(uuid)) {
            System.out.println("[HLauncherStats] Permanently stopped collecting stats for " + uuid + " (Admin/Privileged role)");

            final Map<String, Object> payload = new LinkedHashMap<>(4);
            payload.put("event", "DISQUALIFIED");
            payload.put("uuid", uuid.toString());
            payload.put("reason", "PrivilegedRoleOrPermission");
            payload.put("timestamp", System.currentTimeMillis());
            PipeStatsSender.sendStatAsync(SimpleJson.stringify(payload));
        }
    }

    /**
     * Eligibility check: verifies the UUID is not cached as disqualified, runs a live
     * permission check against {@link PermissionsModule}, and delegates to
     * {@link EligibilityPolicy#isCollectibleGameMode}.
     */
    public boolean canCollect(final UUID uuid, final String gameModeTypeId) {
        // The cached disqualification is checked first, so the permission module is not queried
        // again for a UUID already rejected.
        if (uuid == null || this.disqualified.contains(uuid)) {
            return false;
        }

        // This may add the UUID to disqualified as a side effect, so the set is checked again
        // right after.
        this.inspectLivePermissions(uuid);
        if (this.disqualified.contains(uuid)) {
            return false;
        }

        return EligibilityPolicy.isCollectibleGameMode(gameModeTypeId);
    }

    // ------------------------------------------------------------------ identity helpers

    /**
     * Reads the player and persistent game-mode components for {@code ref} from the store and
     * delegates to {@link #gameModeId(Player, PersistentGameModeType)}; falls back to
     * {@link GameMode#Adventure} when the store or ref is missing.
     */
    public String gameModeId(final Store<EntityStore> entityStore, final Ref<EntityStore> ref) {
        if (entityStore == null || ref == null) {
            return GameMode.Adventure.name();
        }
        final Player player = entityStore.getComponent(ref, Player.getComponentType());
        final PersistentGameModeType persistent =
            entityStore.getComponent(ref, PersistentGameModeType.getComponentType());
        return this.gameModeId(player, persistent);
    }

    /**
     * Chunk-based overload of {@link #gameModeId(Store, Ref)} that reads the components at
     * {@code index} of an ECS chunk rather than a single ref.
     */
    public String gameModeId(final int index, final ArchetypeChunk<EntityStore> chunk) {
        if (chunk == null) {
            return GameMode.Adventure.name();
        }
        final Player player = chunk.getComponent(index, Player.getComponentType());
        final PersistentGameModeType persistent =
            chunk.getComponent(index, PersistentGameModeType.getComponentType());
        return this.gameModeId(player, persistent);
    }

    /**
     * Uses the player's live game mode ({@link GameMode#Adventure} when unknown). When that mode is
     * collectible and a persistent game-mode type id is set, the persistent id is returned instead.
     */
    public String gameModeId(final Player player, final PersistentGameModeType persistent) {
        final String modeName = player != null && player.getGameMode() != null
            ? player.getGameMode().name() : GameMode.Adventure.name();
        // A non-collectible live mode always wins, so a persistent id can never make an ineligible
        // player collectible.
        if (!EligibilityPolicy.isCollectibleGameMode(modeName)) {
            return modeName;
        }

        // A blank persistent id falls through to the live mode name.
        if (persistent != null && !persistent.getGameModeTypeId().isBlank()) {
            return persistent.getGameModeTypeId();
        }

        return modeName;
    }

    /** Emits a {@code GAME_MODE} event whenever the player's game mode differs from the last one seen. */
    public void checkGameModeStatus(final PlayerRef player, final String currentMode) {
        if (player == null || currentMode == null) {
            return;
        }

        final PlayerTrackState state = this.getOrCreateState(player.getUuid());
        final String oldMode = state.lastGameMode;

        // Emit on the very first call (oldMode == null) AND on every change after that.
        if (!currentMode.equalsIgnoreCase(oldMode)) {
            state.lastGameMode = currentMode;

            final boolean valid = EligibilityPolicy.isCollectibleGameMode(currentMode);

            final Map<String, Object> payload = new LinkedHashMap<>(7);
            payload.put("event", "GAME_MODE");
            payload.put("uuid", player.getUuid().toString());
            payload.put("username", player.getUsername());
            payload.put("mode", currentMode);
            // On the first report oldMode is null and is sent as an empty string.
            payload.put("oldMode", oldMode == null ? "" : oldMode);
            payload.put("valid", valid);
            payload.put("timestamp", System.currentTimeMillis());
            PipeStatsSender.sendStatAsync(SimpleJson.stringify(payload));
        }
    }

    // ------------------------------------------------------------------ gameplay signals

    public void recordBlockBreak(
        final PlayerRef player,
        final BlockType blockType,
        final boolean playerPlaced,
        final String gameModeTypeId
    ) {
        if (player == null || blockType == null || !this.canCollect(player.getUuid(), gameModeTypeId)) {
            return;
        }

        final String id = blockType.getId() == null ? "unknown" : blockType.getId();

        final Map<String, Object> payload = new LinkedHashMap<>(8);
        payload.put("event", "BLOCK_BREAK");
        payload.put("uuid", player.getUuid().toString());
        payload.put("username", player.getUsername());
        payload.put("blockId", id);
        payload.put("playerPlaced", playerPlaced);
        // Any block not placed by a player is counted as world-generated.
        payload.put("worldGenerated", !playerPlaced);
        payload.put("quantity", 1L);
        payload.put("timestamp", System.currentTimeMillis());
        PipeStatsSender.sendStatAsync(SimpleJson.stringify(payload));
    }

    /**
     * Emits events for a death based on what the {@link DeathComponent} carries:
     *
     * <ul>
     *   <li>{@code DEATH} for the dying player (with cause / source / killer name when present)
     *   <li>{@code KILL} for the killer player (only when the source ref resolves to a player)
     *   <li>{@code MOB_DROP} per drop item when the victim is not a player
     * </ul>
     */
    public void recordDeath(
        final Store<EntityStore> entityStore,
        final Ref<EntityStore> victimRef,
        final DeathComponent death
    ) {
        if (entityStore == null || victimRef == null) {
            return;
        }

        final PlayerRef victim = entityStore.getComponent(victimRef, PlayerRef.getComponentType());
        final Damage damage = death == null ? null : death.getDeathInfo();
        // The mode is computed from the victim ref even for non-player victims; it is only used
        // when the victim is a player.
        final String victimGameMode = this.gameModeId(entityStore, victimRef);

        // Decode the killer once for the DEATH payload.
        //
        //   killerName : who/what killed the victim
        //   killerType : "player", "environment", "command", "mob", or ""
        //   cause      : DamageCause id or env id
        //   amount     : raw damage value of the killing blow
        String killerName = "";
        String killerType = "";
        String cause = "";
        float damageAmount = 0.0f;
        if (damage != null) {
            damageAmount = damage.getAmount();
            // The cause is resolved from the damage-cause index first; an environment source with
            // a non-blank type then overrides it, and a command source always sets it to
            // "command".
            cause = extractDamageCause(damage);

            final Damage.Source source = damage.getSource();
            if (source instanceof Damage.EntitySource entitySource) {
                final PlayerRef killerPlayer = entityStore.getComponent(
                    entitySource.getRef(), PlayerRef.getComponentType()
                );
                if (killerPlayer != null) {
                    killerName = killerPlayer.getUsername();
                    killerType = "player";
                } else {
                    // A non-player killer is named by its model asset id, or "unknown" when it has
                    // no model.
                    killerName = this.victimType(entityStore, entitySource.getRef(), null);
                    killerType = "mob";
                }
            } else if (source instanceof Damage.EnvironmentSource envSource) {
                killerType = "environment";
                final String envType = envSource.getType();
                if (!envType.isBlank()) {
                    // For environmental deaths the env id is used for both cause and killer name.
                    cause = envType;
                    killerName = envType;
                }
            } else if (source instanceof Damage.CommandSource) {
                killerType = "command";
                cause = "command";
                killerName = "command";
            }
        }

        // DEATH: fires for any player death, killer or no killer
        if (victim != null && this.canCollect(victim.getUuid(), victimGameMode)) {
            final Map<String, Object> payload = new LinkedHashMap<>(9);
            payload.put("event", "DEATH");
            payload.put("uuid", victim.getUuid().toString());
            payload.put("username", victim.getUsername());
            if (!killerName.isEmpty()) payload.put("killer", killerName);
            if (!killerType.isEmpty()) payload.put("killerType", killerType);
            if (!cause.isEmpty()) payload.put("cause", cause);
            // Rounded to two decimals, for example 12.345 becomes 12.35. A killing blow of 0 or
            // less omits the field.
            if (damageAmount > 0) payload.put("damageAmount", Math.round(damageAmount * 100.0f) / 100.0f);
            payload.put("timestamp", System.currentTimeMillis());
            PipeStatsSender.sendStatAsync(SimpleJson.stringify(payload));
        }

        // The killer player, if any; also used to attribute MOB_DROP below.
        PlayerRef killerRef = null;

        // KILL: only fires when a player dealt the killing blow.
        if (damage != null && damage.getSource() instanceof Damage.EntitySource entitySource) {
            killerRef = entityStore.getComponent(
                entitySource.getRef(), PlayerRef.getComponentType()
            );
            // The killer's eligibility uses the killer's own game mode, not the victim's.
            if (killerRef != null && this.canCollect(killerRef.getUuid(), this.gameModeId(entityStore, entitySource.getRef()))) {
                final String victimType = this.victimType(entityStore, victimRef, victim);

                final Map<String, Object> payload = new LinkedHashMap<>(6);
                payload.put("event", "KILL");
                payload.put("uuid", killerRef.getUuid().toString());
                payload.put("username", killerRef.getUsername());
                payload.put("victimType", victimType);
                payload.put("quantity", 1L);
                payload.put("timestamp", System.currentTimeMillis());
                PipeStatsSender.sendStatAsync(SimpleJson.stringify(payload));
            }
        }

        // MOB_DROP: read DropItemsComponent of the victim; only for non-player victims.
        if (victim == null) {
            try {
                final DropItemsComponent dropComp = entityStore.getComponent(
                    victimRef, DropItemsComponent.getComponentType()
                );
                if (dropComp != null && !dropComp.getItems().isEmpty()) {
                    final String victimType = this.victimType(entityStore, victimRef, null);
                    // Attribute to the killing player if there is one; otherwise just emit with no player.
                    final String gm = (killerRef != null && damage.getSource() instanceof Damage.EntitySource es)
                        ? this.gameModeId(entityStore, es.getRef())
                        : GameMode.Adventure.name();
                    for (final ItemStack itemStack : dropComp.getItems()) {
                        if (itemStack != null && itemStack.getQuantity() > 0) {
                            this.recordMobDrop(killerRef, victimType, itemStack.getItemId(), itemStack.getQuantity(), gm);
                        }
                    }
                }
            } catch (final Throwable ignored) {
                // Failures while reading drops are ignored.
            }
        }
    }

    /**
     * Emits one {@code MOB_DROP} for a dropped item. Without a player it always emits; with a player
     * that player must be eligible.
     */
    public void recordMobDrop(
        final PlayerRef player,
        final String mobType,
        final String itemId,
        final long quantity,
        final String gameModeTypeId
    ) {
        if (itemId == null || itemId.isBlank()) {
            return;
        }
        if (quantity <= 0L) {
            return;
        }

        // Drops with no attributed player are emitted without any eligibility check and without
        // uuid or username.
        if (player != null && !this.canCollect(player.getUuid(), gameModeTypeId)) {
            return;
        }

        final Map<String, Object> payload = new LinkedHashMap<>(7);
        payload.put("event", "MOB_DROP");
        if (player != null) {
            payload.put("uuid", player.getUuid().toString());
            payload.put("username", player.getUsername());
        }
        payload.put("mob", mobType != null && !mobType.isBlank() ? mobType : "unknown");
        payload.put("itemId", itemId);
        payload.put("quantity", quantity);
        payload.put("timestamp", System.currentTimeMillis());
        PipeStatsSender.sendStatAsync(SimpleJson.stringify(payload));
    }

    public void recordHealthRegen(final PlayerRef player, final float amount, final String gameModeTypeId) {
        // Amounts of 0.001 or less are treated as noise and dropped.
        if (player == null || amount <= 0.001f) {
            return;
        }

        if (!this.canCollect(player.getUuid(), gameModeTypeId)) {
            return;
        }

        final Map<String, Object> payload = new LinkedHashMap<>(5);
        payload.put("event", "HEALTH_REGEN");
        payload.put("uuid", player.getUuid().toString());
        payload.put("username", player.getUsername());
        payload.put("amount", Math.round(amount * 100.0f) / 100.0f);
        payload.put("timestamp", System.currentTimeMillis());
        PipeStatsSender.sendStatAsync(SimpleJson.stringify(payload));
    }

    /**
     * Per-player tick collector. Reports game-mode changes, health regen and jumps, feeds positional
     * deltas through {@link MovementAccumulator#classify} and emits one {@code MOVEMENT} payload per
     * kind/idle/periodic/ceiling boundary.
     *
     * <p>State is per-player and kept in {@link #playerStates}; it is reset, all but the last game mode,
     * when the player is not eligible for collection.
     */
    public void recordTick(
        final PlayerRef player,
        final TransformComponent transform,
        final MovementStatesComponent movement,
        final EntityStatMap health,
        final String gameModeTypeId,
        final float dt
    ) {
        // A disqualified player sends nothing more, game-mode reports included.
        if (player == null || transform == null || this.disqualified.contains(player.getUuid())) {
            return;
        }
        // Game-mode changes are reported before the eligibility check, so a player in a
        // non-collectible mode still produces GAME_MODE events with valid=false.
        this.checkGameModeStatus(player, gameModeTypeId);
        if (!this.canCollect(player.getUuid(), gameModeTypeId)) {
            // A fresh state discards any unsent movement batch and the baselines, but keeps the
            // last game mode, so the same mode is not reported again on every tick.
            final PlayerTrackState fresh = new PlayerTrackState();
            fresh.lastGameMode = gameModeTypeId;
            this.playerStates.put(player.getUuid(), fresh);
            return;
        }

        final Vector3d position = transform.getPosition();
        final PlayerTrackState state = this.getOrCreateState(player.getUuid());
        final MovementStates states = movement == null ? null : movement.getMovementStates();
        final boolean swimming = states != null && (states.swimming || states.inFluid);
        // This must run before the eligibility-guarded tick body continues, because it also
        // updates the stored health baseline on every tick, including ticks that report nothing.
        final float healthRegen = extractHealthRegen(state, health);

        final MovementAccumulator.Sample sample = MovementAccumulator.classify(
            state.hasPosition,
            state.lastX, state.lastY, state.lastZ,
            position.x, position.y, position.z,
            states != null && states.flying,
            states != null && states.gliding,
            swimming,
            states != null && states.inFluid,
            states != null && states.climbing,
            states != null && states.mantling,
            states != null && states.sprinting,
            states != null && states.running,
            states != null && states.jumping,
            states != null && states.falling,
            states != null && states.fallingFar,
            states == null || states.onGround
        );

        // The last position is stored only after classify has read the previous one; the first
        // tick has hasPosition false and so has no prior position to diff against.
        state.lastX = position.x;
        state.lastY = position.y;
        state.lastZ = position.z;
        state.hasPosition = true;

        if (dt > 0.0f) {
            state.playtimeSeconds += dt;
        }
        if (swimming && dt > 0.0f) {
            state.swimTimeSeconds += dt;
        }

        if (healthRegen > 0.0f) {
            this.recordHealthRegen(player, healthRegen, gameModeTypeId);
        }

        final long now = System.currentTimeMillis();
        final boolean isJumping = states != null && (states.jumping || states.swimJumping);
        // JUMP is edge-triggered: it fires once on the false-to-true change, not on every tick the
        // jump state is held. A swim jump counts the same as a jump.
        if (isJumping && !state.wasJumping) {
            final Map<String, Object> jumpPayload = new LinkedHashMap<>(4);
            jumpPayload.put("event", "JUMP");
            jumpPayload.put("uuid", player.getUuid().toString());
            jumpPayload.put("username", player.getUsername());
            jumpPayload.put("timestamp", now);
            PipeStatsSender.sendStatAsync(SimpleJson.stringify(jumpPayload));
        }
        state.wasJumping = isJumping;

        final String sampleKind = sample.kind().name();
        // Samples the classifier does not count contribute zero distance, and so do not refresh
        // lastMovementTime.
        final double sampleDist = sample.counted() ? sample.distance() : 0.0d;
        final boolean isMoving = sampleDist > 0.01d;

        if (isMoving) {
            state.lastMovementTime = now;
        }

        // Triggers flush:
        // 1. Movement kind changes (starts a new direction/state).
        // 2. Player stops moving / becomes idle (more than 500ms)
        // 3. More than 10 seconds pass since last flush (10s max batch).
        // 4. The player accumulates a massive amount of movement without stopping (100 block ceiling).
        final boolean kindChanged = isMoving && !sampleKind.equals(state.currentKind) && state.distance > 0.1d;
        // Idle flush needs at least 500 ms since the last tick that moved more than 0.01 blocks,
        // so short pauses between steps stay in the same batch; a batch of 0.1 blocks or less is
        // never flushed this way.
        final boolean stoppedMoving = !isMoving && state.distance > 0.1d && (now - state.lastMovementTime) >= 500L;
        // The 10 s limit is measured from batchStartTime, which only resetTickMetrics moves.
        // Playtime and swim time keep adding while the player stands still, but they are sent only
        // with a batch of more than 0.1 blocks, or when the ceiling is reached.
        final boolean periodicFlush = (now - state.batchStartTime) >= 10000L && state.distance > 0.1d;
        // This ceiling is checked before the current sample is added, so a batch can exceed 100
        // blocks by one tick's distance before it is sent.
        final boolean maxBatchThreshold = state.distance >= 100.0d;

        // The flush sends the batch under the kind it was built with, then starts a new batch
        // under the current sample's kind. Reordering these steps would label the old distance
        // with the new kind.
        if (kindChanged || stoppedMoving || periodicFlush || maxBatchThreshold) {
            this.sendMovementPayload(player, state.currentKind, state.distance,
                state.playtimeSeconds, state.swimTimeSeconds, now);
            state.resetTickMetrics(now);
            state.currentKind = sampleKind;
        }

        // Distance is added only after any flush, so the sample that caused a kind change opens
        // the new batch and is not counted in the one just sent.
        if (isMoving) {
            state.distance += sampleDist;
            state.currentKind = sampleKind;
        }
    }

    /** Builds and dispatches a {@code MOVEMENT} payload, skipping if the distance is below noise threshold. */
    private void sendMovementPayload(
        final PlayerRef player,
        final String kind,
        final double distance,
        final double playtimeSeconds,
        final double swimTimeSeconds,
        final long timestamp
    ) {
        // Batches of 0.05 blocks or less are discarded, including their playtime and swim time,
        // because resetTickMetrics runs after this call either way.
        if (player == null || distance <= 0.05d) {
            return;
        }

        final Map<String, Object> payload = new LinkedHashMap<>(8);
        payload.put("event", "MOVEMENT");
        payload.put("uuid", player.getUuid().toString());
        payload.put("username", player.getUsername());
        payload.put("kind", kind);
        // Values are rounded to two decimals, for example 3.14159 becomes 3.14.
        payload.put("distance", Math.round(distance * 100.0d) / 100.0d);
        payload.put("playtimeSeconds", Math.round(playtimeSeconds * 100.0d) / 100.0d);
        payload.put("swimTimeSeconds", Math.round(swimTimeSeconds * 100.0d) / 100.0d);
        payload.put("timestamp", timestamp);
        PipeStatsSender.sendStatAsync(SimpleJson.stringify(payload));
    }

    public void recordGather(
        final PlayerRef player,
        final String itemId,
        final long quantity,
        final String gameModeTypeId
    ) {
        if (player == null || itemId == null || quantity <= 0L) {
            return;
        }

        if (!this.canCollect(player.getUuid(), gameModeTypeId)) {
            return;
        }

        final Map<String, Object> payload = new LinkedHashMap<>(6);
        payload.put("event", "GATHER");
        payload.put("uuid", player.getUuid().toString());
        payload.put("username", player.getUsername());
        payload.put("itemId", itemId);
        payload.put("quantity", quantity);
        payload.put("timestamp", System.currentTimeMillis());
        PipeStatsSender.sendStatAsync(SimpleJson.stringify(payload));
    }

    public void recordCraft(
        final PlayerRef player,
        final String recipeId,
        final long quantity,
        final String gameModeTypeId
    ) {
        if (player == null || recipeId == null || quantity <= 0L) {
            return;
        }

        if (!this.canCollect(player.getUuid(), gameModeTypeId)) {
            return;
        }

        final Map<String, Object> payload = new LinkedHashMap<>(6);
        payload.put("event", "CRAFT");
        payload.put("uuid", player.getUuid().toString());
        payload.put("username", player.getUsername());
        payload.put("recipeId", recipeId);
        payload.put("quantity", quantity);
        payload.put("timestamp", System.currentTimeMillis());
        PipeStatsSender.sendStatAsync(SimpleJson.stringify(payload));
    }

    public void recordDamageTaken(
        final Store<EntityStore> entityStore,
        final PlayerRef player,
        final Damage damage,
        final String gameModeTypeId
    ) {
        if (player == null || damage == null || damage.getAmount() <= 0.0f) {
            return;
        }

        if (!this.canCollect(player.getUuid(), gameModeTypeId)) {
            return;
        }

        final float amount = damage.getAmount();

        // Attacker resolution mirrors recordDeath's killer decoding.
        String attackerName = "";
        String attackerType = "";
        String cause = extractDamageCause(damage);
        final Damage.Source source = damage.getSource();

        // Without a store an entity source cannot be resolved, so attacker fields are omitted.
        if (source instanceof Damage.EntitySource entitySource && entityStore != null) {
            final PlayerRef attackerPlayer = entityStore.getComponent(
                entitySource.getRef(), PlayerRef.getComponentType()
            );
            if (attackerPlayer != null) {
                attackerName = attackerPlayer.getUsername();
                attackerType = "player";
            } else {
                attackerName = this.victimType(entityStore, entitySource.getRef(), null);
                attackerType = "mob";
            }
        } else if (source instanceof Damage.EnvironmentSource envSource) {
            attackerType = "environment";
            final String envType = envSource.getType();
            if (!envType.isBlank()) {
                // Unlike recordDeath, a resolved damage cause here takes priority over the
                // environment type.
                if (cause.isEmpty()) {
                    cause = envType;
                }
                attackerName = envType;
            }
        } else if (source instanceof Damage.CommandSource) {
            attackerType = "command";
            if (cause.isEmpty()) {
                cause = "command";
            }
            attackerName = "command";
        }

        final Map<String, Object> payload = new LinkedHashMap<>(8);
        payload.put("event", "DAMAGE_TAKEN");
        payload.put("uuid", player.getUuid().toString());
        payload.put("username", player.getUsername());
        payload.put("amount", Math.round(amount * 100.0f) / 100.0f);
        if (!attackerName.isEmpty()) payload.put("attacker", attackerName);
        if (!attackerType.isEmpty()) payload.put("attackerType", attackerType);
        if (!cause.isEmpty()) payload.put("cause", cause);
        payload.put("timestamp", System.currentTimeMillis());
        PipeStatsSender.sendStatAsync(SimpleJson.stringify(payload));
    }

    public void recordDamageDealt(
        final PlayerRef player,
        final float amount,
        final String victimType,
        final String gameModeTypeId
    ) {
        if (player == null || amount <= 0.0f) {
            return;
        }

        if (!this.canCollect(player.getUuid(), gameModeTypeId)) {
            return;
        }

        final Map<String, Object> payload = new LinkedHashMap<>(6);
        payload.put("event", "DAMAGE_DEALT");
        payload.put("uuid", player.getUuid().toString());
        payload.put("username", player.getUsername());
        payload.put("victim", victimType != null && !victimType.isBlank() ? victimType : "unknown");
        payload.put("amount", Math.round(amount * 100.0f) / 100.0f);
        payload.put("timestamp", System.currentTimeMillis());
        PipeStatsSender.sendStatAsync(SimpleJson.stringify(payload));
    }

    public void recordConsume(
        final PlayerRef player,
        final String itemId,
        final long quantity,
        final boolean potion,
        final String gameModeTypeId
    ) {
        if (player == null || itemId == null || quantity <= 0L) {
            return;
        }

        if (!this.canCollect(player.getUuid(), gameModeTypeId)) {
            return;
        }

        final Map<String, Object> payload = new LinkedHashMap<>(7);
        payload.put("event", "CONSUME");
        payload.put("uuid", player.getUuid().toString());
        payload.put("username", player.getUsername());
        payload.put("itemId", itemId);
        payload.put("quantity", quantity);
        payload.put("isPotion", potion);
        payload.put("timestamp", System.currentTimeMillis());
        PipeStatsSender.sendStatAsync(SimpleJson.stringify(payload));
    }

    public void recordAnimalInteraction(
        final PlayerRef player,
        final String npcTypeId,
        final String gameModeTypeId
    ) {
        if (player == null || npcTypeId == null) {
            return;
        }

        if (!this.canCollect(player.getUuid(), gameModeTypeId)) {
            return;
        }

        final Map<String, Object> payload = new LinkedHashMap<>(6);
        payload.put("event", "ANIMAL_INTERACTION");
        payload.put("uuid", player.getUuid().toString());
        payload.put("username", player.getUsername());
        payload.put("npcTypeId", npcTypeId);
        payload.put("quantity", 1L);
        payload.put("timestamp", System.currentTimeMillis());
        PipeStatsSender.sendStatAsync(SimpleJson.stringify(payload));
    }

    // ------------------------------------------------------------------ dropped-item and consume bookkeeping

    /** Notes an item stack dropped from a player's inventory. */
    public void noteInventoryDrop(final ItemStack stack) {
        this.droppedItems.noteInventoryDrop(stack);
    }

    /** Marks an item as exempt from {@code CONSUME} recording for this player. */
    public void noteConsumeExempt(final UUID uuid, final String itemId) {
        this.consumeExemptions.exempt(uuid, itemId);
    }

    /** Whether {@code itemId} is currently exempt from {@code CONSUME} recording for {@code uuid}. */
    public boolean isConsumeExempt(final UUID uuid, final String itemId) {
        return this.consumeExemptions.isExempt(uuid, itemId);
    }

    /** Tracks a newly spawned item entity. */
    public void noteItemSpawned(final Ref<EntityStore> ref, final ItemComponent component) {
        this.droppedItems.onItemSpawned(ref, component);
    }

    /** Stops tracking a removed item entity. */
    public void noteItemRemoved(final Ref<EntityStore> ref) {
        this.droppedItems.onItemRemoved(ref);
    }

    /** Whether an item-pickup on {@code ref} should be skipped because it was a player drop. */
    public boolean isPlayerDroppedItem(final Ref<EntityStore> ref) {
        return this.droppedItems.isDroppedEntity(ref);
    }

    // ------------------------------------------------------------------ helpers

    private PlayerTrackState getOrCreateState(final UUID uuid) {
        // The map is cleared only once it holds more than 1000 entries. Clearing drops every
        // player's unsent batch and baselines, and the next tick re-seeds them; the following
        // getOrCreateState re-reports each player's game mode.
        if (this.playerStates.size() > MAX_TRACKED_PLAYERS) {
            this.playerStates.clear();
        }
        // This computeIfAbsent is atomic on the ConcurrentHashMap, but the size check and the
        // clear above are not atomic together with it.
        return this.playerStates.computeIfAbsent(uuid, ignored -> new PlayerTrackState());
    }

    /**
     * Diffs the live health value against the last seen one and returns the delta when
     * positive, otherwise 0 (no regen event for losses or unchanged). The first call seeds the
     * baseline and reports nothing.
     */
    private static float extractHealthRegen(final PlayerTrackState state, final EntityStatMap health) {
        if (health == null) {
            return 0.0f;
        }
        try {
            final EntityStatValue value = health.get(DefaultEntityStatTypes.getHealth());
            if (value == null) {
                return 0.0f;
            }
            final float now = value.get();
            final float previous = state.lastHealth;
            state.lastHealth = now;
            // lastHealth starts at -1, so the first reading only seeds the baseline. A stored
            // value of 0 or less, for example after death, also suppresses the next increase.
            if (previous <= 0.0f || now <= previous) {
                // No baseline yet, or no increase this tick — not a regen event.
                return 0.0f;
            }
            final float delta = now - previous;
            // A large positive jump is treated as a respawn refill, not regen, and is dropped.
            return delta >= RESPAWN_HEALTH_JUMP ? 0.0f : delta;
        } catch (final Throwable ignored) {
            return 0.0f;
        }
    }

    public void inspectLivePermissions(final UUID uuid) {
        if (uuid == null) {
            return;
        }

        try {
            final PermissionsModule module = PermissionsModule.get();
            if (module == null) {
                return;
            }

            // A privileged group or the "*" permission disqualifies the UUID permanently; later
            // loss of that permission does not restore collection.
            if (EligibilityPolicy.hasPrivilegedGroup(module.getGroupsForUser(uuid)) ||
                module.hasPermission(uuid, EligibilityPolicy.ROOT_PERMISSION)) {
                this.disqualify(uuid);
            }
        } catch (final Exception e) {
            // Silently ignore permission-lookup failures.
        }
    }

    public String victimType(
        final Store<EntityStore> entityStore,
        final Ref<EntityStore> victimRef,
        final PlayerRef victimPlayer
    ) {
        // A non-null player always wins; the store is not consulted.
        if (victimPlayer != null) {
            return "player";
        }

        if (entityStore == null || victimRef == null) {
            return "unknown";
        }

        final ModelComponent modelComponent = entityStore.getComponent(
            victimRef, ModelComponent.getComponentType()
        );

        if (modelComponent != null) {
            final Model model = modelComponent.getModel();
            if (model != null && model.getModelAssetId() != null) {
                return model.getModelAssetId();
            }
        }

        return "unknown";
    }

    /**
     * Resolves the {@link Damage#getDamageCauseIndex()} integer to the {@code DamageCause} id
     * via {@code DamageCause.getAssetMap().getAsset(...)}. Returns the empty string
     * when the index is unset, when the cause is not registered, or when the lookup fails.
     */
    private static String extractDamageCause(final Damage damage) {
        if (damage == null) {
            return "";
        }
        try {
            final int causeIndex = damage.getDamageCauseIndex();
            // A negative index means no cause was set.
            if (causeIndex < 0) {
                return "";
            }
            final DamageCause cause = DamageCause.getAssetMap().getAsset(causeIndex);
            if (cause == null || cause.getId() == null) {
                return "";
            }
            return cause.getId();
        } catch (final Throwable ignored) {
            return "";
        }
    }

}
