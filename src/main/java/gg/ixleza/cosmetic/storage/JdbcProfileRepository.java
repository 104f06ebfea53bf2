/*
 * Stores player cosmetic profiles in a SQL database through a Hikari connection pool. All blocking
 * JDBC work runs on the repository's own executor, and callers get CompletableFutures. initialize
 * builds the pool and migrates the schema once; load, save and knownPlayerIds chain onto that
 * initialization before running. load and save are also routed through playerOperations, keyed by
 * player id. A save replaces all of a player's rows in one transaction. close stops new work,
 * waits for the executor to drain, and then closes the pool.
 */
package gg.ixleza.cosmetic.storage;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import gg.ixleza.cosmetic.api.model.CosmeticSlot;
import gg.ixleza.cosmetic.api.model.WeaponType;
import gg.ixleza.cosmetic.config.PluginSettings;
import gg.ixleza.cosmetic.util.SerialOperationQueue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Instant;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import org.bukkit.plugin.Plugin;

public final class JdbcProfileRepository implements ProfileRepository {
    private final Plugin plugin;
    private final PluginSettings.Database settings;
    private final ExecutorService executor;
    /**
     * Set only by close. submit checks it so that work arriving afterwards fails instead of
     * running.
     */
    private final AtomicBoolean closing = new AtomicBoolean();
    /**
     * load and save queue their work here by player id. knownPlayerIds bypasses it.
     */
    private final SerialOperationQueue<UUID> playerOperations = new SerialOperationQueue<>();

    /**
     * Assigned only after migration succeeds. It is volatile so executor threads see the published
     * pool.
     */
    private volatile HikariDataSource dataSource;
    /**
     * Cached by initialize, which is synchronized, so every caller shares the same future.
     */
    private volatile CompletableFuture<Void> initialization;

    public JdbcProfileRepository(Plugin plugin, PluginSettings.Database settings) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.settings = Objects.requireNonNull(settings, "settings");
        // SQLite gets one thread to match its single-connection pool. Other databases clamp the
        // pool maximum to between 2 and 4; for example, a maximum of 10 gives 4 threads and a
        // maximum of 1 gives 2.
        int threads = settings.type() == PluginSettings.DatabaseType.SQLITE
                ? 1
                : Math.max(2, Math.min(4, settings.pool().maximumSize()));
        this.executor = Executors.newFixedThreadPool(threads, threadFactory());
    }

    @Override
    public synchronized CompletableFuture<Void> initialize() {
        // A cached future is returned even if it failed, so a failed initialization is not retried
        // by later calls.
        if (this.initialization != null) {
            return this.initialization;
        }
        this.initialization = submit(() -> {
            // The pool is published only after migrate returns. If migrate throws, the pool is
            // closed here, so no half-ready pool stays open.
            HikariDataSource created = new HikariDataSource(createHikariConfig());
            try {
                migrate(created);
                this.dataSource = created;
                return null;
            } catch (RuntimeException | Error exception) {
                created.close();
                throw exception;
            }
        });
        return this.initialization;
    }

    @Override
    public CompletableFuture<ProfileData> load(UUID playerId) {
        Objects.requireNonNull(playerId, "playerId");
        // The queued task itself waits for initialization, so a load issued before initialize
        // still starts it.
        return this.playerOperations.submit(
                playerId,
                () -> afterInitialization(() -> loadBlocking(playerId)));
    }

    @Override
    public CompletableFuture<Void> save(ProfileData profile) {
        Objects.requireNonNull(profile, "profile");
        return this.playerOperations.submit(
                profile.playerId(),
                () -> afterInitialization(() -> {
                    saveBlocking(profile);
                    return null;
                }));
    }

    @Override
    public CompletableFuture<Set<UUID>> knownPlayerIds() {
        // Runs outside playerOperations, so it can overlap with a player's queued load or save.
        return afterInitialization(this::knownPlayerIdsBlocking);
    }

    @Override
    public CompletableFuture<Void> close() {
        // Only the first call starts shutdown. Later calls return an already completed future
        // rather than the first call's future.
        if (!this.closing.compareAndSet(false, true)) {
            return CompletableFuture.completedFuture(null);
        }
        // The executor takes no new work, and the pool closes only once every task already queued
        // or running on it has finished, the migration that publishes the pool included.
        this.executor.shutdown();
        // The wait runs on CompletableFuture's default async executor, so the caller of close is
        // not blocked.
        return CompletableFuture.runAsync(() -> {
            try {
                this.executor.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS);
            } catch (InterruptedException interruptedException) {
                // Restores the interrupt flag. The pool below is still closed even after an
                // interrupted wait.
                Thread.currentThread().interrupt();
            }
            HikariDataSource current = this.dataSource;
            if (current != null) {
                current.close();
            }
        });
    }

    /**
     * Builds the profile from two queries on one connection. A NULL expires_at is read as 0, the
     * same value insertOwned stores as NULL.
     */
    private ProfileData loadBlocking(UUID playerId) {
        Map<String, Long> ownedCosmetics = new HashMap<>();
        EnumMap<CosmeticSlot, String> equippedCosmetics = new EnumMap<>(CosmeticSlot.class);
        EnumMap<WeaponType, String> selectedWeaponSkins = new EnumMap<>(WeaponType.class);
        String uuid = playerId.toString();
        try (Connection connection = requireDataSource().getConnection()) {
            try (PreparedStatement statement = connection.prepareStatement(
                    "SELECT cosmetic_id, expires_at FROM fc_owned_cosmetics WHERE player_uuid = ?")) {
                statement.setString(1, uuid);
                try (ResultSet result = statement.executeQuery()) {
                    while (result.next()) {
                        long expiresAt = result.getLong("expires_at");
                        if (result.wasNull()) {
                            expiresAt = 0L;
                        }
                        ownedCosmetics.put(result.getString("cosmetic_id"), expiresAt);
                    }
                }
            }
            try (PreparedStatement statement = connection.prepareStatement(
                    "SELECT target_key, cosmetic_id FROM fc_selected_cosmetics WHERE player_uuid = ?")) {
                statement.setString(1, uuid);
                try (ResultSet result = statement.executeQuery()) {
                    while (result.next()) {
                        readSelection(
                                result.getString("target_key"),
                                result.getString("cosmetic_id"),
                                equippedCosmetics,
                                selectedWeaponSkins);
                    }
                }
            }
        } catch (SQLException exception) {
            // Wrapped as a CompletionException so the returned future fails with this message and
            // cause.
            throw databaseFailure("读取玩家资料", exception);
        }
        return new ProfileData(playerId, ownedCosmetics, equippedCosmetics, selectedWeaponSkins);
    }

    /**
     * Replaces the player's stored state inside one transaction: it touches the players row,
     * deletes the old rows, and inserts the current ones. If any step fails, the rollback keeps
     * the previous rows intact.
     */
    private void saveBlocking(ProfileData profile) {
        String uuid = profile.playerId().toString();
        try (Connection connection = requireDataSource().getConnection()) {
            boolean originalAutoCommit = connection.getAutoCommit();
            connection.setAutoCommit(false);
            try {
                upsertPlayer(connection, uuid);
                deletePlayerRows(connection, uuid);
                insertOwned(connection, uuid, profile);
                insertSelections(connection, uuid, profile);
                connection.commit();
            } catch (SQLException exception) {
                rollback(connection, exception);
                // Rethrown after the rollback so the outer catch wraps it. The finally block still
                // restores auto-commit before the connection goes back to the pool.
                throw exception;
            } finally {
                connection.setAutoCommit(originalAutoCommit);
            }
        } catch (SQLException exception) {
            throw databaseFailure("保存玩家资料", exception);
        }
    }

    private void deletePlayerRows(Connection connection, String uuid) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(
                "DELETE FROM fc_owned_cosmetics WHERE player_uuid = ?")) {
            statement.setString(1, uuid);
            statement.executeUpdate();
        }
        try (PreparedStatement statement = connection.prepareStatement(
                "DELETE FROM fc_selected_cosmetics WHERE player_uuid = ?")) {
            statement.setString(1, uuid);
            statement.executeUpdate();
        }
    }

    private void insertOwned(Connection connection, String uuid, ProfileData profile) throws SQLException {
        if (profile.ownedCosmetics().isEmpty()) {
            return;
        }
        try (PreparedStatement statement = connection.prepareStatement(
                "INSERT INTO fc_owned_cosmetics(player_uuid, cosmetic_id, granted_at, expires_at) VALUES (?, ?, ?, ?)")) {
            // One timestamp is used for the whole batch. Because rows are deleted and re-inserted,
            // granted_at is reset to the save time on every save.
            long now = Instant.now().toEpochMilli();
            for (String cosmeticId : profile.ownedCosmetics()) {
                statement.setString(1, uuid);
                statement.setString(2, cosmeticId);
                statement.setLong(3, now);
                // An id with no expiration entry gets 0 and is stored as never expiring.
                long expiresAt = profile.ownershipExpirations().getOrDefault(cosmeticId, 0L);
                // 0 marks an ownership without expiry and is stored as NULL.
                if (expiresAt == 0L) {
                    statement.setNull(4, java.sql.Types.BIGINT);
                } else {
                    statement.setLong(4, expiresAt);
                }
                statement.addBatch();
            }
            statement.executeBatch();
        }
    }

    /**
     * Refreshes last_seen. When no row was updated, existence is checked before inserting, so an
     * existing row never reaches the INSERT.
     */
    private void upsertPlayer(Connection connection, String uuid) throws SQLException {
        long now = Instant.now().toEpochMilli();
        try (PreparedStatement update = connection.prepareStatement(
                "UPDATE fc_players SET last_seen = ? WHERE player_uuid = ?")) {
            update.setLong(1, now);
            update.setString(2, uuid);
            if (update.executeUpdate() > 0) {
                return;
            }
        }

        try (PreparedStatement exists = connection.prepareStatement(
                "SELECT player_uuid FROM fc_players WHERE player_uuid = ?")) {
            exists.setString(1, uuid);
            try (ResultSet result = exists.executeQuery()) {
                if (result.next()) {
                    return;
                }
            }
        }

        try (PreparedStatement insert = connection.prepareStatement(
                "INSERT INTO fc_players(player_uuid, last_seen) VALUES (?, ?)")) {
            insert.setString(1, uuid);
            insert.setLong(2, now);
            insert.executeUpdate();
        }
    }

    private Set<UUID> knownPlayerIdsBlocking() {
        Set<UUID> players = new HashSet<>();
        try (Connection connection = requireDataSource().getConnection();
             PreparedStatement statement = connection.prepareStatement("SELECT player_uuid FROM fc_players");
             ResultSet result = statement.executeQuery()) {
            while (result.next()) {
                String raw = result.getString("player_uuid");
                try {
                    // A malformed id is logged and skipped, so one bad row does not fail the whole
                    // list.
                    players.add(UUID.fromString(raw));
                } catch (IllegalArgumentException exception) {
                    this.plugin.getLogger().warning("忽略数据库中的无效玩家 UUID：" + raw);
                }
            }
        } catch (SQLException exception) {
            throw databaseFailure("读取已知玩家列表", exception);
        }
        // Returned as an unmodifiable set.
        return Set.copyOf(players);
    }

    private void insertSelections(Connection connection, String uuid, ProfileData profile) throws SQLException {
        // Skips preparing the statement when there is nothing to insert.
        if (profile.equippedCosmetics().isEmpty() && profile.selectedWeaponSkins().isEmpty()) {
            return;
        }
        try (PreparedStatement statement = connection.prepareStatement(
                "INSERT INTO fc_selected_cosmetics(player_uuid, target_key, cosmetic_id) VALUES (?, ?, ?)")) {
            for (Map.Entry<CosmeticSlot, String> entry : profile.equippedCosmetics().entrySet()) {
                // The target key is the prefix plus the lowercased enum constant name; for
                // example, a constant X_Y is stored as slot:x_y and read back by readSelection.
                addSelection(statement, uuid, "slot:" + entry.getKey().name().toLowerCase(Locale.ROOT), entry.getValue());
            }
            for (Map.Entry<WeaponType, String> entry : profile.selectedWeaponSkins().entrySet()) {
                addSelection(statement, uuid, "weapon:" + entry.getKey().name().toLowerCase(Locale.ROOT), entry.getValue());
            }
            statement.executeBatch();
        }
    }

    private void addSelection(PreparedStatement statement, String uuid, String target, String cosmeticId) throws SQLException {
        statement.setString(1, uuid);
        statement.setString(2, target);
        statement.setString(3, cosmeticId);
        statement.addBatch();
    }

    /**
     * Reverses the key encoding by splitting on the first colon only, uppercasing the remainder,
     * and resolving it with valueOf; for example, weapon:x_y becomes WeaponType X_Y. A key without
     * a colon, with an unknown prefix, or naming a constant that does not exist is logged and
     * dropped, so the rest of the profile still loads.
     */
    private void readSelection(
            String target,
            String cosmeticId,
            EnumMap<CosmeticSlot, String> equippedCosmetics,
            EnumMap<WeaponType, String> selectedWeaponSkins
    ) {
        String[] parts = target.split(":", 2);
        if (parts.length != 2) {
            this.plugin.getLogger().warning("忽略数据库中的无效 target_key：" + target);
            return;
        }
        try {
            if (parts[0].equals("slot")) {
                equippedCosmetics.put(CosmeticSlot.valueOf(parts[1].toUpperCase(Locale.ROOT)), cosmeticId);
            } else if (parts[0].equals("weapon")) {
                selectedWeaponSkins.put(WeaponType.valueOf(parts[1].toUpperCase(Locale.ROOT)), cosmeticId);
            } else {
                this.plugin.getLogger().warning("忽略数据库中的未知 target_key：" + target);
            }
        } catch (IllegalArgumentException invalidEnumEntry) {
            this.plugin.getLogger().warning("忽略数据库中当前版本不支持的 target_key：" + target);
        }
    }

    /**
     * Converts SQLException into the same CompletionException form that the blocking operations
     * use.
     */
    private void migrate(HikariDataSource source) {
        try {
            new DatabaseSchemaMigrator().migrate(source);
        } catch (SQLException exception) {
            throw databaseFailure("初始化数据库结构", exception);
        }
    }

    private HikariConfig createHikariConfig() {
        HikariConfig config = new HikariConfig();
        config.setPoolName("IxlezaCosmetic-Database");
        config.setConnectionTimeout(this.settings.pool().connectionTimeout().toMillis());
        // SQLite runs with exactly one connection and no minimum idle connections. Other databases
        // take their sizes from the pool settings.
        config.setMaximumPoolSize(this.settings.type() == PluginSettings.DatabaseType.SQLITE
                ? 1
                : this.settings.pool().maximumSize());
        config.setMinimumIdle(this.settings.type() == PluginSettings.DatabaseType.SQLITE
                ? 0
                : this.settings.pool().minimumIdle());
        // Uses the connection timeout here too, so creating the pool fails if no first connection
        // succeeds within it.
        config.setInitializationFailTimeout(this.settings.pool().connectionTimeout().toMillis());

        if (this.settings.type() == PluginSettings.DatabaseType.SQLITE) {
            config.setDriverClassName("org.sqlite.JDBC");
            config.setJdbcUrl("jdbc:sqlite:" + this.settings.sqliteFile());
            config.setConnectionTestQuery("SELECT 1");
        } else if (this.settings.type() == PluginSettings.DatabaseType.MYSQL) {
            PluginSettings.Mysql mysql = this.settings.mysql();
            config.setDriverClassName("com.mysql.cj.jdbc.Driver");
            // The MySQL URL pins the connection time zone to UTC and passes the SSL flag through.
            // The following properties turn on the driver's prepared statement cache.
            config.setJdbcUrl("jdbc:mysql://" + mysql.host() + ':' + mysql.port() + '/' + mysql.database()
                    + "?useUnicode=true&characterEncoding=utf8&useSSL=" + mysql.useSsl() + "&connectionTimeZone=UTC");
            config.setUsername(mysql.username());
            config.setPassword(mysql.password());
            config.addDataSourceProperty("cachePrepStmts", "true");
            config.addDataSourceProperty("prepStmtCacheSize", "250");
            config.addDataSourceProperty("prepStmtCacheSqlLimit", "2048");
        } else {
            // Any type other than SQLite or MYSQL takes this branch. It uses the same mysql
            // settings block with the MariaDB driver and maps useSsl to verify-full or disable.
            PluginSettings.Mysql mariadb = this.settings.mysql();
            config.setDriverClassName("org.mariadb.jdbc.Driver");
            config.setJdbcUrl("jdbc:mariadb://" + mariadb.host() + ':' + mariadb.port() + '/' + mariadb.database()
                    + "?useUnicode=true&characterEncoding=utf8&sslMode=" + (mariadb.useSsl() ? "verify-full" : "disable"));
            config.setUsername(mariadb.username());
            config.setPassword(mariadb.password());
        }
        return config;
    }

    /**
     * The action is submitted only after initialization completes. If initialization failed, the
     * action never runs and the returned future fails with the same exception.
     */
    private <T> CompletableFuture<T> afterInitialization(Supplier<T> action) {
        return initialize().thenCompose(ignored -> submit(action));
    }

    /**
     * After close has begun, this fails fast. A RejectedExecutionException from the shut-down
     * executor is turned into a failed future instead of being thrown to the caller.
     */
    private <T> CompletableFuture<T> submit(Supplier<T> action) {
        if (this.closing.get()) {
            return CompletableFuture.failedFuture(new IllegalStateException("数据库已关闭"));
        }
        try {
            return CompletableFuture.supplyAsync(action, this.executor);
        } catch (RejectedExecutionException exception) {
            return CompletableFuture.failedFuture(exception);
        }
    }

    private HikariDataSource requireDataSource() {
        HikariDataSource current = this.dataSource;
        // Reached only if a blocking operation runs before the pool is published.
        if (current == null) {
            throw new IllegalStateException("数据库尚未初始化");
        }
        return current;
    }

    /**
     * Because it is a CompletionException, supplyAsync futures fail with it as-is instead of
     * wrapping it again.
     */
    private CompletionException databaseFailure(String action, SQLException exception) {
        return new CompletionException(action + "失败：" + exception.getMessage(), exception);
    }

    private void rollback(Connection connection, SQLException cause) {
        try {
            connection.rollback();
        } catch (SQLException rollbackFailure) {
            // A rollback failure is attached to the original exception, so the original still
            // propagates.
            cause.addSuppressed(rollbackFailure);
        }
    }

    private ThreadFactory threadFactory() {
        AtomicInteger sequence = new AtomicInteger();
        return runnable -> {
            Thread thread = new Thread(runnable, "IxlezaCosmetic-Database-" + sequence.incrementAndGet());
            // Threads are non-daemon, so they can keep the JVM alive until close shuts the
            // executor down. Exceptions from supplyAsync tasks go into their futures, so this
            // handler sees only exceptions raised outside them.
            thread.setDaemon(false);
            thread.setUncaughtExceptionHandler((ignored, throwable) ->
                    this.plugin.getLogger().severe("数据库线程发生未捕获异常：" + throwable.getMessage()));
            return thread;
        };
    }
}
