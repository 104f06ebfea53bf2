/*
 * Runs every /fotiacosmetic subcommand through the server's own command dispatch, mostly as the
 * console, and checks both the text reply and the stored profile. Console replies come in the
 * server's default language, while a player with en_us gets English, so the expected strings
 * differ by sender. Profile state is read back through loadSnapshot after each command, which
 * makes grants to a player who never joined checkable. Refusals are checked as exact one-line
 * replies, so each bad input must produce a single message and change nothing.
 */
package gg.ixleza.cosmetic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gg.ixleza.cosmetic.api.model.CosmeticSlot;
import gg.ixleza.cosmetic.api.model.PlayerCosmeticSnapshot;
import gg.ixleza.cosmetic.api.model.WeaponType;
import gg.ixleza.cosmetic.gui.CosmeticMenuHolder;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 3-8 and 10: every /fotiacosmetic subcommand as the server dispatches it, and its refusals. */
class CommandsTest {
    /**
     * A fixed UUID of a player who never joins, used to show that grants by UUID work for offline
     * players.
     */
    private static final UUID OFFLINE = UUID.fromString("4b2c0a73-0000-3000-8000-000000000001");

    @TempDir
    Path folder;

    /**
     * TestServer.to keeps only lines addressed to the named receiver and strips its tag, so
     * "[CONSOLE] [时装] x" comes back as "[时装] x".
     */
    private static List<String> console(TestServer test, String... lines) {
        return TestServer.to("CONSOLE", test.run(lines));
    }

    /**
     * join waits for the load to finish, so the snapshot includes every command run before it.
     */
    private static PlayerCosmeticSnapshot snapshot(TestServer test, UUID player) {
        return test.plugin.profiles().loadSnapshot(player).join();
    }

    @Test
    void grantGivesPermanentTimedOfflineAndEveryoneGrants() throws Exception {
        try (TestServer test = TestServer.start(folder)) {
            Player steve = test.join("Steve", "en_us");
            test.join("Alex", "en_us");
            // Covers each grant form: permanent by default, a relative 1d12h, an absolute ISO
            // instant, an offline UUID, and "*" for every online player.
            List<String> replies = console(test, "fotiacosmetic grant Steve slot head crown",
                    "fotiacosmetic grant Steve slot head top_hat 1d12h",
                    "fotiacosmetic grant Alex slot head crown 2099-01-01T00:00:00Z",
                    "fotiacosmetic grant " + OFFLINE + " weapon sword flame_blade",
                    "fotiacosmetic grant * slot back angel_wings");
            assertTrue(replies.contains("[时装] 已永久给予 Steve 时装 crown。"), replies::toString);
            // The everyone-grant reports its totals: two online players, two profiles updated,
            // none unchanged and none failed.
            assertTrue(replies.contains("[时装] 已向全部玩家发放 angel_wings：共 2 人，更新 2，未变 0，失败 0。"), replies::toString);
            PlayerCosmeticSnapshot profile = snapshot(test, steve.getUniqueId());
            assertTrue(profile.ownedCosmetics().containsAll(List.of("crown", "top_hat", "angel_wings")));
            // Of Steve's three grants only top_hat has an expiry; crown is permanent and the
            // ISO-timed grant went to Alex.
            assertEquals(1, profile.cosmeticExpirations().size());
            assertTrue(snapshot(test, OFFLINE).ownedCosmetics().contains("flame_blade"));
        }
    }

    @Test
    void grantRefusesWhatIsWrong() throws Exception {
        try (TestServer test = TestServer.start(folder)) {
            test.join("Steve", "en_us");
            console(test, "fotiacosmetic grant Steve slot head crown");
            // The five bad commands are, in order, a bad duration, an unknown player, an unknown
            // cosmetic, a cosmetic whose target differs, and an unknown slot name.
            assertEquals(List.of(
                    "[时装] 无效的时长 abc。请使用 permanent、7d、1d12h 这样的时长或 ISO 时间。",
                    "[时装] 找不到玩家 Nobody。",
                    "[时装] 时装 nothing 不存在。",
                    "[时装] 时装 flame_blade 属于 weapon:sword，而不是 slot:head。",
                    "[时装] 未知的部位或武器：slot:hat。"),
                    console(test, "fotiacosmetic grant Steve slot head crown abc",
                            "fotiacosmetic grant Nobody slot head crown",
                            "fotiacosmetic grant Steve slot head nothing",
                            "fotiacosmetic grant Steve slot head flame_blade",
                            "fotiacosmetic grant Steve slot hat crown"));
            // Granting crown a second time is refused rather than counted as a new grant.
            assertEquals(List.of("[时装] 该玩家已拥有此时装。"), console(test, "fotiacosmetic grant Steve slot head crown"));
        }
    }

    @Test
    void revokeEquipAndUnequipChangeTheProfile() throws Exception {
        try (TestServer test = TestServer.start(folder)) {
            Player steve = test.join("Steve", "en_us");
            console(test, "fotiacosmetic grant Steve slot head crown", "fotiacosmetic grant Steve weapon sword flame_blade",
                    "fotiacosmetic grant Steve slot head top_hat");
            console(test, "fotiacosmetic equip Steve slot head crown", "fotiacosmetic equip Steve weapon sword flame_blade");
            PlayerCosmeticSnapshot equipped = snapshot(test, steve.getUniqueId());
            assertEquals("crown", equipped.equippedCosmetics().get(CosmeticSlot.HEAD));
            assertEquals("flame_blade", equipped.selectedWeaponSkins().get(WeaponType.SWORD));
            // top_hat can be revoked while another head cosmetic is equipped, since it was never
            // equipped itself.
            assertEquals(List.of("[时装] 已收回 Steve 的时装 top_hat。"), console(test, "fotiacosmetic revoke Steve slot head top_hat"));
            console(test, "fotiacosmetic unequip Steve slot head", "fotiacosmetic unequip Steve weapon sword");
            PlayerCosmeticSnapshot cleared = snapshot(test, steve.getUniqueId());
            assertFalse(cleared.ownedCosmetics().contains("top_hat"));
            assertTrue(cleared.equippedCosmetics().isEmpty() && cleared.selectedWeaponSkins().isEmpty());
            // Each repeated operation is refused with one line: revoke and equip of a cosmetic no
            // longer owned, and unequip of an empty slot.
            assertEquals(List.of("[时装] 该玩家未拥有此时装。"), console(test, "fotiacosmetic revoke Steve slot head top_hat"));
            assertEquals(List.of("[时装] 该玩家未拥有此时装。"), console(test, "fotiacosmetic equip Steve slot head top_hat"));
            assertEquals(List.of("[时装] 该位置没有装备任何时装。"), console(test, "fotiacosmetic unequip Steve slot head"));
            // Steve still owns crown and flame_blade; nothing is timed, equipped or selected as a
            // weapon skin.
            assertEquals(List.of("[时装] 拥有：2（限时：0），已装备：0，武器皮肤：0"), console(test, "fotiacosmetic info Steve"));
        }
    }

    @Test
    void reloadTakesNewContentRefusesStorageChangesAndClosesMenus() throws Exception {
        try (TestServer test = TestServer.start(folder)) {
            Player steve = test.join("Steve", "en_us");
            // Running the command with no subcommand as Steve opens his menu.
            test.run("fotiacosmetic grant Steve slot head crown", "as Steve fotiacosmetic");
            assertInstanceOf(CosmeticMenuHolder.class, steve.getOpenInventory().getTopInventory().getHolder());
            Path catalog = test.dataFolder().toPath().resolve("cosmetics/default.yml");
            // Renames the crown's English name in the shipped catalog file so the reload can be
            // seen in the menu.
            Files.writeString(catalog, Files.readString(catalog).replace("en_us: \"Crown\"", "en_us: \"Royal Crown\""));
            assertEquals(List.of("[时装] 配置已重新加载。"), console(test, "fotiacosmetic reload"));
            // Reloading closes open menus, so no menu keeps showing the old catalog.
            assertFalse(steve.getOpenInventory().getTopInventory().getHolder() instanceof CosmeticMenuHolder);
            assertTrue(test.run("as Steve fotiacosmetic", "menu Steve").contains("  19: Royal Crown (GOLDEN_HELMET) | A shining golden crown / Click to equip"));

            Path config = test.dataFolder().toPath().resolve("config.yml");
            String original = Files.readString(config);
            // Changing the storage type cannot be applied by reload; the console is told it failed
            // and the old config stays in use.
            Files.writeString(config, original.replace("type: SQLITE", "type: MYSQL"));
            List<String> refused = test.run("fotiacosmetic reload");
            assertTrue(refused.contains("[SEVERE] [IxlezaCosmetic] 重新加载配置失败：数据库配置已变化，需要重启服务器后生效"));
            assertTrue(refused.contains("[CONSOLE] [时装] 重新加载失败，仍在使用原有配置，请查看控制台。"));
            // Starts again from the saved original text so only the autosave interval differs, and
            // that change is refused too.
            Files.writeString(config, original.replace("autosave-seconds: 120", "autosave-seconds: 60"));
            assertTrue(test.run("fotiacosmetic reload").contains(
                    "[SEVERE] [IxlezaCosmetic] 重新加载配置失败：profile 加载/自动保存/到期检查配置已变化，需要重启服务器后生效"));
        }
    }

    @Test
    void helpOpenTabCompletionAndPermissions() throws Exception {
        try (TestServer test = TestServer.start(folder)) {
            Player steve = test.join("Steve", "en_us");
            Player alex = test.join("Alex", "en_us");
            assertTrue(console(test, "fotiacosmetic help").getFirst().startsWith("[时装] 时装指令："));
            // The console gets a player-only refusal, since the bare command opens a menu.
            assertEquals(List.of("[时装] 只有玩家可以使用此功能。"), console(test, "fotiacosmetic"));
            assertEquals(List.of("[Cosmetic] You do not have permission to do that."),
                    TestServer.to("Alex", test.run("as Alex fotiacosmetic open Steve")));
            // After op, Alex can open Steve's menu and his own.
            test.run("op Alex", "as Alex fotiacosmetic open Steve", "as Alex fotiacosmetic");
            assertInstanceOf(CosmeticMenuHolder.class, steve.getOpenInventory().getTopInventory().getHolder());
            assertInstanceOf(CosmeticMenuHolder.class, alex.getOpenInventory().getTopInventory().getHolder());

            // The console sees all eight subcommands in alphabetical order.
            assertEquals(List.of("equip", "grant", "help", "info", "open", "reload", "revoke", "unequip"),
                    test.server.complete(test.server.console(), "fotiacosmetic "));
            assertEquals(List.of("Steve"), test.server.complete(test.server.console(), "fotiacosmetic grant St"));
            assertEquals(List.of("slot", "weapon"), test.server.complete(test.server.console(), "fotiacosmetic grant Steve "));
            assertTrue(test.server.complete(test.server.console(), "fotiacosmetic grant Steve weapon ").contains("trident"));
            assertEquals(List.of("crown", "top_hat"),
                    test.server.complete(test.server.console(), "fotiacosmetic grant Steve slot head "));
            // A non-op player is offered only the two subcommands open to him.
            assertEquals(List.of("help", "open"), test.server.complete(steve, "fotiacosmetic "));
        }
    }

    @Test
    void aTimedGrantRunningOutWhileOnlineIsRevokedAndUnequipped() throws Exception {
        // Checks expiries every second so a two-second grant runs out within the tick limit.
        TestServer.write(folder, "config.yml", "profile:\n  expiration-check-seconds: 1\n");
        try (TestServer test = TestServer.start(folder)) {
            Player steve = test.join("Steve", "en_us");
            test.run("fotiacosmetic grant Steve slot head crown 2s", "fotiacosmetic equip Steve slot head crown");
            assertEquals("crown", snapshot(test, steve.getUniqueId()).equippedCosmetics().get(CosmeticSlot.HEAD));
            // Records the output size so only lines printed after this point can satisfy the wait.
            int mark = test.server.output().size();
            // Ticks up to 800 times until Steve is told the crown expired; the snapshot then shows
            // it both revoked and unequipped.
            assertTrue(test.server.tickUntil(() -> test.server.outputSince(mark)
                    .contains("[Steve] [Cosmetic] Your timed cosmetic crown has expired."), 800));
            PlayerCosmeticSnapshot after = snapshot(test, steve.getUniqueId());
            assertTrue(after.ownedCosmetics().isEmpty() && after.equippedCosmetics().isEmpty());
        }
    }

    @Test
    void aCommandBeforeThePluginIsReadyIsTurnedAway() throws Exception {
        // startOnly starts the server without waiting for the plugin, so this command lands while
        // it is still starting and gets the starting message.
        try (TestServer test = TestServer.startOnly(folder)) {
            test.server.run("fotiacosmetic info Steve");
            assertTrue(test.server.output().contains("[CONSOLE] [时装] 时装系统仍在启动，请稍后再试。"));
        }
    }
}
