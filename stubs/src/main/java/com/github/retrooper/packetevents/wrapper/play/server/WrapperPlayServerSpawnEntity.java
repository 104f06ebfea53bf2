// Stand-in for PacketEvents: a small working replacement written for IxlezaCosmetic, not the real library.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.protocol.entity.type.EntityType;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.world.Location;
import com.github.retrooper.packetevents.util.Vector3d;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

import java.util.UUID;

/**
 * Only stores what it is built with; unlike PacketEvents, it has no getters and cannot be read
 * from a sent packet's bytes.
 */
public class WrapperPlayServerSpawnEntity extends PacketWrapper<WrapperPlayServerSpawnEntity> {
    private final int entityId;
    private final UUID uuid;
    private final EntityType entityType;
    private final Location location;
    private final float headYaw;
    private final int data;
    private final Vector3d velocity;

    public WrapperPlayServerSpawnEntity(int entityId, UUID uuid, EntityType entityType, Location location,
                                        float headYaw, int data, Vector3d velocity) {
        super(PacketType.Play.Server.SPAWN_ENTITY);
        this.entityId = entityId;
        this.uuid = uuid;
        this.entityType = entityType;
        this.location = location;
        this.headYaw = headYaw;
        this.data = data;
        this.velocity = velocity;
    }

    @Override
    public WrapperPlayServerSpawnEntity copy() {
        return new WrapperPlayServerSpawnEntity(entityId, uuid, entityType, location, headYaw, data, velocity);
    }

    @Override
    public String toString() {
        return "SpawnEntity(entity " + entityId + ", " + entityType.getName() + " at " + location + ")";
    }
}
