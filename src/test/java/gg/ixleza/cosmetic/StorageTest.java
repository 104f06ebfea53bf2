/*
 * Runs the plugin against an external database server and against a hand-built SQLite file.
 * mysqlConfig builds the config text and skips the calling test through assumeTrue when the host
 * variable is unset; the migration test uses SQLite and needs none of the variables. Each server
 * test uses a random player name, so rows left on the shared server by earlier runs do not change
 * the counts. Results are read back after a restart through the console info command, or by
 * querying tables directly over JDBC.
 */
package gg.ixleza.cosmetic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * Job 17: MySQL / MariaDB storage, against the server that .ci/run starts (IXLEZA_TEST_DB_* tell
 * where it is; without them these tests are skipped), and the migration of an old schema.
 */
class StorageTest {
    @TempDir
    Path folder;

    /**
     * The password is a parameter so one test can pass a wrong one; every other value comes from
     * the environment.
     */
    private static String mysqlConfig(String type, String password) {
        assumeTrue(System.getenv("IXLEZA_TEST_DB_HOST") != null, "no test database server configured");
        return """
                database:
                  type: %s
                  mysql:
                    host: %s
                    port: %s
                    database: %s
                    username: %s
                    password: %s
                  pool:
                    connection-timeout-ms: 2000
                """.formatted(type, System.getenv("IXLEZA_TEST_DB_HOST"), System.getenv("IXLEZA_TEST_DB_PORT"),
                System.getenv("IXLEZA_TEST_DB_NAME"), System.getenv("IXLEZA_TEST_DB_USER"), password);
    }

    @ParameterizedTest
    @ValueSource(strings = {"MARIADB", "MYSQL"})
    void profilesRoundTripThroughTheDatabaseServer(String type) throws Exception {
        TestServer.write(folder, "config.yml", mysqlConfig(type, System.getenv("IXLEZA_TEST_DB_PASSWORD")));
        // P plus the first eight characters of a random UUID, giving a new player on each run.
        String name = "P" + UUID.randomUUID().toString().substring(0, 8);
        try (TestServer test = TestServer.start(folder)) {
            test.join(name, "en_us");
            // The 7d grant makes the ownership timed and the equip marks it equipped. The expected
            // line after restart therefore shows one owned, one of them timed, one equipped and no
            // weapon skins.
            test.run("fotiacosmetic grant " + name + " slot head crown 7d", "fotiacosmetic equip " + name + " slot head crown");
        }
        try (TestServer test = TestServer.start(folder)) {
            test.join(name, "en_us");
            assertEquals(List.of("[时装] 拥有：1（限时：1），已装备：1，武器皮肤：0"),
                    TestServer.to("CONSOLE", test.run("fotiacosmetic info " + name)));
        }
    }

    @Test
    void stopClosesThePoolOnlyAfterASaveStillRunning() throws Exception {
        TestServer.write(folder, "config.yml", mysqlConfig("MARIADB", System.getenv("IXLEZA_TEST_DB_PASSWORD")));
        String name = "P" + UUID.randomUUID().toString().substring(0, 8);
        // Not opened in try-with-resources, because it is closed part-way through while the lock
        // is still held.
        TestServer test = TestServer.start(folder);
        String uuid = test.join(name, "en_us").getUniqueId().toString();
        test.run("fotiacosmetic grant " + name + " slot head crown");
        // A separate JDBC connection to the same database, outside the plugin's own pool.
        String url = "jdbc:mariadb://" + System.getenv("IXLEZA_TEST_DB_HOST") + ":" + System.getenv("IXLEZA_TEST_DB_PORT")
                + "/" + System.getenv("IXLEZA_TEST_DB_NAME");
        try (Connection lock = DriverManager.getConnection(url, System.getenv("IXLEZA_TEST_DB_USER"),
                System.getenv("IXLEZA_TEST_DB_PASSWORD"));
             PreparedStatement row = lock.prepareStatement("SELECT player_uuid FROM fc_players WHERE player_uuid = ? FOR UPDATE")) {
            // Must come before the query: in autocommit mode the FOR UPDATE lock would end with
            // the statement instead of lasting until commit.
            lock.setAutoCommit(false);
            row.setString(1, uuid);
            row.executeQuery().close();
            // The grant's save waits for the row lock; the player quits and the server stops meanwhile.
            test.server.run("fotiacosmetic grant " + name + " slot head top_hat");
            // Raw server calls rather than test.run, so nothing waits for output to settle. Five
            // ticks let the second grant get under way before the quit.
            test.server.tick(5);
            test.server.run("quit " + name);
            // Commits after one second from another thread, so test.close below is already under
            // way when the lock is released.
            Thread release = new Thread(() -> {
                try {
                    Thread.sleep(1000);
                    lock.commit();
                } catch (Exception exception) {
                    throw new IllegalStateException(exception);
                }
            });
            release.start();
            // When this returns the stop is complete; the restart below then shows whether the
            // top_hat save got through.
            test.close();
            release.join();
        }
        try (TestServer again = TestServer.start(folder)) {
            again.join(name, "en_us");
            // Two owned (crown and top_hat), none timed because neither grant had a duration, and
            // nothing equipped.
            assertEquals(List.of("[时装] 拥有：2（限时：0），已装备：0，武器皮肤：0"),
                    TestServer.to("CONSOLE", again.run("fotiacosmetic info " + name)));
        }
    }

    @Test
    void aWrongPasswordFailsTheStartWithTheDatabaseMessage() throws Exception {
        TestServer.write(folder, "config.yml", mysqlConfig("MARIADB", "wrong"));
        try (TestServer test = TestServer.startOnly(folder)) {
            // Polls up to 2000 ticks because the failure only comes with the database's reply;
            // startOnly returns before that. "Access denied" is the server's own error text inside
            // the plugin's message.
            assertTrue(test.server.tickUntil(() -> !test.plugin.isEnabled(), 2000));
            assertTrue(test.server.output().stream().anyMatch(line ->
                    line.startsWith("[SEVERE] [IxlezaCosmetic] 数据库初始化失败：") && line.contains("Access denied")), () -> test.server.output().toString());
        }
    }

    @Test
    void anOldSchemaWithoutExpiryIsMigratedToVersionTwo() throws Exception {
        // An empty file at the plugin's data path; write also creates the plugins/IxlezaCosmetic
        // folders, which the JDBC connection below needs.
        TestServer.write(folder, "data.db", "");
        String url = "jdbc:sqlite:" + folder.resolve("plugins/IxlezaCosmetic/data.db");
        // The name-based UUID of "OfflinePlayer:" plus the name, which is how offline-mode players
        // are identified, so the row belongs to the player who joins below.
        String steve = UUID.nameUUIDFromBytes("OfflinePlayer:Steve".getBytes(StandardCharsets.UTF_8)).toString();
        try (Connection connection = DriverManager.getConnection(url)) {
            // The old layout: just this one table, with no expiry column and no schema-version
            // table.
            connection.createStatement().executeUpdate("""
                    CREATE TABLE fc_owned_cosmetics (player_uuid VARCHAR(36) NOT NULL, cosmetic_id VARCHAR(128) NOT NULL,
                        granted_at BIGINT NOT NULL, PRIMARY KEY(player_uuid, cosmetic_id))""");
            try (PreparedStatement insert = connection.prepareStatement("INSERT INTO fc_owned_cosmetics VALUES (?, 'crown', 1)")) {
                insert.setString(1, steve);
                insert.executeUpdate();
            }
        }
        // The migration runs during this start. The info line then shows the old crown as owned
        // and not timed.
        try (TestServer test = TestServer.start(folder)) {
            test.join("Steve", "en_us");
            assertEquals(List.of("[时装] 拥有：1（限时：0），已装备：0，武器皮肤：0"),
                    TestServer.to("CONSOLE", test.run("fotiacosmetic info Steve")));
        }
        try (Connection connection = DriverManager.getConnection(url);
             ResultSet version = connection.createStatement().executeQuery("SELECT schema_version FROM fc_schema_meta");
             ResultSet players = connection.createStatement().executeQuery("SELECT COUNT(*) FROM fc_players")) {
            // The migrated database reports schema version 2, and one fc_players row exists for
            // the joined player.
            assertEquals(2, version.getInt(1));
            assertEquals(1, players.getInt(1));
        }
    }
}
