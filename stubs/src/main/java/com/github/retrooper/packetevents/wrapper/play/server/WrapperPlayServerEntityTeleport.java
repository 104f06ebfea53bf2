// Stand-in for PacketEvents: a small working replacement written for IxlezaCosmetic, not the real library.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.util.Vector3d;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

/**
 * Only stores the values it is built with; unlike PacketEvents, it has no getters, setters or wire
 * encoding.
 */
public class WrapperPlayServerEntityTeleport extends PacketWrapper<WrapperPlayServerEntityTeleport> {
    private final int entityId;
    private final Vector3d position;
    private final float yaw;
    private final float pitch;
    private final boolean onGround;

    public WrapperPlayServerEntityTeleport(int entityId, Vector3d position, float yaw, float pitch, boolean onGround) {
        super(PacketType.Play.Server.ENTITY_TELEPORT);
        this.entityId = entityId;
        this.position = position;
        this.yaw = yaw;
        this.pitch = pitch;
        this.onGround = onGround;
    }

    @Override
    public WrapperPlayServerEntityTeleport copy() {
        return new WrapperPlayServerEntityTeleport(entityId, position, yaw, pitch, onGround);
    }

    @Override
    public String toString() {
        return "EntityTeleport(entity " + entityId + " to " + position + ", yaw " + yaw + ")";
    }
}
