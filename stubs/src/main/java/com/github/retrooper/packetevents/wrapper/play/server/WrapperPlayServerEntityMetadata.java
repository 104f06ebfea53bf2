// Stand-in for PacketEvents: a small working replacement written for IxlezaCosmetic, not the real library.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.protocol.entity.data.EntityData;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

import java.util.List;

/**
 * Unlike PacketEvents, it has no getters, setters or send-event constructor.
 */
public class WrapperPlayServerEntityMetadata extends PacketWrapper<WrapperPlayServerEntityMetadata> {
    private final int entityId;
    private final List<EntityData<?>> data;

    public WrapperPlayServerEntityMetadata(int entityId, List<EntityData<?>> data) {
        super(PacketType.Play.Server.ENTITY_METADATA);
        this.entityId = entityId;
        this.data = List.copyOf(data);
    }

    @Override
    public WrapperPlayServerEntityMetadata copy() {
        return new WrapperPlayServerEntityMetadata(entityId, data);
    }

    @Override
    public String toString() {
        return "EntityMetadata(entity " + entityId + ": " + data + ")";
    }
}
