// Stand-in for PacketEvents: a small working replacement written for IxlezaCosmetic, not the real library.
package com.github.retrooper.packetevents.protocol.player;

import java.util.UUID;

public class User {
    private final UUID uuid;
    private volatile int entityId;

    public User(UUID uuid, int entityId) {
        this.uuid = uuid;
        this.entityId = entityId;
    }

    public UUID getUUID() {
        return uuid;
    }

    public int getEntityId() {
        return entityId;
    }

    public void setEntityId(int entityId) {
        this.entityId = entityId;
    }
}
