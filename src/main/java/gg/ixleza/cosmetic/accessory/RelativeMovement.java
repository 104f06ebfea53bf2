package gg.ixleza.cosmetic.accessory;

/** Chooses relative entity movement only when Minecraft's compact 1/4096-block delta can represent it. */
final class RelativeMovement {

    /**
     * Relative positions use signed 16-bit deltas in 1/4096 blocks (±32768/4096).
     */
    private static final double MINIMUM_DELTA = -8.0D;
    private static final double MAXIMUM_DELTA = 8.0D;
    /**
     * Forces an absolute sync after 100 relative updates so rounding drift cannot build up.
     */
    private static final int MAXIMUM_UPDATES_BEFORE_RESYNC = 100;

    private RelativeMovement() {
    }

    static boolean canEncode(
            boolean positioned,
            int updatesSinceAbsoluteSync,
            double deltaX,
            double deltaY,
            double deltaZ) {
        return positioned
                && updatesSinceAbsoluteSync < MAXIMUM_UPDATES_BEFORE_RESYNC
                && encodable(deltaX)
                && encodable(deltaY)
                && encodable(deltaZ);
    }

    /**
     * Truncates toward zero to the 1/4096 grid: 0.0003 becomes 0.000244140625 (1/4096).
     */
    static double quantize(double delta) {
        // Deltas are sent as signed 16-bit fixed-point values.
        return (short) (delta * 4096.0D) / 4096.0D;
    }

    private static boolean encodable(double delta) {
        // Upper bound is exclusive because +8 times 4096 would overflow a short; NaN and infinity
        // are rejected.
        return Double.isFinite(delta) && delta >= MINIMUM_DELTA && delta < MAXIMUM_DELTA;
    }
}
