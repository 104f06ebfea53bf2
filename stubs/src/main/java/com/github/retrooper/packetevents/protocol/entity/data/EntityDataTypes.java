// Stand-in for PacketEvents: a small working replacement written for IxlezaCosmetic, not the real library.
package com.github.retrooper.packetevents.protocol.entity.data;

public final class EntityDataTypes {
    public static final EntityDataType<Byte> BYTE = new EntityDataType<>();
    public static final EntityDataType<Boolean> BOOLEAN = new EntityDataType<>();

    private EntityDataTypes() {
    }
}
