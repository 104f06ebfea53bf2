/*
 * Spawns real server-side entities that display back and balloon cosmetics, keeps them following
 * their owner and hides them from viewers who should not see them. reconcile decides per slot
 * whether an entity should exist and calls ensure or remove; tick, called repeatedly per player,
 * moves carriers and balloon anchors, drops instances whose carrier is gone or in another world,
 * and refreshes per-viewer visibility on a countdown. Three maps share state: instances per
 * player, hidden viewers per carrier and countdowns per carrier, and removeEntities clears the
 * last two so they never outlive a carrier. recoverOrphans clears tagged leftovers, and shutdown
 * removes everything.
 */
package gg.ixleza.cosmetic.accessory;

import gg.ixleza.cosmetic.api.model.CosmeticSlot;
import gg.ixleza.cosmetic.api.model.PlayerCosmeticSnapshot;
import gg.ixleza.cosmetic.api.model.RenderMode;
import gg.ixleza.cosmetic.catalog.CosmeticDefinition;
import gg.ixleza.cosmetic.config.ContentSnapshot;
import gg.ixleza.cosmetic.util.PluginKeys;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.PufferFish;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;

public final class ActualAccessoryRenderer {

    /**
     * Only these slots get real entities; reconcile never looks at any other slot.
     */
    private static final CosmeticSlot[] ACCESSORY_SLOTS = {CosmeticSlot.BACK, CosmeticSlot.BALLOON};

    private final Plugin plugin;
    private final PluginKeys keys;

    /**
     * Each player holds at most one instance per slot, and a player's entry is dropped once its
     * slot map becomes empty.
     */
    private final Map<UUID, EnumMap<CosmeticSlot, ActualInstance>> instances = new HashMap<>();
    /**
     * Keyed by carrier UUID, this holds the viewers the carrier and its anchor are currently
     * hidden from, so show and hide calls are sent only when a viewer's state changes.
     */
    private final Map<UUID, Set<UUID>> hiddenViewers = new HashMap<>();
    /**
     * Carrier UUID to the number of tick calls left to skip before the next visibility refresh.
     */
    private final Map<UUID, Integer> visibilityCountdowns = new HashMap<>();

    public ActualAccessoryRenderer(Plugin plugin, PluginKeys keys) {
        this.plugin = plugin;
        this.keys = keys;
    }

    /**
     * Removes every entity in every loaded world that carries the owner tag, whoever the owner is;
     * tag() puts that tag on each carrier and anchor this class spawns.
     */
    public void recoverOrphans() {
        for (World world : Bukkit.getWorlds()) {
            for (Entity entity : world.getEntities()) {
                if (entity.getPersistentDataContainer().has(keys.accessoryOwner(), PersistentDataType.STRING)) {
                    entity.remove();
                }
            }
        }
    }

    /**
     * A slot is cleared when the display policy for this server, world and slot is not ACTUAL or
     * the equipped id is not found in the catalog; otherwise ensure keeps or rebuilds its
     * instance.
     */
    public void reconcile(Player player, PlayerCosmeticSnapshot profile, ContentSnapshot content) {
        for (CosmeticSlot slot : ACCESSORY_SLOTS) {
            RenderMode mode = content.displayPolicy()
                    .mode(content.settings().serverId(), player.getWorld().getName(), slot);
            String cosmeticId = profile.equippedCosmetics().get(slot);
            Optional<CosmeticDefinition> definition = content.catalog().find(cosmeticId);
            if (mode != RenderMode.ACTUAL || definition.isEmpty()) {
                remove(player.getUniqueId(), slot);
                continue;
            }
            ensure(player, slot, definition.get(), content);
        }
    }

    /**
     * Returns true when at least one instance was dropped because its carrier was missing, not an
     * armor stand, invalid or in another world than the player; a later reconcile would spawn it
     * again through ensure.
     */
    public boolean tick(Player player, ContentSnapshot content) {
        EnumMap<CosmeticSlot, ActualInstance> playerInstances = instances.get(player.getUniqueId());
        if (playerInstances == null) {
            return false;
        }
        boolean invalidInstanceRemoved = false;
        // Looping over a copy lets remove change the slot map, and even drop it from instances,
        // while the loop runs.
        for (ActualInstance instance : playerInstances.values().toArray(ActualInstance[]::new)) {
            Entity carrierEntity = Bukkit.getEntity(instance.carrierId());
            boolean valid = carrierEntity instanceof ArmorStand carrier
                    && carrier.isValid()
                    && carrier.getWorld().equals(player.getWorld());
            if (!valid) {
                remove(player.getUniqueId(), instance.slot());
                invalidInstanceRemoved = true;
                continue;
            }
            ArmorStand carrier = (ArmorStand) carrierEntity;
            Location location = AccessoryPosition.resolve(player, instance.definition());
            teleport(carrier, location);
            // A missing or invalid anchor is skipped without error; the carrier has already been
            // moved.
            if (instance.anchorId() != null) {
                Entity anchorEntity = Bukkit.getEntity(instance.anchorId());
                if (anchorEntity instanceof PufferFish anchor && anchor.isValid()) {
                    teleport(anchor, AccessoryPosition.resolveBalloonLead(player, instance.definition()));
                    // The leash is set again only when the holder is no longer the owner, such as
                    // after the lead was broken.
                    if (anchor.getLeashHolder() != player) {
                        anchor.setLeashHolder(player);
                    }
                }
            }
            if (shouldRefreshVisibility(carrier.getUniqueId(), content)) {
                updateVisibility(player, carrier, instance.anchorId(), content);
            }
        }
        return invalidInstanceRemoved;
    }

    /**
     * Removes every instance of the player along with its entities; does nothing if the player has
     * none.
     */
    public void remove(UUID playerId) {
        EnumMap<CosmeticSlot, ActualInstance> removed = instances.remove(playerId);
        if (removed != null) removed.values().forEach(this::removeEntities);
    }

    public void shutdown() {
        // The keys are copied because remove takes entries out of instances during the loop.
        for (UUID playerId : instances.keySet().toArray(UUID[]::new)) {
            remove(playerId);
        }
    }

    /**
     * An existing instance is kept only when its definition, world UID and carrier all still
     * match; in any other case it is torn down and spawned again from scratch.
     */
    private void ensure(Player player, CosmeticSlot slot, CosmeticDefinition definition, ContentSnapshot content) {
        EnumMap<CosmeticSlot, ActualInstance> playerInstances = instances.computeIfAbsent(player.getUniqueId(),
                ignored -> new EnumMap<>(CosmeticSlot.class));
        ActualInstance current = playerInstances.get(slot);
        if (current != null && current.definition().equals(definition)
                && player.getWorld().getUID().equals(current.worldId())
                && Bukkit.getEntity(current.carrierId()) != null) {
            return;
        }
        if (current != null) removeEntities(playerInstances.remove(slot));
        // Throws IllegalStateException if the item cannot be built; the old entities and their
        // instance are already removed by then.
        ItemStack item = content.itemFactory().build(definition.visualItem(), player)
                .orElseThrow(() -> new IllegalStateException("无法构建配饰物品：" + definition.id()));
        Location location = AccessoryPosition.resolve(player, definition);
        // Setting up the stand inside the spawn consumer means it is already invisible, tagged and
        // wearing the item when it enters the world.
        ArmorStand carrier = player.getWorld().spawn(location, ArmorStand.class, stand -> {
            configureCarrier(stand, player.getUniqueId(), slot);
            stand.getEquipment().setHelmet(item);
        });
        UUID anchorId = null;
        // The anchor pufferfish is the entity held on the lead, so it exists only for balloons
        // whose definition asks for a lead.
        if (slot == CosmeticSlot.BALLOON && definition.balloonLead()) {
            Location anchorLocation = AccessoryPosition.resolveBalloonLead(player, definition);
            PufferFish anchor = player.getWorld().spawn(anchorLocation, PufferFish.class, fish ->
                    configureAnchor(fish, player.getUniqueId(), slot));
            anchor.setLeashHolder(player);
            anchorId = anchor.getUniqueId();
        }
        playerInstances.put(slot, new ActualInstance(
                slot, definition, player.getWorld().getUID(), carrier.getUniqueId(), anchorId));
    }

    /**
     * As a marker with no gravity, the stand has no hitbox and stays where it is teleported;
     * because it is not persistent it is not saved with the chunk.
     */
    private void configureCarrier(ArmorStand stand, UUID owner, CosmeticSlot slot) {
        stand.setInvisible(true);
        stand.setMarker(true);
        stand.setGravity(false);
        stand.setSilent(true);
        stand.setInvulnerable(true);
        stand.setPersistent(false);
        stand.setCollidable(false);
        stand.setCanPickupItems(false);
        tag(stand, owner, slot);
    }

    /**
     * With AI and gravity off, the fish stays at each teleported position, and
     * setRemoveWhenFarAway(false) stops it from despawning naturally.
     */
    private void configureAnchor(PufferFish fish, UUID owner, CosmeticSlot slot) {
        fish.setInvisible(true);
        fish.setAI(false);
        fish.setGravity(false);
        fish.setSilent(true);
        fish.setInvulnerable(true);
        fish.setPersistent(false);
        fish.setCollidable(false);
        fish.setRemoveWhenFarAway(false);
        tag(fish, owner, slot);
    }

    private void tag(Entity entity, UUID owner, CosmeticSlot slot) {
        entity.getPersistentDataContainer().set(keys.accessoryOwner(), PersistentDataType.STRING, owner.toString());
        // The slot is stored in lower case, for example "balloon".
        entity.getPersistentDataContainer().set(keys.accessorySlot(), PersistentDataType.STRING, slot.name().toLowerCase(Locale.ROOT));
    }

    /**
     * When respectPlayerVisibility is off, every hide recorded for the carrier is undone, skipping
     * offline viewers, and the record is dropped. When it is on, a viewer sees the accessory if it
     * is the owner, or if it can see the owner and is within viewDistance; for example, a
     * viewDistance of 48 compares against 2304.
     */
    private void updateVisibility(Player owner, ArmorStand carrier, UUID anchorId, ContentSnapshot content) {
        if (!content.settings().render().respectPlayerVisibility()) {
            Set<UUID> previouslyHidden = hiddenViewers.remove(carrier.getUniqueId());
            if (previouslyHidden != null) {
                Entity anchor = anchorId == null ? null : Bukkit.getEntity(anchorId);
                for (UUID viewerId : previouslyHidden) {
                    Player viewer = Bukkit.getPlayer(viewerId);
                    if (viewer != null) {
                        viewer.showEntity(plugin, carrier);
                        if (anchor != null) viewer.showEntity(plugin, anchor);
                    }
                }
            }
            return;
        }
        Entity anchor = anchorId == null ? null : Bukkit.getEntity(anchorId);
        // HashSet add and remove return true only on a change, so packets are sent only when a
        // viewer switches state.
        Set<UUID> hidden = hiddenViewers.computeIfAbsent(carrier.getUniqueId(), ignored -> new HashSet<>());
        double maximumDistanceSquared =
                content.settings().render().viewDistance() * content.settings().render().viewDistance();
        Location ownerLocation = owner.getLocation();
        // Only players in the owner's world are checked; viewers elsewhere keep whatever state
        // they had.
        for (Player viewer : owner.getWorld().getPlayers()) {
            boolean visible = viewer == owner || (viewer.canSee(owner)
                    && viewer.getLocation().distanceSquared(ownerLocation) <= maximumDistanceSquared);
            if (visible && hidden.remove(viewer.getUniqueId())) {
                viewer.showEntity(plugin, carrier);
                if (anchor != null) viewer.showEntity(plugin, anchor);
            } else if (!visible && hidden.add(viewer.getUniqueId())) {
                viewer.hideEntity(plugin, carrier);
                if (anchor != null) viewer.hideEntity(plugin, anchor);
            }
        }
    }

    /**
     * Teleports only on a world change, a move of more than 0.02 blocks (0.0004 squared), or a yaw
     * change of more than 0.5 degrees. The yaw difference is not wrapped, so 359 against -1 still
     * counts as a change.
     */
    private void teleport(Entity entity, Location location) {
        if (!entity.getWorld().equals(location.getWorld())
                || entity.getLocation().distanceSquared(location) > 0.0004
                || Math.abs(entity.getLocation().getYaw() - location.getYaw()) > 0.5F) {
            entity.teleport(location);
        }
    }

    /**
     * Refreshes on the first call and then skips ceil(20 / updateTicks) - 1 calls. For updateTicks
     * 5 that is (20 + 4) / 5 - 1 = 3 skips, so every fourth call refreshes; 20 or more gives 0
     * skips, and values below 1 are clamped to 1, giving 19 skips.
     */
    private boolean shouldRefreshVisibility(UUID carrierId, ContentSnapshot content) {
        int remaining = visibilityCountdowns.getOrDefault(carrierId, 0);
        if (remaining > 0) {
            visibilityCountdowns.put(carrierId, remaining - 1);
            return false;
        }
        int updateTicks = Math.max(1, content.settings().render().accessoryUpdateTicks());
        visibilityCountdowns.put(carrierId, Math.max(0, (20 + updateTicks - 1) / updateTicks - 1));
        return true;
    }

    /**
     * The player's map is dropped once it is empty, so tick returns early for a player with
     * nothing to render.
     */
    private void remove(UUID playerId, CosmeticSlot slot) {
        EnumMap<CosmeticSlot, ActualInstance> playerInstances = instances.get(playerId);
        if (playerInstances == null) return;
        ActualInstance removed = playerInstances.remove(slot);
        if (removed != null) removeEntities(removed);
        if (playerInstances.isEmpty()) instances.remove(playerId);
    }

    /**
     * The bookkeeping is cleared even when the entities themselves are already gone.
     */
    private void removeEntities(ActualInstance instance) {
        hiddenViewers.remove(instance.carrierId());
        visibilityCountdowns.remove(instance.carrierId());
        Entity carrier = Bukkit.getEntity(instance.carrierId());
        if (carrier != null) carrier.remove();
        if (instance.anchorId() != null) {
            Entity anchor = Bukkit.getEntity(instance.anchorId());
            if (anchor != null) anchor.remove();
        }
    }

    /**
     * worldId is the UID of the world the carrier was spawned in; anchorId is null when no lead
     * anchor exists.
     */
    private record ActualInstance(
            CosmeticSlot slot,
            CosmeticDefinition definition,
            UUID worldId,
            UUID carrierId,
            UUID anchorId
    ) {
    }
}
