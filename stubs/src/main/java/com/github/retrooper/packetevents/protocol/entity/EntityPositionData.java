// Stand-in for PacketEvents: a small working replacement written for IxlezaCosmetic, not the real library.
package com.github.retrooper.packetevents.protocol.entity;

import com.github.retrooper.packetevents.util.Vector3d;

public class EntityPositionData {
    private final Vector3d position;
    private final Vector3d deltaMovement;
    private final float yaw;
    private final float pitch;

    public EntityPositionData(Vector3d position, Vector3d deltaMovement, float yaw, float pitch) {
        this.position = position;
        this.deltaMovement = deltaMovement;
        this.yaw = yaw;
        this.pitch = pitch;
    }

    public Vector3d getPosition() {
        return position;
    }

    public Vector3d getDeltaMovement() {
        return deltaMovement;
    }

    public float getYaw() {
        return yaw;
    }

    public float getPitch() {
        return pitch;
    }
}
