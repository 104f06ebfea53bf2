/*
 * Renders back and balloon accessories as packet-only entities that exist only in the clients of
 * chosen viewers. reconcile creates or drops one instance per owner and slot from the profile and
 * display policy. tick moves each instance and adds or removes viewers, and remove and shutdown
 * destroy instances for their viewers. Each instance is an invisible armor stand wearing the item
 * as a helmet; a balloon with a lead also gets an invisible pufferfish anchor leashed to the
 * owner. Back instances are shown as passengers of the owner through VirtualPassengerAdapter, so
 * each change to a back instance's viewer set is published there before passenger packets are
 * resent to individual viewers.
 */
package gg.ixleza.cosmetic.accessory;

import com.github.retrooper.packetevents.PacketEvents;
import com.github.retrooper.packetevents.protocol.entity.data.EntityData;
import com.github.retrooper.packetevents.protocol.entity.data.EntityDataTypes;
import com.github.retrooper.packetevents.protocol.entity.type.EntityType;
import com.github.retrooper.packetevents.protocol.entity.type.EntityTypes;
import com.github.retrooper.packetevents.protocol.player.Equipment;
import com.github.retrooper.packetevents.protocol.player.EquipmentSlot;
import com.github.retrooper.packetevents.util.Vector3d;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerAttachEntity;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerDestroyEntities;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerEntityEquipment;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerEntityMetadata;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerSpawnEntity;

import gg.ixleza.cosmetic.api.model.CosmeticSlot;
import gg.ixleza.cosmetic.api.model.PlayerCosmeticSnapshot;
import gg.ixleza.cosmetic.api.model.RenderMode;
import gg.ixleza.cosmetic.catalog.CosmeticDefinition;
import gg.ixleza.cosmetic.config.ContentSnapshot;

import io.github.retrooper.packetevents.util.SpigotConversionUtil;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/** 以封包虚拟实体渲染背部与气球配饰，按所有者与槽位管理实例。 */
public final class VirtualAccessoryRenderer {

    /**
     * Only these two slots are handled; reconcile visits them in this order, and instances exist
     * only for them.
     */
    private static final CosmeticSlot[] ACCESSORY_SLOTS = {CosmeticSlot.BACK, CosmeticSlot.BALLOON};

    /**
     * Each instance takes one id for its carrier and, when it has an anchor, a second id for the
     * anchor.
     */
    private final VirtualEntityIdAllocator ids = new VirtualEntityIdAllocator();
    private final VirtualPassengerAdapter passengers = new VirtualPassengerAdapter();
    /**
     * Owner UUID to slot to instance; remove(ownerId, slot) drops the owner's entry once its last
     * slot is gone.
     */
    private final Map<UUID, EnumMap<CosmeticSlot, VirtualInstance>> instances = new HashMap<>();

    public void start() {
        passengers.start();
    }

    /**
     * For each accessory slot, keeps an instance only when the display policy for this server,
     * world and slot is VIRTUAL and the equipped id resolves in the catalog; any other combination
     * removes the instance that slot may hold.
     */
    public void reconcile(Player player, PlayerCosmeticSnapshot profile, ContentSnapshot content) {
        for (CosmeticSlot slot : ACCESSORY_SLOTS) {
            RenderMode mode = content.displayPolicy().mode(
                    content.settings().serverId(), player.getWorld().getName(), slot);
            String cosmeticId = profile.equippedCosmetics().get(slot);
            Optional<CosmeticDefinition> definition = content.catalog().find(cosmeticId);
            if (mode != RenderMode.VIRTUAL || definition.isEmpty()) {
                remove(player.getUniqueId(), slot);
                continue;
            }
            // ensure returns early when the same definition already exists in the same world, so
            // repeated reconcile calls do not respawn entities.
            ensure(player, slot, definition.get(), content);
        }
    }

    /** 推进位置并刷新观察者；返回是否因世界变化移除了实例。 */
    public boolean tick(Player owner, ContentSnapshot content) {
        // Per instance, the order is: world check, movement targets, viewer removal on refresh
        // ticks, movement packets to remaining viewers, then spawns for new viewers, so a new
        // viewer gets a spawn but no movement packet on the same call.
        EnumMap<CosmeticSlot, VirtualInstance> ownerInstances = instances.get(owner.getUniqueId());
        if (ownerInstances == null) {
            return false;
        }
        boolean invalidInstanceRemoved = false;
        // Iterates over a copy because remove(owner, slot) can change the EnumMap inside the loop.
        for (VirtualInstance instance : ownerInstances.values().toArray(VirtualInstance[]::new)) {
            // An instance built for another world is removed rather than moved, and the true
            // return tells the caller this happened.
            if (!instance.worldId.equals(owner.getWorld().getUID())) {
                remove(owner.getUniqueId(), instance.slot);
                invalidInstanceRemoved = true;
                continue;
            }
            boolean passengerBack = instance.passengerBack();
            // The back carrier rides the owner as a passenger, so it gets no tracked movement
            // (carrierMovement stays null) and only its yaw is synchronized.
            Location carrierTarget = passengerBack
                    ? AccessoryPosition.resolveMountedBack(owner)
                    : AccessoryPosition.resolve(owner, instance.definition);
            VirtualPositionTracker.Movement carrierMovement =
                    passengerBack ? null : advance(instance.carrierPosition, carrierTarget);
            // Refreshes when there are no viewers yet, so a new instance gains viewers on its
            // first call, or when the countdown has reached zero; the post-decrement checks the
            // old value, and an empty viewer set short-circuits past the decrement.
            boolean refreshViewers = instance.viewers.isEmpty() || instance.viewerRefreshCountdown-- <= 0;
            boolean backOrientationDue = passengerBack
                    && instance.backOrientation.shouldSynchronize(carrierTarget.getYaw(), refreshViewers);
            // Only balloons with a lead have an anchor.
            Location anchorTarget = instance.anchorId == null
                    ? null
                    : AccessoryPosition.resolveBalloonLead(owner, instance.definition);
            VirtualPositionTracker.Movement anchorMovement =
                    anchorTarget == null ? null : advance(instance.anchorPosition, anchorTarget);
            Set<UUID> desired = null;
            if (refreshViewers) {
                // Clamping to at least 1 keeps a zero or negative setting from dividing by zero.
                int updateTicks = Math.max(1, content.settings().render().accessoryUpdateTicks());
                // Countdown is ceil(20 / updateTicks) - 1. Example: updateTicks 3 gives (22 / 3) -
                // 1 = 6, so the check sees 6..0 and the seventh call refreshes; updateTicks 20 or
                // more gives 0 and refreshes on every call.
                instance.viewerRefreshCountdown = Math.max(0, ((20 + updateTicks - 1) / updateTicks) - 1);
                desired = desiredViewers(owner, content);
                List<UUID> removedViewers = new ArrayList<>();
                // Removes through the iterator so the viewer set can shrink while it is walked.
                Iterator<UUID> previousViewers = instance.viewers.iterator();
                while (previousViewers.hasNext()) {
                    UUID previousViewer = previousViewers.next();
                    if (!desired.contains(previousViewer)) {
                        previousViewers.remove();
                        removedViewers.add(previousViewer);
                    }
                }
                if (!removedViewers.isEmpty()) {
                    // The reduced set is published first, so the passenger packet each removed
                    // viewer gets below no longer includes the carrier.
                    if (passengerBack) {
                        passengers.publish(instance.ownerEntityId, instance.carrierId, instance.viewers);
                    }
                    for (UUID removedViewer : removedViewers) {
                        Player viewer = Bukkit.getPlayer(removedViewer);
                        if (viewer != null) {
                            if (passengerBack) {
                                passengers.synchronize(viewer, owner);
                            }
                            // Destroy follows the passenger resend, so the carrier is detached on
                            // that client before it is removed.
                            destroy(viewer, instance);
                        }
                    }
                }
            }
            boolean carrierMoved = carrierMovement != null && carrierMovement.sent();
            // Movement packets go out only when a tracker actually produced a movement or the back
            // yaw is due.
            if (carrierMoved || backOrientationDue || (anchorMovement != null && anchorMovement.sent())) {
                for (UUID viewerId : instance.viewers) {
                    Player viewer = Bukkit.getPlayer(viewerId);
                    if (viewer == null) {
                        continue;
                    }
                    if (carrierMoved) {
                        move(viewer, instance.carrierId, carrierMovement);
                    } else if (backOrientationDue) {
                        orientBack(viewer, instance.carrierId, carrierTarget);
                    }
                    if (instance.anchorId != null) {
                        // move returns early when the anchor's movement was not sent, so the
                        // anchor is updated only when it moved.
                        move(viewer, instance.anchorId, anchorMovement);
                    }
                }
            }
            if (desired != null) {
                List<UUID> addedViewers = new ArrayList<>();
                for (UUID desiredViewer : desired) {
                    // add is true only for viewers not already present, so each viewer is spawned
                    // once.
                    if (instance.viewers.add(desiredViewer)) {
                        addedViewers.add(desiredViewer);
                    }
                }
                if (!addedViewers.isEmpty()) {
                    if (passengerBack) {
                        passengers.publish(instance.ownerEntityId, instance.carrierId, instance.viewers);
                    }
                    for (UUID addedViewer : addedViewers) {
                        Player viewer = Bukkit.getPlayer(addedViewer);
                        if (viewer != null) {
                            // Non-back spawns use the tracker's recorded coordinates, so new
                            // viewers see the same position the existing viewers were last sent.
                            spawn(viewer, owner, instance,
                                    passengerBack ? carrierTarget : trackedLocation(carrierTarget, instance.carrierPosition),
                                    anchorTarget == null
                                            ? null
                                            : trackedLocation(anchorTarget, instance.anchorPosition));
                        }
                    }
                }
            }
        }
        return invalidInstanceRemoved;
    }

    /**
     * Removes every slot of the owner and destroys each instance for its viewers.
     */
    public void remove(UUID ownerId) {
        EnumMap<CosmeticSlot, VirtualInstance> removed = instances.remove(ownerId);
        if (removed != null) {
            removed.values().forEach(this::destroyAll);
        }
    }

    /** 重新发布背部乘客，并向同世界观察者重发乘客包与朝向。 */
    public void resynchronizeBack(Player owner) {
        // Does nothing when there is no back instance or the owner has changed worlds; viewers in
        // another world than the owner are skipped.
        EnumMap<CosmeticSlot, VirtualInstance> ownerInstances = instances.get(owner.getUniqueId());
        if (ownerInstances == null) {
            return;
        }
        VirtualInstance back = ownerInstances.get(CosmeticSlot.BACK);
        if (back == null || !back.worldId.equals(owner.getWorld().getUID())) {
            return;
        }
        passengers.publish(back.ownerEntityId, back.carrierId, back.viewers);
        Location carrierTarget = AccessoryPosition.resolveMountedBack(owner);
        for (UUID viewerId : back.viewers) {
            Player viewer = Bukkit.getPlayer(viewerId);
            if (viewer != null && viewer.getWorld().equals(owner.getWorld())) {
                passengers.synchronize(viewer, owner);
                orientBack(viewer, back.carrierId, carrierTarget);
            }
        }
    }

    public void shutdown() {
        // Copies the keys because remove mutates the map; the adapter is closed only after every
        // instance has sent its destroy packets.
        for (UUID ownerId : instances.keySet().toArray(UUID[]::new)) {
            remove(ownerId);
        }
        passengers.close();
    }

    /**
     * Keeps an existing instance only if both its definition and its world match; otherwise
     * destroys it and builds a new one with fresh ids and UUIDs.
     */
    private void ensure(Player player, CosmeticSlot slot, CosmeticDefinition definition, ContentSnapshot content) {
        EnumMap<CosmeticSlot, VirtualInstance> ownerInstances =
                instances.computeIfAbsent(player.getUniqueId(), ignored -> new EnumMap<>(CosmeticSlot.class));
        VirtualInstance current = ownerInstances.get(slot);
        if (current != null && current.definition.equals(definition) && current.worldId.equals(player.getWorld().getUID())) {
            return;
        }
        if (current != null) {
            destroyAll(current);
            ownerInstances.remove(slot);
        }
        // Throws when the item cannot be built; by then any previous instance in this slot has
        // already been destroyed, and the exception propagates out of reconcile.
        ItemStack item = content.itemFactory().build(definition.visualItem(), player)
                .orElseThrow(() -> new IllegalStateException("无法构建虚拟配饰物品：" + definition.id()));
        boolean hasAnchor = slot == CosmeticSlot.BALLOON && definition.balloonLead();
        ownerInstances.put(slot, new VirtualInstance(
                slot, definition, player.getWorld().getUID(), player.getUniqueId(), player.getEntityId(),
                ids.nextId(), UUID.randomUUID(), hasAnchor ? ids.nextId() : null,
                hasAnchor ? UUID.randomUUID() : null, SpigotConversionUtil.fromBukkitItemStack(item).copy()));
    }

    /**
     * Compares squared distances; example: viewDistance 48 admits players up to 2304 squared
     * blocks away. The owner, at distance zero, is always included and is exempt from the
     * visibility check.
     */
    private Set<UUID> desiredViewers(Player owner, ContentSnapshot content) {
        double maximumDistanceSquared = content.settings().render().viewDistance()
                * content.settings().render().viewDistance();
        boolean respectVisibility = content.settings().render().respectPlayerVisibility();
        Location ownerLocation = owner.getLocation();
        HashSet<UUID> viewers = new HashSet<>();
        for (Player viewer : owner.getWorld().getPlayers()) {
            if (viewer.getLocation().distanceSquared(ownerLocation) > maximumDistanceSquared
                    || (respectVisibility && viewer != owner && !viewer.canSee(owner))) {
                continue;
            }
            viewers.add(viewer.getUniqueId());
        }
        return viewers;
    }

    /**
     * Spawns the anchor (if any) before the carrier, then sets both invisible, equips the
     * carrier's helmet with a fresh copy of the item, and finally links the carrier as the owner's
     * passenger (back) or leashes the anchor to the owner (balloon with lead).
     */
    private void spawn(Player viewer, Player owner, VirtualInstance instance,
                       Location carrierPosition, Location anchorPosition) {
        if (instance.anchorId != null) {
            send(viewer, spawnPacket(instance.anchorId, instance.anchorUuid, EntityTypes.PUFFERFISH, anchorPosition));
            send(viewer, new WrapperPlayServerEntityMetadata(instance.anchorId, invisibleNoGravityMetadata()));
        }
        send(viewer, spawnPacket(instance.carrierId, instance.carrierUuid, EntityTypes.ARMOR_STAND, carrierPosition));
        send(viewer, new WrapperPlayServerEntityMetadata(instance.carrierId, invisibleNoGravityMetadata()));
        send(viewer, new WrapperPlayServerEntityEquipment(instance.carrierId,
                List.of(new Equipment(EquipmentSlot.HELMET, instance.item.copy()))));
        if (instance.passengerBack()) {
            // 新观察者需要按服务器真实乘客集合重发一次乘客包。
            passengers.synchronize(viewer, owner);
            orientBack(viewer, instance.carrierId, carrierPosition);
        } else if (instance.anchorId != null) {
            // The final true argument sends this as a leash, holding the anchor by the owner's
            // entity id.
            send(viewer, new WrapperPlayServerAttachEntity(instance.anchorId, owner.getEntityId(), true));
        }
    }

    private WrapperPlayServerSpawnEntity spawnPacket(int entityId, UUID entityUuid, EntityType type,
                                                     Location location) {
        // Uses the location's yaw as head yaw, data 0 and zero velocity.
        return new WrapperPlayServerSpawnEntity(entityId, entityUuid, type, protocolLocation(location),
                location.getYaw(), 0, Vector3d.zero());
    }

    private void move(Player viewer, int entityId, VirtualPositionTracker.Movement movement) {
        // Guards VirtualMovementPacketFactory, which throws for an unsent movement.
        if (!movement.sent()) {
            return;
        }
        send(viewer, VirtualMovementPacketFactory.create(entityId, movement));
    }

    private void orientBack(Player viewer, int entityId, Location location) {
        Vector3d position = new Vector3d(location.getX(), location.getY(), location.getZ());
        // Sends every packet the factory returns, in the order returned.
        for (PacketWrapper<?> packet : BackOrientationPacketFactory.create(entityId, position, location.getYaw())) {
            send(viewer, packet);
        }
    }

    private VirtualPositionTracker.Movement advance(VirtualPositionTracker tracker, Location target) {
        return tracker.advance(target.getX(), target.getY(), target.getZ(), target.getYaw(), target.getPitch());
    }

    /** 使用追踪器已记录的坐标，保留目标的朝向。 */
    private Location trackedLocation(Location target, VirtualPositionTracker tracker) {
        // The clone keeps the target's world, yaw and pitch; only x, y and z come from the
        // tracker.
        Location tracked = target.clone();
        tracked.setX(tracker.x());
        tracked.setY(tracker.y());
        tracked.setZ(tracker.z());
        return tracked;
    }

    private com.github.retrooper.packetevents.protocol.world.Location protocolLocation(Location location) {
        return new com.github.retrooper.packetevents.protocol.world.Location(
                location.getX(), location.getY(), location.getZ(), location.getYaw(), location.getPitch());
    }

    /**
     * Metadata index 0 with bit 0x20 sets the invisible flag, and index 5 true sets no gravity, so
     * the client shows only the equipped item and does not pull the entities down between updates.
     */
    private List<EntityData<?>> invisibleNoGravityMetadata() {
        return List.of(
                new EntityData<>(0, EntityDataTypes.BYTE, (byte) 0x20),
                new EntityData<>(5, EntityDataTypes.BOOLEAN, true));
    }

    private void remove(UUID ownerId, CosmeticSlot slot) {
        EnumMap<CosmeticSlot, VirtualInstance> ownerInstances = instances.get(ownerId);
        if (ownerInstances == null) {
            return;
        }
        VirtualInstance removed = ownerInstances.remove(slot);
        if (removed != null) {
            destroyAll(removed);
        }
        // Dropping the empty owner entry keeps the map from holding owners with no instances.
        if (ownerInstances.isEmpty()) {
            instances.remove(ownerId);
        }
    }

    private void destroyAll(VirtualInstance instance) {
        // Viewers are copied before clearing, so publishing the now-empty set removes the
        // passenger snapshot before each former viewer gets its real passenger list. If the owner
        // is offline, the passenger resend is skipped but the destroy packet is still sent.
        Set<UUID> previousViewers = Set.copyOf(instance.viewers);
        instance.viewers.clear();
        Player owner = Bukkit.getPlayer(instance.ownerId);
        if (instance.passengerBack()) {
            passengers.publish(instance.ownerEntityId, instance.carrierId, instance.viewers);
        }
        for (UUID viewerId : previousViewers) {
            Player viewer = Bukkit.getPlayer(viewerId);
            if (viewer != null) {
                if (instance.passengerBack() && owner != null) {
                    passengers.synchronize(viewer, owner);
                }
                destroy(viewer, instance);
            }
        }
    }

    private void destroy(Player viewer, VirtualInstance instance) {
        if (instance.anchorId == null) {
            send(viewer, new WrapperPlayServerDestroyEntities(instance.carrierId));
        } else {
            // Carrier and anchor are destroyed with a single packet.
            send(viewer, new WrapperPlayServerDestroyEntities(instance.carrierId, instance.anchorId));
        }
    }

    private void send(Player viewer, PacketWrapper<?> packet) {
        PacketEvents.getAPI().getPlayerManager().sendPacket(viewer, packet);
    }

    /**
     * State for one owner and slot: fixed ids, world and item from creation, plus mutable viewers,
     * position trackers, orientation tracker and refresh countdown.
     */
    private static final class VirtualInstance {
        private final CosmeticSlot slot;
        private final CosmeticDefinition definition;
        /**
         * World at creation; tick removes the instance when the owner is no longer in it.
         */
        private final UUID worldId;
        private final UUID ownerId;
        private final int ownerEntityId;
        private final int carrierId;
        private final UUID carrierUuid;
        private final Integer anchorId;
        private final UUID anchorUuid;
        private final com.github.retrooper.packetevents.protocol.item.ItemStack item;
        /**
         * Viewers who were sent the spawn packets and therefore need movement and destroy packets.
         */
        private final Set<UUID> viewers = new HashSet<>();
        private final VirtualPositionTracker carrierPosition = new VirtualPositionTracker();
        /**
         * Null when the instance has no anchor.
         */
        private final VirtualPositionTracker anchorPosition;
        private final BackOrientationTracker backOrientation = new BackOrientationTracker();
        /**
         * Starts at zero; the first call refreshes anyway because the viewer set starts empty.
         */
        private int viewerRefreshCountdown;

        private VirtualInstance(CosmeticSlot slot, CosmeticDefinition definition, UUID worldId,
                                UUID ownerId, int ownerEntityId, int carrierId, UUID carrierUuid,
                                Integer anchorId, UUID anchorUuid,
                                com.github.retrooper.packetevents.protocol.item.ItemStack item) {
            this.slot = slot;
            this.definition = definition;
            this.worldId = worldId;
            this.ownerId = ownerId;
            this.ownerEntityId = ownerEntityId;
            this.carrierId = carrierId;
            this.carrierUuid = carrierUuid;
            this.anchorId = anchorId;
            this.anchorUuid = anchorUuid;
            // Stores its own copy of the item; spawn copies it again for each equipment packet.
            this.item = item.copy();
            this.anchorPosition = anchorId == null ? null : new VirtualPositionTracker();
        }

        private boolean passengerBack() {
            return slot == CosmeticSlot.BACK;
        }
    }
}
