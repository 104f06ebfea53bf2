/*
 * Keeps, for each wearer entity id, a snapshot of equipment overrides and the viewer UUIDs meant
 * to see them, and rewrites outgoing packets to match. publish, updateViewers, remove and forget
 * change the snapshot map. The registered listener reads it as packets are sent. Viewers who leave
 * the set, or all viewers once overrides are cleared, get an equipment packet with the wearer's
 * real items. Newcomers get the full override packet. For the wearer, when it is in its own viewer
 * set, SET_SLOT and WINDOW_ITEMS packets are projected through SelfInventoryProjection, so its
 * client shows the same overrides. start registers the listener; close unregisters it and drops
 * every snapshot.
 */
package gg.ixleza.cosmetic.render;

import com.github.retrooper.packetevents.PacketEvents;
import com.github.retrooper.packetevents.event.PacketListenerAbstract;
import com.github.retrooper.packetevents.event.PacketListenerCommon;
import com.github.retrooper.packetevents.event.PacketListenerPriority;
import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.player.Equipment;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerEntityEquipment;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerSetSlot;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerWindowItems;

import io.github.retrooper.packetevents.util.SpigotConversionUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

/**
 * 维护广播快照，并在服务端装备和客户端预测之间同步重写装备相关包。
 */
public final class PacketEquipmentAdapter {

    /**
     * Keyed by entity id, because equipment packets name the entity by id rather than by UUID; the
     * listener looks snapshots up here on every matching packet.
     */
    private final ConcurrentHashMap<Integer, EquipmentSnapshot> snapshots = new ConcurrentHashMap<>();
    private final PacketListenerAbstract listener = new OutgoingEquipmentListener();
    /**
     * Null means the listener is not registered, so repeated start calls register it only once and
     * close after close does nothing.
     */
    private PacketListenerCommon registration;

    public void start() {
        if (registration == null) {
            registration = PacketEvents.getAPI().getEventManager().registerListener(listener);
        }
    }

    /**
     * Sends packets for only the difference from the previous snapshot. On first publish, all
     * viewers get every standard slot. Later, dropped viewers get real items, new viewers get
     * every slot, and kept viewers get only the slots whose override changed.
     */
    public void publish(Player wearer, Map<EquipmentSlot, ItemStack> overrides, Collection<Player> viewers) {
        Set<UUID> currentViewerIds = viewerIds(viewers);
        EquipmentSnapshot previous = snapshots.get(wearer.getEntityId());

        if (overrides.isEmpty()) {
            // The two-argument remove succeeds only if the snapshot is still the one read above.
            // If another publish replaced it in between, no reset is sent. The reset goes to old
            // and current viewers combined, so nobody keeps a stale virtual item.
            if (previous != null && snapshots.remove(wearer.getEntityId(), previous)) {
                Set<UUID> resetViewerIds = new HashSet<>(previous.viewers());
                resetViewerIds.addAll(currentViewerIds);
                sendEquipment(wearer, Map.of(), EquipmentSlots.standard(), onlinePlayers(resetViewerIds));
            }
            return;
        }

        EnumMap<com.github.retrooper.packetevents.protocol.player.EquipmentSlot, com.github.retrooper.packetevents.protocol.item.ItemStack> converted =
                new EnumMap<>(com.github.retrooper.packetevents.protocol.player.EquipmentSlot.class);
        // Each item is copied so later changes to the Bukkit stack cannot reach the snapshot;
        // protocolSlot throws for any slot outside the six it maps, before anything is stored.
        overrides.forEach((slot, item) -> converted.put(protocolSlot(slot), SpigotConversionUtil.fromBukkitItemStack(item).copy()));
        EquipmentSnapshot next = new EquipmentSnapshot(converted, currentViewerIds);
        // The snapshot is stored before any send, so the listener already sees the new viewer set;
        // viewers just removed are absent from it and their reset passes through unchanged.
        snapshots.put(wearer.getEntityId(), next);

        if (previous == null) {
            sendEquipment(wearer, converted, EquipmentSlots.standard(), viewers);
            return;
        }

        // 恢复失去视野者的真实装备，避免旧虚拟物品滞留在其客户端。
        Set<UUID> removedViewerIds = difference(previous.viewers(), currentViewerIds);
        sendEquipment(wearer, Map.of(), EquipmentSlots.standard(), onlinePlayers(removedViewerIds));

        Set<UUID> addedViewerIds = difference(currentViewerIds, previous.viewers());
        sendEquipment(wearer, converted, EquipmentSlots.standard(), onlinePlayers(addedViewerIds));
        // Example: previous overrides HEAD=a, new overrides HEAD=a and CHEST=b gives [CHEST];
        // dropping HEAD entirely would also list HEAD, since present against absent is unequal.
        List<EquipmentSlot> changedSlots = changedSlots(previous.overrides(), converted);
        if (!changedSlots.isEmpty()) {
            // Kept viewers are the current ones not newly added, so a newcomer that already got
            // every slot above does not receive a second packet.
            List<Player> retainedViewers = new ArrayList<>(viewers.size());
            for (Player viewer : viewers) {
                if (!addedViewerIds.contains(viewer.getUniqueId())) {
                    retainedViewers.add(viewer);
                }
            }
            sendEquipment(wearer, converted, changedSlots, retainedViewers);
        }
    }

    /**
     * Drops the snapshot unconditionally and resets the old viewers plus the given ones; when the
     * wearer has no snapshot, nothing is sent.
     */
    public void remove(Player wearer, Collection<Player> viewers) {
        EquipmentSnapshot previous = snapshots.remove(wearer.getEntityId());
        if (previous == null) {
            return;
        }
        Set<UUID> resetViewerIds = new HashSet<>(previous.viewers());
        resetViewerIds.addAll(viewerIds(viewers));
        sendEquipment(wearer, Map.of(), EquipmentSlots.standard(), onlinePlayers(resetViewerIds));
    }

    public boolean tracks(Player wearer) {
        return snapshots.containsKey(wearer.getEntityId());
    }

    /**
     * Moves an existing snapshot to a new viewer set and keeps its overrides; untracked wearers
     * and unchanged sets return without sending anything.
     */
    public void updateViewers(Player wearer, Collection<Player> viewers) {
        EquipmentSnapshot previous = snapshots.get(wearer.getEntityId());
        if (previous == null) {
            return;
        }

        Set<UUID> currentViewerIds = viewerIds(viewers);
        if (previous.viewers().equals(currentViewerIds)) {
            return;
        }

        // The replace is conditional, so a publish that ran in the meantime is not overwritten
        // with stale overrides. It comes before the sends, so the listener leaves the reset sent to
        // removed viewers as it is.
        snapshots.replace(wearer.getEntityId(), previous,
                new EquipmentSnapshot(previous.overrides(), currentViewerIds));
        Set<UUID> removedViewerIds = difference(previous.viewers(), currentViewerIds);
        sendEquipment(wearer, Map.of(), EquipmentSlots.standard(), onlinePlayers(removedViewerIds));

        Set<UUID> addedViewerIds = difference(currentViewerIds, previous.viewers());
        sendEquipment(wearer, previous.overrides(), EquipmentSlots.standard(), onlinePlayers(addedViewerIds));
    }

    /**
     * Removes the snapshot without sending any packet, so clients keep whatever they last
     * received.
     */
    public void forget(Player wearer) {
        snapshots.remove(wearer.getEntityId());
    }

    public void close() {
        if (registration != null) {
            PacketEvents.getAPI().getEventManager().unregisterListener(registration);
            registration = null;
        }
        snapshots.clear();
    }

    /**
     * Builds one packet listing every requested slot, taking the override when present and
     * otherwise the wearer's current inventory item; with an empty override map, every slot shows
     * the real item.
     */
    private void sendEquipment(Player wearer,
                               Map<com.github.retrooper.packetevents.protocol.player.EquipmentSlot,
                                       com.github.retrooper.packetevents.protocol.item.ItemStack> overrides,
                               Collection<EquipmentSlot> slots,
                               Collection<Player> viewers) {
        // An empty viewer list or slot list sends no packet at all.
        if (viewers.isEmpty() || slots.isEmpty()) {
            return;
        }
        List<Equipment> equipment = new ArrayList<>(slots.size());
        for (EquipmentSlot bukkitSlot : slots) {
            com.github.retrooper.packetevents.protocol.player.EquipmentSlot slot = protocolSlot(bukkitSlot);
            com.github.retrooper.packetevents.protocol.item.ItemStack item = overrides.get(slot);
            if (item == null) {
                item = SpigotConversionUtil.fromBukkitItemStack(currentItem(wearer, bukkitSlot));
            }
            equipment.add(new Equipment(slot, item.copy()));
        }
        // The same immutable payload is reused for every viewer.
        List<Equipment> payload = List.copyOf(equipment);
        for (Player viewer : viewers) {
            PacketEvents.getAPI().getPlayerManager().sendPacket(
                    viewer, new WrapperPlayServerEntityEquipment(wearer.getEntityId(), payload));
        }
    }

    private Set<UUID> viewerIds(Collection<Player> viewers) {
        // Capacity is twice the viewer count, but never below 16.
        HashSet<UUID> ids = new HashSet<>(Math.max(16, viewers.size() * 2));
        for (Player viewer : viewers) {
            ids.add(viewer.getUniqueId());
        }
        return ids;
    }

    /**
     * Returns a new set holding the elements of left that are not in right; neither argument is
     * modified.
     */
    private HashSet<UUID> difference(Set<UUID> left, Set<UUID> right) {
        HashSet<UUID> difference = new HashSet<>(left);
        difference.removeAll(right);
        return difference;
    }

    /**
     * UUIDs whose player is no longer online are skipped, so a viewer who disconnected receives no
     * reset.
     */
    private List<Player> onlinePlayers(Set<UUID> playerIds) {
        List<Player> players = new ArrayList<>(playerIds.size());
        for (UUID playerId : playerIds) {
            Player player = Bukkit.getPlayer(playerId);
            if (player != null) {
                players.add(player);
            }
        }
        return players;
    }

    /**
     * Walks the standard slots in order and reports each slot whose two items are not
     * Objects.equals, including a slot overridden on one side only.
     */
    private List<EquipmentSlot> changedSlots(
            Map<com.github.retrooper.packetevents.protocol.player.EquipmentSlot,
                    com.github.retrooper.packetevents.protocol.item.ItemStack> previous,
            Map<com.github.retrooper.packetevents.protocol.player.EquipmentSlot,
                    com.github.retrooper.packetevents.protocol.item.ItemStack> current) {
        List<EquipmentSlot> changed = new ArrayList<>();
        for (EquipmentSlot slot : EquipmentSlots.standard()) {
            com.github.retrooper.packetevents.protocol.player.EquipmentSlot protocolSlot = protocolSlot(slot);
            if (!Objects.equals(previous.get(protocolSlot), current.get(protocolSlot))) {
                changed.add(slot);
            }
        }
        return changed;
    }

    /**
     * Reads the wearer's live item for a slot; any slot without a case here yields an empty stack.
     */
    private ItemStack currentItem(Player player, EquipmentSlot slot) {
        return switch (slot) {
            case HAND -> player.getInventory().getItemInMainHand();
            case OFF_HAND -> player.getInventory().getItemInOffHand();
            case FEET -> player.getInventory().getBoots();
            case LEGS -> player.getInventory().getLeggings();
            case CHEST -> player.getInventory().getChestplate();
            case HEAD -> player.getInventory().getHelmet();
            default -> ItemStack.empty();
        };
    }

    /**
     * Maps the six Bukkit slots handled here to protocol slots; any other slot throws
     * IllegalArgumentException.
     */
    private com.github.retrooper.packetevents.protocol.player.EquipmentSlot protocolSlot(EquipmentSlot slot) {
        return switch (slot) {
            case HAND -> com.github.retrooper.packetevents.protocol.player.EquipmentSlot.MAIN_HAND;
            case OFF_HAND -> com.github.retrooper.packetevents.protocol.player.EquipmentSlot.OFF_HAND;
            case FEET -> com.github.retrooper.packetevents.protocol.player.EquipmentSlot.BOOTS;
            case LEGS -> com.github.retrooper.packetevents.protocol.player.EquipmentSlot.LEGGINGS;
            case CHEST -> com.github.retrooper.packetevents.protocol.player.EquipmentSlot.CHEST_PLATE;
            case HEAD -> com.github.retrooper.packetevents.protocol.player.EquipmentSlot.HELMET;
            default -> throw new IllegalArgumentException("不支持的装备槽位：" + slot);
        };
    }

    /**
     * The compact constructor copies each item and stores immutable copies of both collections, so
     * later changes by a caller never reach a stored snapshot; a null item throws on copy.
     */
    private record EquipmentSnapshot(Map<com.github.retrooper.packetevents.protocol.player.EquipmentSlot,
            com.github.retrooper.packetevents.protocol.item.ItemStack> overrides,
                                     Set<UUID> viewers) {

        private EquipmentSnapshot(Map<com.github.retrooper.packetevents.protocol.player.EquipmentSlot,
                com.github.retrooper.packetevents.protocol.item.ItemStack> overrides,
                                  Set<UUID> viewers) {
            EnumMap<com.github.retrooper.packetevents.protocol.player.EquipmentSlot,
                    com.github.retrooper.packetevents.protocol.item.ItemStack> copy =
                    new EnumMap<>(com.github.retrooper.packetevents.protocol.player.EquipmentSlot.class);
            overrides.forEach((slot, item) -> copy.put(slot, item.copy()));
            this.overrides = Map.copyOf(copy);
            this.viewers = Set.copyOf(viewers);
        }
    }

    private final class OutgoingEquipmentListener extends PacketListenerAbstract {

        private OutgoingEquipmentListener() {
            super(PacketListenerPriority.HIGHEST);
        }

        @Override
        public void onPacketSend(PacketSendEvent event) {
            // Only these three packet types are inspected; every other packet passes through
            // untouched.
            if (event.getPacketType() == PacketType.Play.Server.ENTITY_EQUIPMENT) {
                rewriteEntityEquipment(event);
            } else if (event.getPacketType() == PacketType.Play.Server.SET_SLOT) {
                rewriteSelfSetSlot(event);
            } else if (event.getPacketType() == PacketType.Play.Server.WINDOW_ITEMS) {
                rewriteSelfWindowItems(event);
            }
        }

        /**
         * For a viewer in the snapshot, each listed slot takes the override when one exists and
         * keeps the server's item otherwise. Example: a packet with HELMET=x and BOOTS=y under a
         * HELMET override z leaves as HELMET=z, BOOTS=y.
         */
        private void rewriteEntityEquipment(PacketSendEvent event) {
            WrapperPlayServerEntityEquipment wrapper = new WrapperPlayServerEntityEquipment(event);
            EquipmentSnapshot snapshot = snapshots.get(wrapper.getEntityId());
            if (!visibleTo(event, snapshot)) {
                return;
            }

            List<Equipment> rewritten = new ArrayList<>(wrapper.getEquipment().size());
            for (Equipment entry : wrapper.getEquipment()) {
                com.github.retrooper.packetevents.protocol.item.ItemStack override = snapshot.overrides().get(entry.getSlot());
                rewritten.add(new Equipment(entry.getSlot(), (override == null ? entry.getItem() : override).copy()));
            }
            wrapper.setEquipment(rewritten);
            event.markForReEncode(true);
        }

        /**
         * Uses the receiving user's own entity id, so only the wearer's own inventory packets are
         * rewritten, and only while the wearer is in its snapshot's viewer set.
         */
        private void rewriteSelfSetSlot(PacketSendEvent event) {
            EquipmentSnapshot snapshot = selfSnapshot(event);
            if (snapshot == null) {
                return;
            }
            WrapperPlayServerSetSlot wrapper = new WrapperPlayServerSetSlot(event);
            // An empty result means this window and slot hold nothing to project, and the packet
            // is left as is.
            SelfInventoryProjection.projectedItem(wrapper.getWindowId(), wrapper.getSlot(), snapshot.overrides())
                    .ifPresent(projected -> {
                        wrapper.setItem(projected.copy());
                        event.markForReEncode(true);
                    });
        }

        private void rewriteSelfWindowItems(PacketSendEvent event) {
            EquipmentSnapshot snapshot = selfSnapshot(event);
            if (snapshot == null) {
                return;
            }

            WrapperPlayServerWindowItems wrapper = new WrapperPlayServerWindowItems(event);
            List<com.github.retrooper.packetevents.protocol.item.ItemStack> currentItems = wrapper.getItems();
            List<com.github.retrooper.packetevents.protocol.item.ItemStack> rewritten =
                    SelfInventoryProjection.projectedItems(wrapper.getWindowId(), currentItems,
                            snapshot.overrides(), com.github.retrooper.packetevents.protocol.item.ItemStack::copy);
            // The identity check relies on an unchanged list coming back as the same instance; in
            // that case the packet is not re-encoded.
            if (rewritten == currentItems) {
                return;
            }
            wrapper.setItems(rewritten);
            event.markForReEncode(true);
        }

        private EquipmentSnapshot selfSnapshot(PacketSendEvent event) {
            EquipmentSnapshot snapshot = snapshots.get(event.getUser().getEntityId());
            return visibleTo(event, snapshot) ? snapshot : null;
        }

        /**
         * False when there is no snapshot, the user has no UUID yet, or the user is not in the
         * snapshot's viewer set.
         */
        private boolean visibleTo(PacketSendEvent event, EquipmentSnapshot snapshot) {
            UUID viewerId = event.getUser().getUUID();
            return snapshot != null && viewerId != null && snapshot.viewers().contains(viewerId);
        }
    }
}
