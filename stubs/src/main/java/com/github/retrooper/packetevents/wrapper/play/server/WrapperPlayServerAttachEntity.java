// Stand-in for PacketEvents: a small working replacement written for IxlezaCosmetic, not the real library.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

/**
 * Unlike PacketEvents, it has no getters, setters or send-event constructor; its fields are fixed
 * at construction.
 */
public class WrapperPlayServerAttachEntity extends PacketWrapper<WrapperPlayServerAttachEntity> {
    private final int attachedId;
    private final int holdingId;
    private final boolean leash;

    public WrapperPlayServerAttachEntity(int attachedId, int holdingId, boolean leash) {
        super(PacketType.Play.Server.ATTACH_ENTITY);
        this.attachedId = attachedId;
        this.holdingId = holdingId;
        this.leash = leash;
    }

    @Override
    public WrapperPlayServerAttachEntity copy() {
        return new WrapperPlayServerAttachEntity(attachedId, holdingId, leash);
    }

    @Override
    public String toString() {
        return "AttachEntity(entity " + attachedId + (leash ? " leashed to " : " riding ") + holdingId + ")";
    }
}
