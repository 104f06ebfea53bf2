/*
 * Puts both packets for one entity into a single immutable list so they can be sent together.
 */
package gg.ixleza.cosmetic.accessory;

import com.github.retrooper.packetevents.util.Vector3d;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerEntityHeadLook;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerEntityTeleport;

import java.util.List;

/** Builds the teleport and head-look packets that position and orient a back cosmetic. */
final class BackOrientationPacketFactory {

    private BackOrientationPacketFactory() {
    }

    /**
     * The teleport uses pitch 0 and off-ground, and the head look repeats the same yaw so head and
     * body face the same way.
     */
    static List<PacketWrapper<?>> create(int entityId, Vector3d position, float yaw) {
        return List.of(
                new WrapperPlayServerEntityTeleport(entityId, position, yaw, 0.0F, false),
                new WrapperPlayServerEntityHeadLook(entityId, yaw));
    }
}
