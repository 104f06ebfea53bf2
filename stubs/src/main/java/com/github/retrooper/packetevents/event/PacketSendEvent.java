// Stand-in for PacketEvents: a small working replacement written for IxlezaCosmetic, not the real library.
package com.github.retrooper.packetevents.event;

import com.github.retrooper.packetevents.protocol.packettype.PacketTypeCommon;
import com.github.retrooper.packetevents.protocol.player.User;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

/** One outgoing packet on its way to one user; a listener may rewrite it and mark it for re-encoding. */
public class PacketSendEvent {
    private final User user;
    private final PacketWrapper<?> packet;
    private PacketWrapper<?> lastUsedWrapper;
    private boolean reEncode;

    public PacketSendEvent(User user, PacketWrapper<?> packet) {
        this.user = user;
        this.packet = packet;
    }

    public User getUser() {
        return user;
    }

    public PacketTypeCommon getPacketType() {
        return packet.getPacketType();
    }

    /** The packet as it stood when the event was raised. */
    public PacketWrapper<?> getPacket() {
        return packet;
    }

    public PacketWrapper<?> getLastUsedWrapper() {
        return lastUsedWrapper;
    }

    public void setLastUsedWrapper(PacketWrapper<?> wrapper) {
        this.lastUsedWrapper = wrapper;
    }

    public void markForReEncode(boolean reEncode) {
        this.reEncode = reEncode;
    }

    public boolean needsReEncode() {
        return reEncode;
    }
}
