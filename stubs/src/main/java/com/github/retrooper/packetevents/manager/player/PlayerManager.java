// Stand-in for PacketEvents: a small working replacement written for IxlezaCosmetic, not the real library.
package com.github.retrooper.packetevents.manager.player;

import com.github.retrooper.packetevents.protocol.player.User;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

public interface PlayerManager {
    User getUser(Object player);

    void sendPacket(Object player, PacketWrapper<?> wrapper);
}
