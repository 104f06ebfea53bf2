/*
 * Turns refresh requests from any thread into main-thread rebuilds of a player's equipment.
 * refresh marks a UUID dirty and schedules at most one pending flush; flushDirty then runs
 * refreshNow for each marked player. refreshNow reconciles real equipment, gathers virtual
 * cosmetics and contributor overrides for each slot, and publishes them with the current viewer
 * list to PacketEquipmentAdapter. Two timers started by start refresh viewer sets every 20 ticks
 * and rebuild everyone every 200 ticks. shutdown cancels them, restores real equipment and closes
 * the adapter.
 */
package gg.ixleza.cosmetic.render;

import gg.ixleza.cosmetic.api.model.CosmeticSlot;
import gg.ixleza.cosmetic.api.model.PlayerCosmeticSnapshot;
import gg.ixleza.cosmetic.api.model.RenderMode;
import gg.ixleza.cosmetic.catalog.CosmeticDefinition;
import gg.ixleza.cosmetic.config.ContentSnapshot;
import gg.ixleza.cosmetic.profile.ProfileManager;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * 协调真实派生装备、客户端临时装备覆写和视野集合的异步驱动重建。
 */
public final class RenderCoordinator {

    private final Plugin plugin;
    private final Supplier<ContentSnapshot> content;
    private final ProfileManager profiles;
    private final ActualEquipmentManager actualEquipment;
    private final PacketEquipmentAdapter packetEquipment;
    /**
     * Copy-on-write lets refreshNow iterate while contributors are registered or removed from
     * other threads.
     */
    private final CopyOnWriteArrayList<EquipmentOverrideContributor> contributors = new CopyOnWriteArrayList<>();
    private final Set<UUID> dirtyPlayers = ConcurrentHashMap.newKeySet();
    /**
     * True while a flush task is queued, so a burst of refresh calls queues a single task.
     */
    private final AtomicBoolean flushScheduled = new AtomicBoolean();
    private BukkitTask reconciliationTask;
    private BukkitTask visibilityTask;

    public RenderCoordinator(Plugin plugin,
                             Supplier<ContentSnapshot> content,
                             ProfileManager profiles,
                             ActualEquipmentManager actualEquipment,
                             PacketEquipmentAdapter packetEquipment) {
        this.plugin = plugin;
        this.content = content;
        this.profiles = profiles;
        this.actualEquipment = actualEquipment;
        this.packetEquipment = packetEquipment;
    }

    /**
     * The listener is registered before the timers, which first fire after 20 and 200 ticks.
     */
    public void start() {
        packetEquipment.start();
        visibilityTask = Bukkit.getScheduler().runTaskTimer(
                plugin, this::refreshViewerSets, 20L, 20L);
        reconciliationTask = Bukkit.getScheduler().runTaskTimer(
                plugin, this::refreshAll, 200L, 200L);
    }

    public void registerContributor(EquipmentOverrideContributor contributor) {
        // Registering the same contributor twice has no effect.
        contributors.addIfAbsent(contributor);
    }

    public void unregisterContributor(EquipmentOverrideContributor contributor) {
        contributors.remove(contributor);
    }

    /**
     * 异步线程安全；标记玩家后在主线程统一刷新。
     */
    public void refresh(UUID playerId) {
        // Null ids and calls while the plugin is disabled are ignored.
        if (plugin.isEnabled() && playerId != null) {
            dirtyPlayers.add(playerId);
            scheduleFlush();
        }
    }

    /**
     * 非主线程调用时会转到主线程执行。
     */
    public void refreshAll() {
        if (!Bukkit.isPrimaryThread()) {
            Bukkit.getScheduler().runTask(plugin, this::refreshAll);
            return;
        }
        for (Player player : Bukkit.getOnlinePlayers()) {
            dirtyPlayers.add(player.getUniqueId());
        }
        flushDirty();
    }

    /**
     * Drops a pending refresh and the adapter snapshot without sending packets.
     */
    public void forget(Player player) {
        dirtyPlayers.remove(player.getUniqueId());
        packetEquipment.forget(player);
    }

    public void shutdown() {
        if (reconciliationTask != null) {
            reconciliationTask.cancel();
            reconciliationTask = null;
        }
        if (visibilityTask != null) {
            visibilityTask.cancel();
            visibilityTask = null;
        }
        // Real equipment is restored only when shutdown runs on the main thread; otherwise it
        // stays as it is.
        if (Bukkit.isPrimaryThread()) {
            for (Player player : Bukkit.getOnlinePlayers()) {
                actualEquipment.restoreAll(player);
            }
        }
        packetEquipment.close();
        dirtyPlayers.clear();
        flushScheduled.set(false);
        contributors.clear();
    }

    /**
     * Offline players are skipped. A player without an online profile gets real equipment restored
     * and all overrides withdrawn.
     */
    private void refreshNow(UUID playerId) {
        Player player = Bukkit.getPlayer(playerId);
        if (player == null || !player.isOnline()) {
            return;
        }
        ContentSnapshot current = content.get();
        List<Player> viewers = viewers(player, current);
        Optional<PlayerCosmeticSnapshot> optionalProfile = profiles.onlineSnapshot(playerId);
        if (optionalProfile.isEmpty()) {
            actualEquipment.restoreAll(player);
            packetEquipment.remove(player, viewers);
            return;
        }

        PlayerCosmeticSnapshot profile = optionalProfile.get();
        actualEquipment.reconcile(player, profile, current);
        EnumMap<EquipmentSlot, ItemStack> overrides = new EnumMap<>(EquipmentSlot.class);
        addVirtualCosmetics(player, profile, current, overrides);
        // Contributors run in registration order after the virtual cosmetics, so a later one can
        // replace a slot's item. A RuntimeException is logged and the rest still run, but entries
        // written before the failure stay in the map.
        for (EquipmentOverrideContributor contributor : contributors) {
            try {
                contributor.contribute(player, profile, current, overrides);
            } catch (RuntimeException exception) {
                plugin.getLogger().severe("装备渲染贡献器执行失败：" + exception.getMessage());
            }
        }
        // An empty map makes publish withdraw all overrides for this wearer.
        packetEquipment.publish(player, overrides, viewers);
    }

    /**
     * A slot gets an item only if it maps to a Bukkit slot, renders in VIRTUAL mode for this
     * server and world, has a catalog definition, and the factory builds an item.
     */
    private void addVirtualCosmetics(Player player,
                                     PlayerCosmeticSnapshot profile,
                                     ContentSnapshot current,
                                     Map<EquipmentSlot, ItemStack> overrides) {
        for (CosmeticSlot slot : CosmeticSlot.values()) {
            EquipmentSlot bukkitSlot = EquipmentSlots.bukkit(slot);
            if (bukkitSlot == null) {
                continue;
            }
            RenderMode mode = current.displayPolicy().mode(
                    current.settings().serverId(), player.getWorld().getName(), slot);
            if (mode != RenderMode.VIRTUAL) {
                continue;
            }
            String cosmeticId = profile.equippedCosmetics().get(slot);
            Optional<CosmeticDefinition> definition = current.catalog().find(cosmeticId);
            if (definition.isEmpty()) {
                continue;
            }
            current.itemFactory().build(definition.get().visualItem(), player)
                    .ifPresent(item -> overrides.put(bukkitSlot, item));
        }
    }

    /**
     * Compares squared distances to avoid a square root. Example: viewDistance 48 gives 2304, so a
     * viewer 50 blocks away (2500) is left out. The wearer is always included, at distance 0 and
     * exempt from the canSee check.
     */
    private List<Player> viewers(Player wearer, ContentSnapshot current) {
        double maximumDistanceSquared = current.settings().render().viewDistance()
                * current.settings().render().viewDistance();
        boolean respectVisibility = current.settings().render().respectPlayerVisibility();
        Location wearerLocation = wearer.getLocation();
        List<Player> viewers = new ArrayList<>();
        for (Player viewer : wearer.getWorld().getPlayers()) {
            if (viewer.getLocation().distanceSquared(wearerLocation) > maximumDistanceSquared
                    || respectVisibility && viewer != wearer && !viewer.canSee(wearer)) {
                continue;
            }
            viewers.add(viewer);
        }
        return viewers;
    }

    private void scheduleFlush() {
        if (flushScheduled.compareAndSet(false, true)) {
            Bukkit.getScheduler().runTask(plugin, this::flushDirty);
        }
    }

    private void refreshViewerSets() {
        if (!Bukkit.isPrimaryThread()) {
            Bukkit.getScheduler().runTask(plugin, this::refreshViewerSets);
            return;
        }
        ContentSnapshot current = content.get();
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (!packetEquipment.tracks(player)) {
                continue;
            }
            packetEquipment.updateViewers(player, viewers(player, current));
        }
    }

    private void flushDirty() {
        if (!Bukkit.isPrimaryThread()) {
            scheduleFlush();
            return;
        }
        // The flag is cleared before draining, so a refresh that arrives during the loop queues a
        // new flush instead of being lost.
        flushScheduled.set(false);
        for (UUID playerId : dirtyPlayers.toArray(UUID[]::new)) {
            // remove returns true only for the call that actually takes the id, so each marked
            // player is rebuilt once per flush.
            if (dirtyPlayers.remove(playerId)) {
                refreshNow(playerId);
            }
        }
        // Players marked while refreshNow ran are handled by one more scheduled flush.
        if (!dirtyPlayers.isEmpty()) {
            scheduleFlush();
        }
    }
}
