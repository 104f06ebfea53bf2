package gg.ixleza.cosmetic.accessory;

/** Decides when a back cosmetic has rotated enough to need another packet pair. */
final class BackOrientationTracker {

    private static final double ROTATION_EPSILON = 0.5D;

    private float lastYaw = Float.NaN;

    /**
     * Yaw difference is wrapped to [-180, 180], so 359 to 1 counts as 2 degrees. The first call
     * always syncs; force sends without resetting the baseline.
     */
    boolean shouldSynchronize(float yaw, boolean force) {
        boolean changed = Float.isNaN(lastYaw)
                || Math.abs(Math.IEEEremainder(yaw - lastYaw, 360.0D)) > ROTATION_EPSILON;
        if (changed) {
            lastYaw = yaw;
        }
        return force || changed;
    }
}
