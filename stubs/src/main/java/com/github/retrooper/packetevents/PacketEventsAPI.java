// Stand-in for PacketEvents: a small working replacement written for IxlezaCosmetic, not the real library.
package com.github.retrooper.packetevents;

import com.github.retrooper.packetevents.event.EventManager;
import com.github.retrooper.packetevents.manager.player.PlayerManager;

public class PacketEventsAPI {
    private final EventManager eventManager = new EventManager();
    private final PlayerManager playerManager = new PlayerManager(eventManager);

    public EventManager getEventManager() {
        return eventManager;
    }

    public PlayerManager getPlayerManager() {
        return playerManager;
    }
}
