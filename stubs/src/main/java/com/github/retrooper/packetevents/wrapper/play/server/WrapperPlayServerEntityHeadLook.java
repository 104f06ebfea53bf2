// Stand-in for PacketEvents: a small working replacement written for IxlezaCosmetic, not the real library.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

/**
 * Unlike PacketEvents, it has no getters, setters or send-event constructor.
 */
public class WrapperPlayServerEntityHeadLook extends PacketWrapper<WrapperPlayServerEntityHeadLook> {
    private final int entityId;
    private final float headYaw;

    public WrapperPlayServerEntityHeadLook(int entityId, float headYaw) {
        super(PacketType.Play.Server.ENTITY_HEAD_LOOK);
        this.entityId = entityId;
        this.headYaw = headYaw;
    }

    @Override
    public WrapperPlayServerEntityHeadLook copy() {
        return new WrapperPlayServerEntityHeadLook(entityId, headYaw);
    }

    @Override
    public String toString() {
        return "EntityHeadLook(entity " + entityId + ", yaw " + headYaw + ")";
    }
}
