// Stand-in for PacketEvents: a small working replacement written for IxlezaCosmetic, not the real library.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.protocol.entity.EntityPositionData;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

/**
 * Unlike PacketEvents, it has no getters, setters or send-event constructor.
 */
public class WrapperPlayServerEntityPositionSync extends PacketWrapper<WrapperPlayServerEntityPositionSync> {
    private final int id;
    private final EntityPositionData values;
    private final boolean onGround;

    public WrapperPlayServerEntityPositionSync(int id, EntityPositionData values, boolean onGround) {
        super(PacketType.Play.Server.ENTITY_POSITION_SYNC);
        this.id = id;
        this.values = values;
        this.onGround = onGround;
    }

    @Override
    public WrapperPlayServerEntityPositionSync copy() {
        return new WrapperPlayServerEntityPositionSync(id, values, onGround);
    }

    @Override
    public String toString() {
        return "EntityPositionSync(entity " + id + " to " + values.getPosition() + ")";
    }
}
