// Stand-in for PacketEvents: a small working replacement written for IxlezaCosmetic, not the real library.
package com.github.retrooper.packetevents.protocol.entity.type;

public final class EntityTypes {
    public static final EntityType ARMOR_STAND = () -> "armor_stand";
    public static final EntityType PUFFERFISH = () -> "pufferfish";

    private EntityTypes() {
    }
}
