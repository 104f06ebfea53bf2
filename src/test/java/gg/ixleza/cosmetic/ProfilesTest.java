/*
 * Drives a booted server through console commands and checks that cosmetic ownership reaches
 * storage. One test grants, quits and restarts in the same temporary folder. The other deletes the
 * stored rows behind the running plugin and waits for the autosave to write them again from the
 * online profile. The SQLite file in the data folder is read directly over JDBC.
 */
package gg.ixleza.cosmetic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 2: profiles load on join, save on quit and stop, autosave, and outlive a restart. */
class ProfilesTest {
    @TempDir
    Path folder;

    @Test
    void aGrantIsKeptAcrossQuitAndRestart() throws Exception {
        // Both starts use the same folder, so the second server opens the database the first one
        // wrote after the quit and the stop.
        try (TestServer test = TestServer.start(folder)) {
            test.join("Steve", "en_us");
            test.run("fotiacosmetic grant Steve slot head crown", "quit Steve");
        }
        try (TestServer test = TestServer.start(folder)) {
            test.join("Steve", "en_us");
            List<String> info = TestServer.to("CONSOLE", test.run("fotiacosmetic info Steve"));
            assertTrue(info.getFirst().contains("拥有：1"), info::toString);
        }
    }

    @Test
    void theAutosaveWritesOnlineProfilesBackAtItsInterval() throws Exception {
        // A one-second interval, so the autosave comes round well inside the 200-tick budget
        // below.
        TestServer.write(folder, "config.yml", "profile:\n  autosave-seconds: 1\n");
        try (TestServer test = TestServer.start(folder)) {
            test.join("Steve", "en_us");
            test.run("fotiacosmetic grant Steve slot head crown");
            String url = "jdbc:sqlite:" + test.dataFolder().toPath().resolve("data.db");
            try (Connection connection = DriverManager.getConnection(url)) {
                // With the player still online, the in-memory profile is the only copy left, so
                // the count can only return to 1 if the autosave writes it back.
                connection.createStatement().executeUpdate("DELETE FROM fc_owned_cosmetics");
                assertEquals(0, owned(connection));
                assertTrue(test.server.tickUntil(() -> owned(connection) == 1, 200));
            }
        }
    }

    /**
     * Counts ownership rows over the test's own connection. SQLException is rethrown unchecked so
     * the method can be called from the tickUntil lambda.
     */
    private static int owned(Connection connection) {
        try (ResultSet rows = connection.createStatement().executeQuery("SELECT COUNT(*) FROM fc_owned_cosmetics")) {
            return rows.getInt(1);
        } catch (java.sql.SQLException exception) {
            throw new IllegalStateException(exception);
        }
    }
}
