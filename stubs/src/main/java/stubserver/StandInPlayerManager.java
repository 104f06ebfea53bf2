// Stand-in for the Paper server (the host that loads the plug-in): a small working replacement written for IxlezaCosmetic, not the real library.
package stubserver;

import com.github.retrooper.packetevents.event.EventManager;
import com.github.retrooper.packetevents.event.PacketListenerCommon;
import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.manager.player.PlayerManager;
import com.github.retrooper.packetevents.protocol.player.User;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;

/**
 * The packet pipeline: each packet passes the listeners in priority order, then lands in the
 * receiving player's log of received packets, which stands in for the client.
 */
final class StandInPlayerManager implements PlayerManager {
    private final EventManager events;
    private final Map<UUID, User> users = new ConcurrentHashMap<>();
    private final Map<UUID, List<PacketWrapper<?>>> received = new ConcurrentHashMap<>();

    StandInPlayerManager(EventManager events) {
        this.events = events;
    }

    @Override
    public User getUser(Object player) {
        Player bukkit = (Player) player;
        User user = users.computeIfAbsent(bukkit.getUniqueId(),
                id -> new User(id, bukkit.getEntityId()));
        user.setEntityId(bukkit.getEntityId());
        return user;
    }

    @Override
    public void sendPacket(Object player, PacketWrapper<?> wrapper) {
        User user = getUser(player);
        PacketWrapper<?> packet = wrapper.copy();
        for (PacketListenerCommon listener : events.listeners()) {
            PacketSendEvent event = new PacketSendEvent(user, packet);
            listener.onPacketSend(event);
            if (event.needsReEncode() && event.getLastUsedWrapper() != null) {
                packet = event.getLastUsedWrapper().copy();
            }
        }
        // Where PacketEvents would write the packet to the player's connection, this stub only
        // appends it to a log that received() returns.
        synchronized (this) {
            received.computeIfAbsent(user.getUUID(), id -> new ArrayList<>()).add(packet);
        }
    }

    /** The packets a player has received so far, oldest first. */
    synchronized List<PacketWrapper<?>> received(UUID player) {
        return List.copyOf(received.getOrDefault(player, List.of()));
    }

    synchronized void clearReceived(UUID player) {
        received.remove(player);
    }
}
