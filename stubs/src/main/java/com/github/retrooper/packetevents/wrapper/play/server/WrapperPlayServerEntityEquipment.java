// Stand-in for PacketEvents: a small working replacement written for IxlezaCosmetic, not the real library.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.player.Equipment;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

import java.util.List;

public class WrapperPlayServerEntityEquipment extends PacketWrapper<WrapperPlayServerEntityEquipment> {
    private int entityId;
    private List<Equipment> equipment;

    public WrapperPlayServerEntityEquipment(int entityId, List<Equipment> equipment) {
        super(PacketType.Play.Server.ENTITY_EQUIPMENT);
        this.entityId = entityId;
        this.equipment = List.copyOf(equipment);
    }

    /**
     * Copies the fields from the event's packet object instead of reading the packet's bytes as
     * PacketEvents does; the equipment list is shared, not copied.
     */
    public WrapperPlayServerEntityEquipment(PacketSendEvent event) {
        super(event);
        WrapperPlayServerEntityEquipment source = source(event);
        this.entityId = source.entityId;
        this.equipment = source.equipment;
    }

    public int getEntityId() {
        return entityId;
    }

    public List<Equipment> getEquipment() {
        return equipment;
    }

    public void setEquipment(List<Equipment> equipment) {
        this.equipment = List.copyOf(equipment);
    }

    @Override
    public WrapperPlayServerEntityEquipment copy() {
        return new WrapperPlayServerEntityEquipment(entityId,
                equipment.stream().map(entry -> new Equipment(entry.getSlot(), entry.getItem().copy())).toList());
    }

    @Override
    public String toString() {
        return "EntityEquipment(entity " + entityId + ": " + equipment + ")";
    }
}
