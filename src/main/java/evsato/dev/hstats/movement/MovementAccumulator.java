/*
 * Turns two successive position samples and a set of movement-state flags into a Sample holding a
 * distance and a movement Kind. Callers pass the previous position, either as nullable boxed
 * values or with a hasLast flag, plus the current one. A missing, non-finite, near-zero or
 * over-threshold move gives an uncounted zero sample. Flying or gliding, then fluid, then climbing
 * are checked in that order and report the full 3D distance; any other move reports only its
 * horizontal distance as sprinting or walking. The class keeps no state between calls.
 */
package evsato.dev.hstats.movement;

/** Classifies movement between two tick-sampled positions: distance and movement kind. */
public final class MovementAccumulator {

    /** Distance (3D) beyond which a sample pair is treated as a teleport. */
    public static final double TELEPORT_THRESHOLD = 8.0d;
    /**
     * The squared form lets classify compare against distSq without a square root. For example, 8
     * squared is 64, so a move of (6, 0, 6) has distSq 72 and is dropped.
     */
    public static final double TELEPORT_THRESHOLD_SQ = TELEPORT_THRESHOLD * TELEPORT_THRESHOLD;

    /**
     * This equals a straight-line distance of 1e-4. Moves at or below it come back as not counted.
     */
    private static final double MIN_DISTANCE_SQ = 1.0e-8d;

    private MovementAccumulator() {
    }

    /**
     * The category that a counted distance is added under. WALKING is also the placeholder kind in
     * every uncounted sample.
     */
    public enum Kind {
        WALKING,
        SPRINTING,
        SWIMMING,
        CLIMBING,
        FLYING
    }

    /** Result of {@link #classify}: distance to add under {@link #kind()}; {@code counted} false when nothing should be added. */
    public record Sample(double distance, Kind kind, boolean counted) {}

    /**
     * A null coordinate means there is no previous sample. Nulls are replaced by 0.0 before
     * delegating, so they are never unboxed.
     */
    public static Sample classify(Double lastX, Double lastY, Double lastZ,
                                  double nowX, double nowY, double nowZ,
                                  boolean isFlying, boolean isGliding, boolean isSwimming,
                                  boolean isInFluid, boolean isClimbing, boolean isMantling,
                                  boolean isSprinting, boolean isRunning, boolean isJumping,
                                  boolean isFalling, boolean isFallingFar, boolean isOnGround) {
        // All three coordinates must be present; a single null counts the same as no previous
        // position at all.
        boolean hasLast = lastX != null && lastY != null && lastZ != null;
        return classify(hasLast,
                hasLast ? lastX : 0.0d,
                hasLast ? lastY : 0.0d,
                hasLast ? lastZ : 0.0d,
                nowX, nowY, nowZ,
                isFlying, isGliding, isSwimming,
                isInFluid, isClimbing, isMantling,
                isSprinting, isRunning, isJumping,
                isFalling, isFallingFar, isOnGround);
    }

    public static Sample classify(boolean hasLast, double lastX, double lastY, double lastZ,
                                  double nowX, double nowY, double nowZ,
                                  boolean isFlying, boolean isGliding, boolean isSwimming,
                                  boolean isInFluid, boolean isClimbing, boolean isMantling,
                                  boolean isSprinting, boolean isRunning, boolean isJumping,
                                  boolean isFalling, boolean isFallingFar, boolean isOnGround) {
        if (!hasLast) {
            return new Sample(0.0d, Kind.WALKING, false);
        }
        // A NaN coordinate makes distSq NaN, and NaN fails both the minimum and teleport
        // comparisons below, so it would otherwise be counted. Such pairs are rejected here first.
        if (!Double.isFinite(nowX) || !Double.isFinite(nowY) || !Double.isFinite(nowZ)
                || !Double.isFinite(lastX) || !Double.isFinite(lastY) || !Double.isFinite(lastZ)) {
            return new Sample(0.0d, Kind.WALKING, false);
        }

        double dx = nowX - lastX;
        double dy = nowY - lastY;
        double dz = nowZ - lastZ;
        double distSq = dx * dx + dy * dy + dz * dz;
        if (distSq <= MIN_DISTANCE_SQ) {
            return new Sample(0.0d, Kind.WALKING, false);
        }
        if (distSq > TELEPORT_THRESHOLD_SQ) {
            return new Sample(0.0d, Kind.WALKING, false);
        }

        // The flags are checked in priority order, so a player both gliding and in fluid counts as
        // FLYING. These three kinds keep the vertical component in the distance.
        if (isFlying || isGliding) {
            return new Sample(Math.sqrt(distSq), Kind.FLYING, true);
        }
        if (isSwimming || isInFluid) {
            return new Sample(Math.sqrt(distSq), Kind.SWIMMING, true);
        }
        if (isClimbing || isMantling) {
            return new Sample(Math.sqrt(distSq), Kind.CLIMBING, true);
        }

        // Ground movement counts only the horizontal part. With dx=3, dy=1, dz=4 the result is 5.
        // A purely vertical move with dx=dz=0 is not counted.
        double horizDistSq = dx * dx + dz * dz;
        if (horizDistSq <= MIN_DISTANCE_SQ) {
            return new Sample(0.0d, Kind.WALKING, false);
        }
        double horizDistance = Math.sqrt(horizDistSq);
        if (isSprinting) {
            return new Sample(horizDistance, Kind.SPRINTING, true);
        }
        return new Sample(horizDistance, Kind.WALKING, true);
    }
}
