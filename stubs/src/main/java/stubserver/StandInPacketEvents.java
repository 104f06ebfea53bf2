// Stand-in for the Paper server (the host that loads the plug-in): a small working replacement written for IxlezaCosmetic, not the real library.
package stubserver;

import com.github.retrooper.packetevents.PacketEventsAPI;

/** The packet library as the host runs it: listeners, and a log of what each player received. */
final class StandInPacketEvents extends PacketEventsAPI {
    private final StandInPlayerManager players = new StandInPlayerManager(getEventManager());

    @Override
    public StandInPlayerManager getPlayerManager() {
        return players;
    }
}
