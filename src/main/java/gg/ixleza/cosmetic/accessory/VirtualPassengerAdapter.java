/*
 * Makes a packet-only passenger appear on a vehicle for selected viewers without hiding the
 * vehicle's real passengers. publish stores which passenger id each vehicle should show and to
 * whom. synchronize sends a viewer the vehicle's real passengers plus the stored one. The
 * registered listener adds the same id to any passenger packet sent to a listed viewer. start
 * registers that listener once, and close unregisters it and forgets all snapshots.
 */
package gg.ixleza.cosmetic.accessory;

import com.github.retrooper.packetevents.PacketEvents;
import com.github.retrooper.packetevents.event.PacketListenerAbstract;
import com.github.retrooper.packetevents.event.PacketListenerCommon;
import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerSetPassengers;

import java.util.Arrays;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

/**
 * 按观察者把虚拟乘客合并进载具的乘客集合，同时保留该载具的其他乘客。
 */
final class VirtualPassengerAdapter {

    /**
     * Keyed by vehicle entity id; read by the packet listener as well as by publish and
     * synchronize.
     */
    private final ConcurrentHashMap<Integer, PassengerSnapshot> snapshots = new ConcurrentHashMap<>();
    private final PacketListenerAbstract listener = new OutgoingPassengerListener();
    private PacketListenerCommon registration;

    void start() {
        if (registration == null) {
            registration = PacketEvents.getAPI().getEventManager().registerListener(listener);
        }
    }

    void publish(int vehicleId, int passengerId, Set<UUID> viewers) {
        // An empty viewer set drops the snapshot, so later packets for this vehicle pass
        // unchanged.
        if (viewers.isEmpty()) {
            snapshots.remove(vehicleId);
            return;
        }
        // Stores an immutable copy, so later changes to the caller's set have no effect until the
        // next publish.
        snapshots.put(vehicleId, new PassengerSnapshot(passengerId, Set.copyOf(viewers)));
    }

    void synchronize(Player viewer, Player vehicle) {
        int[] serverPassengers = vehicle.getPassengers().stream().mapToInt(Entity::getEntityId).toArray();
        PassengerSnapshot snapshot = snapshots.get(vehicle.getEntityId());
        // Viewers not in the snapshot receive only the server's real passengers.
        int[] visiblePassengers = snapshot != null && snapshot.viewers().contains(viewer.getUniqueId())
                ? mergePassengers(serverPassengers, snapshot.passengerId())
                : serverPassengers;
        PacketEvents.getAPI().getPlayerManager().sendPacket(
                viewer, new WrapperPlayServerSetPassengers(vehicle.getEntityId(), visiblePassengers));
    }

    void close() {
        if (registration != null) {
            PacketEvents.getAPI().getEventManager().unregisterListener(registration);
            registration = null;
        }
        snapshots.clear();
    }

    /**
     * Returns a new array either way. Example: [12, 40] with 99 gives [12, 40, 99], while [12, 99]
     * with 99 gives a copy of [12, 99], so merging twice never duplicates the id.
     */
    static int[] mergePassengers(int[] passengers, int virtualPassenger) {
        for (int passenger : passengers) {
            if (passenger == virtualPassenger) {
                return passengers.clone();
            }
        }
        int[] merged = Arrays.copyOf(passengers, passengers.length + 1);
        merged[passengers.length] = virtualPassenger;
        return merged;
    }

    private final class OutgoingPassengerListener extends PacketListenerAbstract {

        @Override
        public void onPacketSend(PacketSendEvent event) {
            if (event.getPacketType() != PacketType.Play.Server.SET_PASSENGERS) {
                return;
            }
            WrapperPlayServerSetPassengers wrapper = new WrapperPlayServerSetPassengers(event);
            PassengerSnapshot snapshot = snapshots.get(wrapper.getEntityId());
            UUID viewerId = event.getUser().getUUID();
            // Passes packets through when the vehicle has no snapshot, the user has no UUID, or
            // the viewer is not listed.
            if (snapshot == null || viewerId == null || !snapshot.viewers().contains(viewerId)) {
                return;
            }
            int[] current = wrapper.getPassengers();
            int[] rewritten = mergePassengers(current, snapshot.passengerId());
            // Re-encodes only when the merge actually added the virtual passenger.
            if (!Arrays.equals(current, rewritten)) {
                wrapper.setPassengers(rewritten);
                event.markForReEncode(true);
            }
        }
    }

    private record PassengerSnapshot(int passengerId, Set<UUID> viewers) {
    }
}
