// Stand-in for PacketEvents: a small working replacement written for IxlezaCosmetic, not the real library.
package com.github.retrooper.packetevents.wrapper;

import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;

/**
 * A packet's fields. A wrapper made from a send event starts as a copy of that event's packet and
 * becomes the packet sent on when the event is marked for re-encoding.
 */
public abstract class PacketWrapper<T extends PacketWrapper<T>> {
    private final PacketType.Play.Server packetType;

    protected PacketWrapper(PacketType.Play.Server packetType) {
        this.packetType = packetType;
    }

    @SuppressWarnings("unchecked")
    protected PacketWrapper(PacketSendEvent event) {
        this(((PacketWrapper<?>) event.getPacket()).packetType);
        event.setLastUsedWrapper(this);
    }

    public PacketType.Play.Server getPacketType() {
        return packetType;
    }

    @SuppressWarnings("unchecked")
    protected static <W> W source(PacketSendEvent event) {
        return (W) event.getPacket();
    }

    /** A copy that shares nothing the sender may still change. */
    public abstract T copy();
}
