// Stand-in for PacketEvents: a small working replacement written for IxlezaCosmetic, not the real library.
package com.github.retrooper.packetevents.protocol.entity;

import com.github.retrooper.packetevents.util.Vector3d;

public class EntityPositionData {
    private final Vector3d position;

    /**
     * Delta movement, yaw and pitch are dropped in this stub; PacketEvents keeps them.
     */
    public EntityPositionData(Vector3d position, Vector3d deltaMovement, float yaw, float pitch) {
        this.position = position;
    }

    public Vector3d getPosition() {
        return position;
    }
}
