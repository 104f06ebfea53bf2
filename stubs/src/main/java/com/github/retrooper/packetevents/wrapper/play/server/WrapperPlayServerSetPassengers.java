// Stand-in for PacketEvents: a small working replacement written for IxlezaCosmetic, not the real library.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

import java.util.Arrays;

public class WrapperPlayServerSetPassengers extends PacketWrapper<WrapperPlayServerSetPassengers> {
    private int entityId;
    private int[] passengers;

    public WrapperPlayServerSetPassengers(int entityId, int[] passengers) {
        super(PacketType.Play.Server.SET_PASSENGERS);
        this.entityId = entityId;
        this.passengers = passengers.clone();
    }

    /**
     * Copies the fields of the wrapper that source(event) returns, where PacketEvents decodes them
     * from the packet's bytes.
     */
    public WrapperPlayServerSetPassengers(PacketSendEvent event) {
        super(event);
        WrapperPlayServerSetPassengers source = source(event);
        this.entityId = source.entityId;
        this.passengers = source.passengers.clone();
    }

    public int getEntityId() {
        return entityId;
    }

    public int[] getPassengers() {
        return passengers;
    }

    public void setPassengers(int[] passengers) {
        this.passengers = passengers.clone();
    }

    @Override
    public WrapperPlayServerSetPassengers copy() {
        return new WrapperPlayServerSetPassengers(entityId, passengers);
    }

    @Override
    public String toString() {
        return "SetPassengers(entity " + entityId + ": " + Arrays.toString(passengers) + ")";
    }
}
