// Stand-in for PacketEvents: a small working replacement written for IxlezaCosmetic, not the real library.
package com.github.retrooper.packetevents.protocol.packettype;

public interface PacketTypeCommon {
}
