// Stand-in for PacketEvents: a small working replacement written for IxlezaCosmetic, not the real library.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

/**
 * Unlike PacketEvents, it has no getters, setters or send-event constructor; its fields are fixed
 * at construction.
 */
public class WrapperPlayServerEntityRelativeMoveAndRotation
        extends PacketWrapper<WrapperPlayServerEntityRelativeMoveAndRotation> {
    private final int entityId;
    private final double deltaX;
    private final double deltaY;
    private final double deltaZ;
    private final float yaw;
    private final float pitch;
    private final boolean onGround;

    public WrapperPlayServerEntityRelativeMoveAndRotation(int entityId, double deltaX, double deltaY, double deltaZ,
                                                          float yaw, float pitch, boolean onGround) {
        super(PacketType.Play.Server.ENTITY_RELATIVE_MOVE_AND_ROTATION);
        this.entityId = entityId;
        this.deltaX = deltaX;
        this.deltaY = deltaY;
        this.deltaZ = deltaZ;
        this.yaw = yaw;
        this.pitch = pitch;
        this.onGround = onGround;
    }

    @Override
    public WrapperPlayServerEntityRelativeMoveAndRotation copy() {
        return new WrapperPlayServerEntityRelativeMoveAndRotation(entityId, deltaX, deltaY, deltaZ, yaw, pitch, onGround);
    }

    @Override
    public String toString() {
        return String.format(java.util.Locale.ROOT, "EntityRelativeMoveAndRotation(entity %d by %.2f, %.2f, %.2f)",
                entityId, deltaX, deltaY, deltaZ);
    }
}
