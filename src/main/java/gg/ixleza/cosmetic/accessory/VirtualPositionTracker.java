/*
 * Turns each new target pose into no update, a relative step or an absolute placement, and
 * remembers the pose it last reported. The first call to advance, and any call whose delta
 * RelativeMovement cannot encode, stores the exact target and resets the relative counter.
 * Otherwise the quantized deltas are added to the remembered position. Callers act on the type of
 * the returned Movement.
 */
package gg.ixleza.cosmetic.accessory;

final class VirtualPositionTracker {
    /**
     * Measured in degrees. Yaw is compared by the shortest wrapped angle, pitch by plain
     * difference with no wrapping.
     */
    private static final float ROTATION_EPSILON = 0.5F;
    /**
     * Squared so the check needs no square root; it equals a distance of 0.001.
     */
    private static final double POSITION_EPSILON_SQUARED = 1.0E-6D;

    private boolean positioned;
    private double x;
    private double y;
    private double z;
    private float yaw;
    private float pitch;
    /**
     * Counts relative steps since the last absolute placement and is passed to
     * RelativeMovement.canEncode; rememberAbsolute resets it to zero.
     */
    private int relativeUpdatesSinceAbsoluteSync;

    Movement advance(
        double targetX,
        double targetY,
        double targetZ,
        float targetYaw,
        float targetPitch
    ) {
        if (!positioned) {
            rememberAbsolute(targetX, targetY, targetZ, targetYaw, targetPitch);
            return Movement.absolute(targetX, targetY, targetZ, targetYaw, targetPitch);
        }

        double dx = targetX - x;
        double dy = targetY - y;
        double dz = targetZ - z;
        boolean moved = dx * dx + dy * dy + dz * dz > POSITION_EPSILON_SQUARED;
        boolean rotated = angularDistance(targetYaw, yaw) > ROTATION_EPSILON
            || Math.abs(targetPitch - pitch) > ROTATION_EPSILON;
        if (!moved && !rotated) {
            return Movement.none();
        }

        if (RelativeMovement.canEncode(true, relativeUpdatesSinceAbsoluteSync, dx, dy, dz)) {
            double encodedDx = RelativeMovement.quantize(dx);
            double encodedDy = RelativeMovement.quantize(dy);
            double encodedDz = RelativeMovement.quantize(dz);
            // The movement is too small to survive quantizing, so state is left as it was. dx then
            // keeps growing across calls until a quantized step is nonzero.
            if (encodedDx == 0.0D && encodedDy == 0.0D && encodedDz == 0.0D && !rotated) {
                return Movement.none();
            }

            // Adds the quantized deltas, not the raw ones, so any rounding error from this step
            // shows up in the next dx and is sent then.
            x += encodedDx;
            y += encodedDy;
            z += encodedDz;
            // Rotation is stored as given, without quantizing.
            yaw = targetYaw;
            pitch = targetPitch;
            relativeUpdatesSinceAbsoluteSync++;
            return Movement.relative(encodedDx, encodedDy, encodedDz, targetYaw, targetPitch);
        }

        rememberAbsolute(targetX, targetY, targetZ, targetYaw, targetPitch);
        return Movement.absolute(targetX, targetY, targetZ, targetYaw, targetPitch);
    }

    /**
     * After relative steps this is the sum of the quantized deltas, which can differ slightly from
     * the last target.
     */
    double x() {
        return x;
    }

    double y() {
        return y;
    }

    double z() {
        return z;
    }

    private void rememberAbsolute(double x, double y, double z, float yaw, float pitch) {
        positioned = true;
        this.x = x;
        this.y = y;
        this.z = z;
        this.yaw = yaw;
        this.pitch = pitch;
        relativeUpdatesSinceAbsoluteSync = 0;
    }

    /**
     * Shortest angle between two yaws. For 350 and 10: |340| % 360 = 340, which is over 180, so
     * the result is 20.
     */
    private float angularDistance(float first, float second) {
        float delta = Math.abs(first - second) % 360.0F;
        return delta > 180.0F ? 360.0F - delta : delta;
    }

    enum MovementType {
        NONE,
        RELATIVE,
        ABSOLUTE
    }

    /**
     * For RELATIVE, x, y and z hold deltas; for ABSOLUTE they hold the position; NONE carries
     * zeros.
     */
    record Movement(
        MovementType type,
        double x,
        double y,
        double z,
        float yaw,
        float pitch
    ) {
        private static Movement none() {
            return new Movement(MovementType.NONE, 0.0D, 0.0D, 0.0D, 0.0F, 0.0F);
        }

        private static Movement relative(double x, double y, double z, float yaw, float pitch) {
            return new Movement(MovementType.RELATIVE, x, y, z, yaw, pitch);
        }

        private static Movement absolute(double x, double y, double z, float yaw, float pitch) {
            return new Movement(MovementType.ABSOLUTE, x, y, z, yaw, pitch);
        }

        boolean sent() {
            return type != MovementType.NONE;
        }
    }
}
