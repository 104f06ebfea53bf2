package gg.ixleza.cosmetic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gg.ixleza.cosmetic.api.IxlezaCosmeticApi;
import gg.ixleza.cosmetic.api.event.CosmeticOwnershipChangeEvent;
import gg.ixleza.cosmetic.api.event.CosmeticOwnershipChangedEvent;
import gg.ixleza.cosmetic.api.event.CosmeticProfileLoadedEvent;
import gg.ixleza.cosmetic.api.event.CosmeticSelectionChangeEvent;
import gg.ixleza.cosmetic.api.model.CosmeticSlot;
import gg.ixleza.cosmetic.api.model.OperationStatus;
import gg.ixleza.cosmetic.api.model.RenderMode;
import gg.ixleza.cosmetic.api.model.WeaponType;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 16: the API as another plug-in reaches it, with its events and statuses. */
class ApiTest {
    @TempDir
    Path folder;

    /** Another plug-in: it vetoes top_hat grants and selections of storm_trident, and records what it hears. */
    public static final class Caller extends JavaPlugin implements Listener {
        final List<String> heard = new ArrayList<>();

        @Override
        public void onEnable() {
            getServer().getPluginManager().registerEvents(this, this);
        }

        @EventHandler
        public void onGrant(CosmeticOwnershipChangeEvent event) {
            event.setCancelled(event.cosmetic().id().equals("top_hat"));
        }

        @EventHandler
        public void onSelect(CosmeticSelectionChangeEvent event) {
            event.setCancelled(event.nextCosmetic() != null && event.nextCosmetic().id().equals("storm_trident"));
        }

        @EventHandler
        public void onGranted(CosmeticOwnershipChangedEvent event) {
            heard.add("granted " + event.cosmetic().id());
        }

        @EventHandler
        public void onLoaded(CosmeticProfileLoadedEvent event) {
            heard.add("loaded " + event.player().getName());
        }
    }

    private static <T> T await(TestServer test, CompletableFuture<T> future) {
        assertTrue(test.server.tickUntil(future::isDone, 400));
        return future.join();
    }

    private static OperationStatus status(TestServer test, CompletableFuture<gg.ixleza.cosmetic.api.model.CosmeticOperationResult> call) {
        return await(test, call).status();
    }

    @Test
    void anotherPluginGetsTheServiceOnceReadyAndUsesIt() throws Exception {
        try (TestServer test = TestServer.startOnly(folder)) {
            assertNull(Bukkit.getServicesManager().load(IxlezaCosmeticApi.class));
            assertTrue(test.server.tickUntil(() -> test.plugin.runtimeState().ready(), 400));
            IxlezaCosmeticApi api = Bukkit.getServicesManager().load(IxlezaCosmeticApi.class);
            assertEquals(10, api.cosmetics().size());
            assertEquals("slot:head", api.cosmetic("crown").orElseThrow().target().key());
            Player steve = test.join("Steve", "en_us");
            assertEquals(OperationStatus.SUCCESS, status(test, api.grant(steve.getUniqueId(), "crown")));
            assertEquals(OperationStatus.SUCCESS, status(test, api.equip(steve.getUniqueId(), "crown")));
            assertEquals("crown", api.onlineSnapshot(steve.getUniqueId()).orElseThrow().equippedCosmetics().get(CosmeticSlot.HEAD));
            UUID offline = UUID.randomUUID();
            assertEquals(OperationStatus.SUCCESS, status(test, api.grantUntil(offline, "top_hat", Instant.now().plusSeconds(600))));
            assertTrue(await(test, api.loadSnapshot(offline)).cosmeticExpirations().containsKey("top_hat"));
            assertEquals(RenderMode.HIDDEN, api.renderMode("default", "hidden_world", CosmeticSlot.HEAD));
            assertEquals(RenderMode.VIRTUAL, api.weaponRenderMode("default", "world", WeaponType.SWORD));
            assertEquals(OperationStatus.SUCCESS, status(test, api.unequip(steve.getUniqueId(), CosmeticSlot.HEAD)));
        }
    }

    @Test
    void changeEventsCanVetoAndChangedEventsFollowTheSave() throws Exception {
        try (TestServer test = TestServer.start(folder)) {
            Caller caller = new Caller();
            test.server.add(caller, "Caller");
            test.server.enablePlugins();
            IxlezaCosmeticApi api = test.plugin.api();
            Player steve = test.join("Steve", "en_us");
            assertEquals(List.of("loaded Steve"), caller.heard);
            assertEquals(OperationStatus.CANCELLED, status(test, api.grant(steve.getUniqueId(), "top_hat")));
            assertEquals(OperationStatus.SUCCESS, status(test, api.grant(steve.getUniqueId(), "storm_trident")));
            assertEquals(OperationStatus.CANCELLED,
                    status(test, api.selectWeaponSkin(steve.getUniqueId(), WeaponType.TRIDENT, "storm_trident")));
            assertEquals(List.of("loaded Steve", "granted storm_trident"), caller.heard);
            assertFalse(api.onlineSnapshot(steve.getUniqueId()).orElseThrow().ownedCosmetics().contains("top_hat"));
        }
    }

    @Test
    void eachRefusalHasItsStatus() throws Exception {
        try (TestServer test = TestServer.start(folder)) {
            IxlezaCosmeticApi api = test.plugin.api();
            // While the database is locked, a joining player's profile cannot load yet.
            String url = "jdbc:sqlite:" + test.dataFolder().toPath().resolve("data.db");
            try (Connection lock = DriverManager.getConnection(url)) {
                lock.createStatement().execute("BEGIN EXCLUSIVE TRANSACTION");
                Player loading = test.server.join("Alex", "en_us");
                assertEquals(OperationStatus.NOT_READY, status(test, api.grant(loading.getUniqueId(), "crown")));
                lock.createStatement().execute("ROLLBACK");
            }
            UUID steve = test.join("Steve", "en_us").getUniqueId();
            await(test, api.grant(steve, "crown"));
            await(test, api.equip(steve, "crown"));
            assertEquals(OperationStatus.COSMETIC_NOT_FOUND, status(test, api.grant(steve, "nothing")));
            assertEquals(OperationStatus.ALREADY_OWNED, status(test, api.grant(steve, "crown")));
            assertEquals(OperationStatus.NOT_OWNED, status(test, api.revoke(steve, "top_hat")));
            assertEquals(OperationStatus.ALREADY_SELECTED, status(test, api.equip(steve, "crown")));
            assertEquals(OperationStatus.NOT_SELECTED, status(test, api.clearWeaponSkin(steve, WeaponType.SWORD)));
            assertEquals(OperationStatus.TARGET_MISMATCH, status(test, api.selectWeaponSkin(steve, WeaponType.SWORD, "crown")));
            assertEquals(OperationStatus.INVALID_REQUEST,
                    status(test, api.grantUntil(steve, "top_hat", Instant.now().minusSeconds(60))));
            assertEquals(OperationStatus.INVALID_REQUEST, status(test, api.unequip(steve, null)));
        }
    }

    @Test
    void aFailedSaveIsRolledBackAndTheOnlinePlayerTold() throws Exception {
        try (TestServer test = TestServer.start(folder)) {
            UUID steve = test.join("Steve", "en_us").getUniqueId();
            String url = "jdbc:sqlite:" + test.dataFolder().toPath().resolve("data.db");
            try (Connection connection = DriverManager.getConnection(url)) {
                connection.createStatement().executeUpdate("DROP TABLE fc_owned_cosmetics");
            }
            int mark = test.server.output().size();
            assertEquals(OperationStatus.STORAGE_ERROR, status(test, test.plugin.api().grant(steve, "crown")));
            test.settle();
            assertTrue(test.server.outputSince(mark).contains(
                    "[Steve] [Cosmetic] Your cosmetics could not be saved, the change was undone."));
            assertFalse(test.plugin.api().onlineSnapshot(steve).orElseThrow().ownedCosmetics().contains("crown"));
        }
    }
}
