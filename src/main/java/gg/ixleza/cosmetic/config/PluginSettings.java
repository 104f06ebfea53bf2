/*
 * Reads config.yml through Bukkit and turns it into nested, validated records. load reloads the
 * file, accepts only config-version 1, resolves the SQLite path and rejects any that leave the
 * data folder, and range-checks every number. It then builds the Pool, Database, Profile, Render
 * and Gui records. Each invalid value throws IllegalArgumentException naming its config path, and
 * the compact constructors repeat the null and blank checks for records built directly.
 */
package gg.ixleza.cosmetic.config;

import java.nio.file.Path;
import java.time.Duration;
import java.util.Locale;
import java.util.Objects;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Fully typed view of validated config.yml. Absolute SQLite paths must remain inside the plugin data folder.
 */
public record PluginSettings(
        String serverId,
        String defaultLocale,
        Database database,
        Profile profile,
        Render render,
        Gui gui
) {
    /**
     * Applies the same non-blank and non-null rules when settings are built without going through
     * load.
     */
    public PluginSettings {
        requireText(serverId, "server-id");
        requireText(defaultLocale, "default-locale");
        Objects.requireNonNull(database, "database");
        Objects.requireNonNull(profile, "profile");
        Objects.requireNonNull(render, "render");
        Objects.requireNonNull(gui, "gui");
    }

    public static PluginSettings load(JavaPlugin plugin) {
        // Reloads from disk first, so edits made since the last load are picked up.
        plugin.reloadConfig();
        FileConfiguration config = plugin.getConfig();
        // A missing config-version counts as 1.
        int configVersion = config.getInt("config-version", 1);
        if (configVersion != 1) {
            throw new IllegalArgumentException("不支持的 config-version：" + configVersion + "，当前仅支持 1");
        }

        // Made absolute and normalized so the startsWith containment check compares like with
        // like.
        Path dataFolder = plugin.getDataFolder().toPath().toAbsolutePath().normalize();
        // The value is trimmed here, so a whitespace-only server-id becomes empty and is rejected
        // by the constructor.
        String serverId = config.getString("server-id", "default").trim();
        // For example, "zh-CN" becomes "zh_cn".
        String defaultLocale = normalizeLocale(config.getString("default-locale", "zh_cn"));
        DatabaseType databaseType = enumValue(
                DatabaseType.class, config.getString("database.type", "SQLITE"), "database.type");

        String sqliteName = config.getString("database.sqlite.file", "data.db");
        // Path.startsWith compares whole name elements. So "sub/data.db" stays inside the data
        // folder, while "../data.db" or an absolute path elsewhere throws below.
        Path sqliteFile = dataFolder.resolve(sqliteName).normalize();
        if (!sqliteFile.startsWith(dataFolder)) {
            throw new IllegalArgumentException("database.sqlite.file 必须位于插件数据目录内");
        }

        Pool pool = new Pool(
                positive(config.getInt("database.pool.maximum-size", 6), "database.pool.maximum-size"),
                nonNegative(config.getInt("database.pool.minimum-idle", 1), "database.pool.minimum-idle"),
                Duration.ofMillis(positive(config.getLong("database.pool.connection-timeout-ms", 10_000L),
                        "database.pool.connection-timeout-ms"))
        );
        // For example, minimum-idle 8 with maximum-size 6 is rejected.
        if (pool.minimumIdle() > pool.maximumSize()) {
            throw new IllegalArgumentException("database.pool.minimum-idle 不能大于 maximum-size");
        }

        Database database = new Database(
                databaseType,
                sqliteFile,
                new Mysql(
                        config.getString("database.mysql.host", "127.0.0.1"),
                        positive(config.getInt("database.mysql.port", 3306), "database.mysql.port"),
                        config.getString("database.mysql.database", "minecraft"),
                        config.getString("database.mysql.username", "root"),
                        config.getString("database.mysql.password", ""),
                        config.getBoolean("database.mysql.use-ssl", false)
                ),
                pool
        );

        // Autosave may be 0 because it only has to be non-negative; the other two intervals must
        // be positive.
        Profile profile = new Profile(
                Duration.ofSeconds(positive(config.getLong("profile.load-timeout-seconds", 10L),
                        "profile.load-timeout-seconds")),
                Duration.ofSeconds(nonNegative(config.getLong("profile.autosave-seconds", 120L),
                        "profile.autosave-seconds")),
                Duration.ofSeconds(positive(config.getLong("profile.expiration-check-seconds", 30L),
                        "profile.expiration-check-seconds"))
        );

        Render render = new Render(
                positive(config.getDouble("render.view-distance", 64D), "render.view-distance"),
                positive(config.getInt("render.accessory-update-ticks", 2), "render.accessory-update-ticks"),
                config.getBoolean("render.respect-player-visibility", true),
                config.getBoolean("render.actual-equipment.re-equip-after-death", true),
                config.getBoolean("render.actual-equipment.restore-on-quit", true)
        );

        // A cooldown of 0 is allowed.
        Gui gui = new Gui(nonNegative(config.getLong("gui.click-cooldown-ms", 150L),
                "gui.click-cooldown-ms"));
        return new PluginSettings(serverId, defaultLocale, database, profile, render, gui);
    }

    /**
     * Trims, replaces hyphens with underscores and lowercases; null or blank input throws.
     */
    public static String normalizeLocale(String locale) {
        return requireText(locale, "locale").trim().replace('-', '_').toLowerCase(Locale.ROOT);
    }

    /**
     * Trims and uppercases before the lookup, so " mysql" gives MYSQL. A blank or unknown value is
     * re-thrown with its config path and raw text.
     */
    private static <E extends Enum<E>> E enumValue(Class<E> type, String raw, String path) {
        try {
            return Enum.valueOf(type, requireText(raw, path).trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException exception) {
            throw new IllegalArgumentException(path + " 的值无效：" + raw, exception);
        }
    }

    private static int positive(int value, String path) {
        if (value <= 0) throw new IllegalArgumentException(path + " 必须大于 0");
        return value;
    }

    private static long positive(long value, String path) {
        if (value <= 0L) throw new IllegalArgumentException(path + " 必须大于 0");
        return value;
    }

    private static double positive(double value, String path) {
        // Also rejects NaN and infinity, which would pass a plain comparison with zero.
        if (!Double.isFinite(value) || value <= 0D) {
            throw new IllegalArgumentException(path + " 必须是大于 0 的有限数值");
        }
        return value;
    }

    private static int nonNegative(int value, String path) {
        if (value < 0) throw new IllegalArgumentException(path + " 不能小于 0");
        return value;
    }

    private static long nonNegative(long value, String path) {
        if (value < 0L) throw new IllegalArgumentException(path + " 不能小于 0");
        return value;
    }

    /**
     * Returns the value unchanged and untrimmed; callers trim it when they need to.
     */
    private static String requireText(String value, String path) {
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException(path + " 不能为空");
        }
        return value;
    }

    public enum DatabaseType {SQLITE, MYSQL, MARIADB}

    /**
     * sqliteFile is required even for MySQL and MariaDB, and load always fills it.
     */
    public record Database(DatabaseType type, Path sqliteFile, Mysql mysql, Pool pool) {
        public Database {
            Objects.requireNonNull(type, "type");
            Objects.requireNonNull(sqliteFile, "sqliteFile");
            Objects.requireNonNull(mysql, "mysql");
            Objects.requireNonNull(pool, "pool");
        }
    }

    public record Mysql(
            String host,
            int port,
            String database,
            String username,
            String password,
            boolean useSsl
    ) {
        /**
         * The password may be empty but must not be null.
         */
        public Mysql {
            requireText(host, "database.mysql.host");
            requireText(database, "database.mysql.database");
            requireText(username, "database.mysql.username");
            Objects.requireNonNull(password, "password");
        }
    }

    public record Pool(int maximumSize, int minimumIdle, Duration connectionTimeout) {
    }

    public record Profile(Duration loadTimeout, Duration autosaveInterval, Duration expirationCheckInterval) {
    }

    public record Render(
            double viewDistance,
            int accessoryUpdateTicks,
            boolean respectPlayerVisibility,
            boolean reEquipAfterDeath,
            boolean restoreOnQuit
    ) {
    }

    public record Gui(long clickCooldownMillis) {
    }
}
