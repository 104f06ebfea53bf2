// Stand-in for PacketEvents: a small working replacement written for IxlezaCosmetic, not the real library.
package com.github.retrooper.packetevents;

import com.github.retrooper.packetevents.event.EventManager;
import com.github.retrooper.packetevents.manager.player.PlayerManager;

public abstract class PacketEventsAPI {
    private final EventManager eventManager = new EventManager();

    public EventManager getEventManager() {
        return eventManager;
    }

    public abstract PlayerManager getPlayerManager();
}
