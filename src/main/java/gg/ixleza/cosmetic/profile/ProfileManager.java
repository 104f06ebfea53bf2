/*
 * Keeps a main-thread cache of profiles for online players, loading each from the repository once
 * initialization finishes and saving it on quit, on an autosave timer and at shutdown. Load
 * results are applied only if the player is still online and the player's load token has not moved
 * since the load began, so a quit or a newer load drops stale results. Edits go through acquire,
 * which yields the cached profile for an online player or a detached copy from storage, then
 * persist, which saves, restores the earlier data on failure and publishes a fresh snapshot.
 * initialize must complete before any load runs, and loadOnline chains onto it.
 */
package gg.ixleza.cosmetic.profile;

import gg.ixleza.cosmetic.api.event.CosmeticProfileLoadedEvent;
import gg.ixleza.cosmetic.api.model.PlayerCosmeticSnapshot;
import gg.ixleza.cosmetic.config.PluginSettings;
import gg.ixleza.cosmetic.locale.LocaleManager;
import gg.ixleza.cosmetic.storage.ProfileData;
import gg.ixleza.cosmetic.storage.ProfileRepository;
import gg.ixleza.cosmetic.util.MainThreadExecutor;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

/** Owns online profile cache, loading, unloading, and autosave. */
public final class ProfileManager {
    private final Plugin plugin;
    private final ProfileRepository repository;
    private final MainThreadExecutor mainThread;
    private final Supplier<LocaleManager> locales;
    private final Duration loadTimeout;
    private final Duration autosaveInterval;
    private final Duration expirationCheckInterval;

    /**
     * Plain HashMap, changed from main-thread callbacks, scheduler tasks and unload.
     */
    private final Map<UUID, PlayerProfile> onlineProfiles = new HashMap<>();
    /**
     * Players whose persist save is pending; unload skips its own quit save for them so a second
     * save does not run alongside the pending one.
     */
    private final Set<UUID> persistenceInFlight = new HashSet<>();
    /**
     * Concurrent map so snapshot reads in onlineSnapshot, loadSnapshot and knownPlayerIds can
     * happen on any thread.
     */
    private final ConcurrentHashMap<UUID, PlayerCosmeticSnapshot> publishedSnapshots = new ConcurrentHashMap<>();
    /**
     * Per-player counter bumped by every load start and every unload; a load applies its result
     * only if the counter still equals the value it took. Example: load takes 1, quit bumps to 2,
     * rejoin load takes 3, and when the first load finishes it sees 3, not 1, and is dropped.
     */
    private final ConcurrentHashMap<UUID, AtomicLong> loadTokens = new ConcurrentHashMap<>();
    private final AtomicBoolean ready = new AtomicBoolean();
    private volatile Consumer<UUID> changeListener = ignored -> {
    };

    private volatile BiConsumer<UUID, String> expirationListener = (ignoredPlayer, ignoredCosmetic) -> {
    };

    private volatile CompletableFuture<Void> initialization;

    private BukkitTask autosaveTask;
    private BukkitTask expirationTask;

    public ProfileManager(Plugin plugin, ProfileRepository repository, MainThreadExecutor mainThread,
                          Supplier<LocaleManager> locales, PluginSettings.Profile settings) {
        this.plugin = plugin;
        this.repository = repository;
        this.mainThread = mainThread;
        this.locales = locales;
        this.loadTimeout = settings.loadTimeout();
        this.autosaveInterval = settings.autosaveInterval();
        this.expirationCheckInterval = settings.expirationCheckInterval();
    }

    /**
     * Synchronized and memoized so every caller shares one future; if repository initialization
     * fails, that failed future is returned from then on.
     */
    public synchronized CompletableFuture<Void> initialize() {
        if (initialization != null) return initialization;
        initialization = repository.initialize().thenCompose(ignored -> mainThread.run(() -> {
            ready.set(true);
            startAutosave();
            startExpirationChecks();
            // Players already online when initialization finishes get loaded here.
            for (Player player : Bukkit.getOnlinePlayers()) loadOnlineAfterReady(player);
        }));
        return initialization;
    }

    public boolean ready() {
        return ready.get();
    }

    public void setChangeListener(Consumer<UUID> listener) {
        // A null listener becomes a no-op, so callers never need a null check.
        changeListener = listener == null ? ignored -> {
        } : listener;
    }

    public void setExpirationListener(BiConsumer<UUID, String> listener) {
        expirationListener = listener == null ? (ignoredPlayer, ignoredCosmetic) -> {
        } : listener;
    }

    public void loadOnline(Player player) {
        // Waits for initialization, then moves to the main thread before touching the cache.
        initialize().thenRun(() -> mainThread.run(() -> loadOnlineAfterReady(player)));
    }

    public void unload(Player player) {
        UUID playerId = player.getUniqueId();
        // Bumping the token makes any load still running for this player discard its result.
        nextToken(playerId);
        PlayerProfile profile = onlineProfiles.remove(playerId);
        publishedSnapshots.remove(playerId);
        // No profile means the load never finished or failed, so there is nothing to save.
        if (profile != null && !persistenceInFlight.contains(playerId)) {
            repository.save(profile.data()).exceptionally(throwable -> {
                plugin.getLogger().severe("玩家 " + playerId + " 退出时保存资料失败：" + rootMessage(throwable));
                return null;
            });
        }
    }

    public Optional<PlayerCosmeticSnapshot> onlineSnapshot(UUID playerId) {
        return Optional.ofNullable(publishedSnapshots.get(playerId));
    }

    /**
     * Offline players are read from storage on every call; the result is not cached.
     */
    public CompletableFuture<PlayerCosmeticSnapshot> loadSnapshot(UUID playerId) {
        PlayerCosmeticSnapshot online = publishedSnapshots.get(playerId);
        if (online != null) return CompletableFuture.completedFuture(online);
        return repository.load(playerId).thenApply(ProfileData::snapshot);
    }

    public CompletableFuture<Set<UUID>> knownPlayerIds() {
        return repository.knownPlayerIds().thenApply(stored -> {
            Set<UUID> combined = new HashSet<>(stored);
            combined.addAll(publishedSnapshots.keySet());
            // Online ids are merged in so players with a published snapshot are listed even if
            // storage does not yet report them; the result is immutable.
            return Set.copyOf(combined);
        });
    }

    /**
     * An online player whose profile is still loading yields an empty Optional rather than a
     * detached copy, so edits never diverge from the cached profile.
     */
    public CompletableFuture<Optional<ProfileHandle>> acquire(UUID playerId) {
        return mainThread.supply(() -> {
            Player onlinePlayer = Bukkit.getPlayer(playerId);
            if (onlinePlayer != null) {
                PlayerProfile profile = onlineProfiles.get(playerId);
                return new AcquireState(onlinePlayer, profile);
            }
            return new AcquireState(null, null);
        }).thenCompose(state -> {
            if (state.player() != null) {
                return CompletableFuture.completedFuture(Optional.ofNullable(state.profile())
                        .map(profile -> new ProfileHandle(profile, state.player(), true)));
            }
            // The player may join while storage loads, so the main-thread recheck prefers the
            // cached profile; otherwise a detached handle with no player and cachedOnline false is
            // returned.
            return repository.load(playerId).thenCompose(data -> mainThread.supply(() -> {
                Player playerNow = Bukkit.getPlayer(playerId);
                if (playerNow != null) {
                    PlayerProfile onlineProfile = onlineProfiles.get(playerId);
                    return Optional.ofNullable(onlineProfile)
                            .map(profile -> new ProfileHandle(profile, playerNow, true));
                }
                return Optional.of(new ProfileHandle(new PlayerProfile(data), null, false));
            }));
        });
    }

    /**
     * before must hold the data as it was before the edit; the save uses the handle's current
     * data, and on failure the profile is reset to before and the result is false.
     */
    public CompletableFuture<Boolean> persist(ProfileHandle handle, ProfileData before) {
        ProfileData after = handle.profile().data();
        persistenceInFlight.add(after.playerId());
        // handle turns a failed save into a SaveResult so the main-thread step below runs in both
        // cases.
        return repository.save(after).handle((ignored, throwable) -> new SaveResult(throwable == null, throwable))
                .thenCompose(result -> mainThread.supply(() -> {
                    persistenceInFlight.remove(after.playerId());
                    if (!result.success()) {
                        handle.profile().replace(before);
                        // Publishing the restored data keeps the shared snapshot in line with the
                        // rollback.
                        publish(handle);
                        if (handle.player() != null) {
                            locales.get().send(handle.player(), "feedback.storage-error");
                        }
                        plugin.getLogger().severe("保存玩家 " + before.playerId() + " 的资料失败：" + rootMessage(result.throwable()));
                        return false;
                    }
                    publish(handle);
                    return true;
                }));
    }

    public void publish(ProfileHandle handle) {
        if (!handle.cachedOnline()) return;
        PlayerProfile current = onlineProfiles.get(handle.profile().playerId());
        // A handle from before a quit or reload no longer matches the cached profile, so it cannot
        // overwrite the newer snapshot.
        if (current != handle.profile() || handle.player() == null || !handle.player().isOnline()) return;
        PlayerCosmeticSnapshot snapshot = handle.profile().snapshot();
        publishedSnapshots.put(snapshot.playerId(), snapshot);
        changeListener.accept(snapshot.playerId());
    }

    /**
     * Caches are cleared at once; the returned future completes only after every save has finished
     * or logged its error, and the repository has closed.
     */
    public CompletableFuture<Void> shutdown() {
        ready.set(false);
        if (autosaveTask != null) {
            autosaveTask.cancel();
            autosaveTask = null;
        }
        if (expirationTask != null) {
            expirationTask.cancel();
            expirationTask = null;
        }
        List<CompletableFuture<Void>> saves = new ArrayList<>();
        for (PlayerProfile profile : onlineProfiles.values()) {
            saves.add(repository.save(profile.data()).exceptionally(throwable -> {
                plugin.getLogger().severe("关闭时保存玩家 " + profile.playerId() + " 失败：" + rootMessage(throwable));
                return null;
            }));
        }
        onlineProfiles.clear();
        persistenceInFlight.clear();
        publishedSnapshots.clear();
        return CompletableFuture.allOf(saves.toArray(CompletableFuture[]::new))
                .thenCompose(ignored -> repository.close());
    }

    private void loadOnlineAfterReady(Player player) {
        if (!player.isOnline()) return;
        UUID playerId = player.getUniqueId();
        long token = nextToken(playerId);
        // A load not finished within loadTimeout fails with a timeout and takes the failure
        // branch, leaving the player without a cached profile.
        repository.load(playerId).orTimeout(loadTimeout.toMillis(), TimeUnit.MILLISECONDS)
                .whenComplete((data, throwable) -> mainThread.run(() -> {
                    // Checked on the main thread after the load, since the player may have quit or
                    // rejoined while it ran.
                    if (!player.isOnline() || currentToken(playerId) != token) return;
                    if (throwable != null) {
                        plugin.getLogger().severe("加载玩家 " + playerId + " 的资料失败：" + rootMessage(throwable));
                        locales.get().send(player, "profile.load-failed");
                        return;
                    }
                    PlayerProfile profile = new PlayerProfile(data);
                    onlineProfiles.put(playerId, profile);
                    ProfileHandle handle = new ProfileHandle(profile, player, true);
                    publish(handle);
                    // The event is fired after the snapshot is published, so listeners can already
                    // read it through onlineSnapshot.
                    Bukkit.getPluginManager().callEvent(new CosmeticProfileLoadedEvent(player, profile.snapshot()));
                }));
    }

    private void startAutosave() {
        // A zero interval turns autosave off.
        if (autosaveInterval.isZero()) return;
        // Seconds become ticks at 20 per second, with a floor of one second: 300 s gives 6000
        // ticks, while 0.5 s truncates to 0 and is raised to 20.
        long ticks = Math.max(20L, autosaveInterval.toSeconds() * 20L);
        autosaveTask = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            // Each cached profile is saved on every run, including players with a persist save
            // pending.
            for (PlayerProfile profile : onlineProfiles.values()) {
                repository.save(profile.data()).exceptionally(throwable -> {
                    plugin.getLogger().severe("自动保存玩家 " + profile.playerId() + " 失败：" + rootMessage(throwable));
                    return null;
                });
            }
        }, ticks, ticks);
    }

    private void startExpirationChecks() {
        // Unlike autosave there is no off switch; a zero interval still runs every 20 ticks.
        long ticks = Math.max(20L, expirationCheckInterval.toSeconds() * 20L);
        expirationTask = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            long now = System.currentTimeMillis();
            for (PlayerProfile profile : onlineProfiles.values()) {
                // Each returned cosmetic id is handed to the expiration listener; this task
                // changes nothing itself.
                for (String cosmeticId : profile.expiredCosmetics(now)) {
                    expirationListener.accept(profile.playerId(), cosmeticId);
                }
            }
        }, ticks, ticks);
    }

    private long nextToken(UUID playerId) {
        // A new counter starts at 0, so the first token is 1; counters stay in the map after
        // players leave.
        return loadTokens.computeIfAbsent(playerId, ignored -> new AtomicLong()).incrementAndGet();
    }

    private long currentToken(UUID playerId) {
        AtomicLong token = loadTokens.get(playerId);
        // 0 for a player never seen, which never equals an issued token.
        return token == null ? 0L : token.get();
    }

    /**
     * Reports the deepest cause, for example the storage error inside a CompletionException
     * wrapper, falling back to its class name when it has no message.
     */
    private String rootMessage(Throwable throwable) {
        if (throwable == null) return "unknown";
        Throwable current = throwable;
        while (current.getCause() != null) current = current.getCause();
        return current.getMessage() == null ? current.getClass().getSimpleName() : current.getMessage();
    }

    /**
     * Carries the main-thread lookup into the async stage of acquire.
     */
    private record AcquireState(Player player, PlayerProfile profile) {
    }

    /**
     * Lets a save failure flow through as a value instead of an exceptional completion.
     */
    private record SaveResult(boolean success, Throwable throwable) {
    }
}
