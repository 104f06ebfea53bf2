/*
 * Brings the cosmetic tables to schema version 2 over a single connection. It first makes sure the
 * meta table exists, reads the stored version (0 when no row exists), and stops on any version
 * newer than 2. It then creates the current tables. For databases below version 2 it adds the
 * expires_at column if it is missing, registers players who already have stored rows, and records
 * version 2. On a database already at version 2, only the CREATE TABLE IF NOT EXISTS statements
 * run.
 */
package gg.ixleza.cosmetic.storage;

import com.zaxxer.hikari.HikariDataSource;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Set;

final class DatabaseSchemaMigrator {
    /**
     * The highest version this code accepts and the version it writes. A stored version above it
     * aborts migration with an IllegalStateException.
     */
    private static final int SCHEMA_VERSION = 2;

    void migrate(HikariDataSource source) throws SQLException {
        try (Connection connection = source.getConnection(); Statement statement = connection.createStatement()) {
            statement.executeUpdate("""
                    CREATE TABLE IF NOT EXISTS fc_schema_meta (
                        id INTEGER PRIMARY KEY,
                        schema_version INTEGER NOT NULL
                    )""");
            // Read only after the meta table is created, so this query cannot fail on a missing
            // table.
            int version = readSchemaVersion(connection);
            if (version > SCHEMA_VERSION) {
                throw new IllegalStateException("数据库结构版本 " + version + " 高于插件支持的 " + SCHEMA_VERSION);
            }
            // Tables are created before the column check. A freshly created fc_owned_cosmetics
            // already has expires_at, so the probe finds it and the ALTER is skipped.
            createCurrentTables(statement);
            // Covers tables created before the expiration column was part of the schema. The probe
            // keeps the ALTER from running twice.
            if (version < 2 && !expirationColumnExists(connection)) {
                statement.executeUpdate("ALTER TABLE fc_owned_cosmetics ADD COLUMN expires_at BIGINT NULL");
            }
            if (version < 2) {
                // Runs only when upgrading from below 2, so the registry is seeded once.
                seedPlayerRegistry(connection);
            }
            // Receives the old version so the write is skipped when the stored version is already
            // current.
            writeSchemaVersion(connection, version);
        }
    }

    private void createCurrentTables(Statement statement) throws SQLException {
        statement.executeUpdate("""
                CREATE TABLE IF NOT EXISTS fc_owned_cosmetics (
                    player_uuid VARCHAR(36) NOT NULL,
                    cosmetic_id VARCHAR(128) NOT NULL,
                    granted_at BIGINT NOT NULL,
                    expires_at BIGINT NULL,
                    PRIMARY KEY(player_uuid, cosmetic_id)
                )""");
        statement.executeUpdate("""
                CREATE TABLE IF NOT EXISTS fc_selected_cosmetics (
                    player_uuid VARCHAR(36) NOT NULL,
                    target_key VARCHAR(64) NOT NULL,
                    cosmetic_id VARCHAR(128) NOT NULL,
                    PRIMARY KEY(player_uuid, target_key)
                )""");
        statement.executeUpdate("""
                CREATE TABLE IF NOT EXISTS fc_players (
                    player_uuid VARCHAR(36) NOT NULL PRIMARY KEY,
                    last_seen BIGINT NOT NULL
                )""");
    }

    /**
     * Tries to update row id 1 and falls back to an insert. For a fresh database with version 0,
     * the meta table is empty, the UPDATE changes 0 rows, and the INSERT adds (1, 2).
     */
    private void writeSchemaVersion(Connection connection, int previousVersion) throws SQLException {
        if (previousVersion >= SCHEMA_VERSION) {
            return;
        }
        try (PreparedStatement update = connection.prepareStatement(
                "UPDATE fc_schema_meta SET schema_version = ? WHERE id = 1")) {
            update.setInt(1, SCHEMA_VERSION);
            if (update.executeUpdate() > 0) {
                return;
            }
        }
        try (PreparedStatement insert = connection.prepareStatement(
                "INSERT INTO fc_schema_meta(id, schema_version) VALUES (1, ?)")) {
            insert.setInt(1, SCHEMA_VERSION);
            insert.executeUpdate();
        }
    }

    // Registers every player that already has stored cosmetics, with last_seen 0.
    private void seedPlayerRegistry(Connection connection) throws SQLException {
        // The set collects each player id once. UNION also removes duplicates across both tables.
        Set<String> playerIds = new HashSet<>();
        try (PreparedStatement statement = connection.prepareStatement("""
                SELECT player_uuid FROM fc_owned_cosmetics
                UNION
                SELECT player_uuid FROM fc_selected_cosmetics
                """); ResultSet result = statement.executeQuery()) {
            while (result.next()) {
                playerIds.add(result.getString("player_uuid"));
            }
        }

        // Each id is checked before inserting, so already-registered players keep their last_seen
        // and no duplicate primary key is inserted.
        try (PreparedStatement exists = connection.prepareStatement(
                "SELECT player_uuid FROM fc_players WHERE player_uuid = ?"); PreparedStatement insert = connection.prepareStatement(
                "INSERT INTO fc_players(player_uuid, last_seen) VALUES (?, ?)")) {
            for (String playerId : playerIds) {
                exists.setString(1, playerId);
                try (ResultSet result = exists.executeQuery()) {
                    if (result.next()) {
                        continue;
                    }
                }
                insert.setString(1, playerId);
                insert.setLong(2, 0L);
                insert.executeUpdate();
            }
        }
    }

    /**
     * Probes for the column with a WHERE clause that never matches, so no rows are read. Any
     * SQLException is taken to mean the column is absent.
     */
    private boolean expirationColumnExists(Connection connection) {
        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT expires_at FROM fc_owned_cosmetics WHERE 1 = 0")) {
            statement.executeQuery();
            return true;
        } catch (SQLException ignored) {
            return false;
        }
    }

    private int readSchemaVersion(Connection connection) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT schema_version FROM fc_schema_meta WHERE id = 1"); ResultSet result = statement.executeQuery()) {
            return result.next() ? result.getInt(1) : 0;
        }
    }
}
