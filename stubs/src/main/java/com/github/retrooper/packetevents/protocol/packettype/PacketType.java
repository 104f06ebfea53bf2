// Stand-in for PacketEvents: a small working replacement written for IxlezaCosmetic, not the real library.
package com.github.retrooper.packetevents.protocol.packettype;

public final class PacketType {
    private PacketType() {
    }

    public static final class Play {
        private Play() {
        }

        public enum Server implements PacketTypeCommon {
            ATTACH_ENTITY, DESTROY_ENTITIES, ENTITY_EQUIPMENT, ENTITY_HEAD_LOOK, ENTITY_METADATA,
            ENTITY_POSITION_SYNC, ENTITY_RELATIVE_MOVE_AND_ROTATION, ENTITY_TELEPORT, SET_PASSENGERS, SET_SLOT,
            SPAWN_ENTITY, WINDOW_ITEMS
        }
    }
}
