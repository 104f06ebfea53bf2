// Stand-in for PacketEvents: a small working replacement written for IxlezaCosmetic, not the real library.
package com.github.retrooper.packetevents.event;

public abstract class PacketListenerCommon {
    private final PacketListenerPriority priority;

    protected PacketListenerCommon(PacketListenerPriority priority) {
        this.priority = priority;
    }

    protected PacketListenerCommon() {
        this(PacketListenerPriority.NORMAL);
    }

    public PacketListenerPriority getPriority() {
        return priority;
    }

    public void onPacketSend(PacketSendEvent event) {
    }
}
