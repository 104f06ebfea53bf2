// Stand-in for PacketEvents: a small working replacement written for IxlezaCosmetic, not the real library.
package com.github.retrooper.packetevents.protocol.entity.data;

public class EntityData<T> {
    private final int index;
    private final T value;

    /**
     * This stub keeps no type; PacketEvents stores it.
     */
    public EntityData(int index, EntityDataType<T> type, T value) {
        this.index = index;
        this.value = value;
    }

    @Override
    public String toString() {
        return index + "=" + value;
    }
}
