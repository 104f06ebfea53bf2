/*
 * Runs the real and virtual accessory renderers together from main-thread timers. A per-tick task
 * moves accessories at the configured update rate, and a slower pass rebuilds them from each
 * player's profile snapshot every 200 ticks. External refresh and back-resync calls may arrive
 * from any thread and are rerouted onto the main thread before touching players. Players with no
 * online snapshot, or who are dead, are removed from both renderers whenever either path reaches
 * them.
 */
package gg.ixleza.cosmetic.accessory;

import gg.ixleza.cosmetic.api.model.PlayerCosmeticSnapshot;
import gg.ixleza.cosmetic.config.ContentSnapshot;
import gg.ixleza.cosmetic.profile.ProfileManager;

import java.util.Optional;
import java.util.UUID;
import java.util.function.Supplier;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * 串联真实与虚拟两种饰品渲染后端，并负责主线程调度。
 */
public final class AccessoryManager {
    private final Plugin plugin;
    private final Supplier<ContentSnapshot> content;
    private final ProfileManager profiles;
    private final ActualAccessoryRenderer actual;
    private final VirtualAccessoryRenderer virtual;
    private BukkitTask movementTask;
    private BukkitTask reconciliationTask;
    /**
     * Counts movement-timer runs and is touched only on the main thread; only its remainder
     * against the interval matters.
     */
    private long ticks;

    public AccessoryManager(
        Plugin plugin, Supplier<ContentSnapshot> content, ProfileManager profiles,
        ActualAccessoryRenderer actual, VirtualAccessoryRenderer virtual
    ) {
        this.plugin = plugin;
        this.content = content;
        this.profiles = profiles;
        this.actual = actual;
        this.virtual = virtual;
    }

    public void start() {
        actual.recoverOrphans();
        virtual.start();
        movementTask = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            // Read on every run, so a reloaded interval applies immediately; the floor of 1 keeps
            // a zero or negative setting from causing a modulo by zero.
            int interval = Math.max(1, content.get().settings().render().accessoryUpdateTicks());
            // Post-increment means the first run (ticks 0) executes; with an interval of 3 the
            // body runs at counts 0, 3, 6 and so on.
            if (ticks++ % interval != 0L) {
                return;
            }
            ContentSnapshot current = content.get();
            for (Player player : Bukkit.getOnlinePlayers()) {
                tickPlayer(player, current);
            }
        }, 1L, 1L);
        // This full rebuild every 200 ticks also repairs drift that the lighter movement ticks do
        // not detect.
        reconciliationTask = Bukkit.getScheduler()
            .runTaskTimer(plugin, this::reconcileAll, 200L, 200L);
    }

    public void refresh(UUID playerId) {
        // A disabled plugin cannot schedule tasks, so late calls during shutdown are dropped here
        // instead of failing.
        if (!plugin.isEnabled()) {
            return;
        }
        if (Bukkit.isPrimaryThread()) {
            Player player = Bukkit.getPlayer(playerId);
            if (player != null) {
                reconcilePlayer(player, content.get());
            }
        } else {
            // 非主线程调用时转到主线程执行。
            Bukkit.getScheduler().runTask(plugin, () -> refresh(playerId));
        }
    }

    /** 从两种渲染后端中移除该玩家的饰品。 */
    public void forget(UUID playerId) {
        actual.remove(playerId);
        virtual.remove(playerId);
    }

    /** 可从任意线程调用；离线或死亡的玩家直接忽略。 */
    public void resynchronizeBack(UUID playerId) {
        if (!plugin.isEnabled()) {
            return;
        }
        if (!Bukkit.isPrimaryThread()) {
            // The rescheduled call repeats the enabled check on the main thread before looking up
            // the player.
            Bukkit.getScheduler().runTask(plugin, () -> resynchronizeBack(playerId));
            return;
        }
        Player player = Bukkit.getPlayer(playerId);
        if (player != null && !player.isDead()) {
            virtual.resynchronizeBack(player);
        }
    }

    public void shutdown() {
        // Timers are cancelled before the renderers shut down so no tick runs against a renderer
        // that is being torn down.
        if (movementTask != null) {
            movementTask.cancel();
            movementTask = null;
        }
        if (reconciliationTask != null) {
            reconciliationTask.cancel();
            reconciliationTask = null;
        }
        virtual.shutdown();
        actual.shutdown();
    }

    private void reconcileAll() {
        ContentSnapshot current = content.get();
        for (Player player : Bukkit.getOnlinePlayers()) {
            reconcilePlayer(player, current);
        }
    }

    private void reconcilePlayer(Player player, ContentSnapshot current) {
        Optional<PlayerCosmeticSnapshot> profile = profiles.onlineSnapshot(player.getUniqueId());
        if (profile.isEmpty() || player.isDead()) {
            forget(player.getUniqueId());
            return;
        }
        // Reconcile builds or removes instances to match the profile, and the following ticks
        // position them right away instead of waiting for the movement timer.
        actual.reconcile(player, profile.get(), current);
        virtual.reconcile(player, profile.get(), current);
        actual.tick(player, current);
        virtual.tick(player, current);
    }

    private void tickPlayer(Player player, ContentSnapshot current) {
        Optional<PlayerCosmeticSnapshot> profile = profiles.onlineSnapshot(player.getUniqueId());
        if (profile.isEmpty() || player.isDead()) {
            forget(player.getUniqueId());
            return;
        }
        // The non-short-circuit |= makes the virtual tick run even when the real backend already
        // reported a removal.
        boolean invalidInstanceRemoved = actual.tick(player, current);
        invalidInstanceRemoved |= virtual.tick(player, current);
        if (invalidInstanceRemoved) {
            // 任一后端移除了失效实例时，重建并刷新两种后端。
            actual.reconcile(player, profile.get(), current);
            virtual.reconcile(player, profile.get(), current);
            actual.tick(player, current);
            virtual.tick(player, current);
        }
    }
}
