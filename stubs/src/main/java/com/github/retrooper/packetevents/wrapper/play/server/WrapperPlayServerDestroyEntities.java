// Stand-in for PacketEvents: a small working replacement written for IxlezaCosmetic, not the real library.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

import java.util.Arrays;

/**
 * Unlike PacketEvents, it has no getters, setters or send-event constructor.
 */
public class WrapperPlayServerDestroyEntities extends PacketWrapper<WrapperPlayServerDestroyEntities> {
    private final int[] entityIds;

    public WrapperPlayServerDestroyEntities(int... entityIds) {
        super(PacketType.Play.Server.DESTROY_ENTITIES);
        this.entityIds = entityIds.clone();
    }

    @Override
    public WrapperPlayServerDestroyEntities copy() {
        return new WrapperPlayServerDestroyEntities(entityIds);
    }

    @Override
    public String toString() {
        return "DestroyEntities" + Arrays.toString(entityIds);
    }
}
