/*
 * Turns one tracker movement into one packet. A RELATIVE movement becomes a relative
 * move-and-rotation packet carrying the tracker's deltas. An ABSOLUTE movement becomes a position
 * sync with zero velocity. Both packets are sent with the on-ground flag false. Any other type
 * means nothing was sent and is rejected, so callers must check sent() first, as the renderer's
 * move does.
 */
package gg.ixleza.cosmetic.accessory;

import com.github.retrooper.packetevents.protocol.entity.EntityPositionData;
import com.github.retrooper.packetevents.util.Vector3d;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerEntityPositionSync;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerEntityRelativeMoveAndRotation;

final class VirtualMovementPacketFactory {

    private VirtualMovementPacketFactory() {
    }

    static PacketWrapper<?> create(int entityId, VirtualPositionTracker.Movement movement) {
        if (movement.type() == VirtualPositionTracker.MovementType.RELATIVE) {
            return new WrapperPlayServerEntityRelativeMoveAndRotation(
                    entityId,
                    movement.x(),
                    movement.y(),
                    movement.z(),
                    movement.yaw(),
                    movement.pitch(),
                    false);
        }
        // Reached only for types other than RELATIVE; anything but ABSOLUTE is a movement with
        // nothing to send.
        if (movement.type() != VirtualPositionTracker.MovementType.ABSOLUTE) {
            throw new IllegalArgumentException("Cannot create a packet for an unsent movement");
        }
        return new WrapperPlayServerEntityPositionSync(
                entityId,
                new EntityPositionData(
                        new Vector3d(movement.x(), movement.y(), movement.z()),
                        Vector3d.zero(),
                        movement.yaw(),
                        movement.pitch()),
                false);
    }
}
