/*
 * Boots the plugin in fresh temporary folders and checks start-up through the server's log lines
 * and the plugin's enabled flag. Defaults are copied out on the first start and left alone on
 * later ones. Broken files are written with TestServer.write before the server starts. startOnly
 * is used wherever the start should fail, because start would wait for a ready state that never
 * comes.
 */
package gg.ixleza.cosmetic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 1: start and stop with the shipped defaults, and the start-up mistakes the code answers. */
class StartTest {
    @TempDir
    Path folder;

    @Test
    void installsDefaultsStartsAndKeepsEditedFilesOnTheNextStart() throws Exception {
        try (TestServer test = TestServer.start(folder)) {
            // The enable line carries the configured server id and the count 10 of usable shipped
            // cosmetics; a later test relies on the same 10.
            assertTrue(test.server.output().contains(
                    "[INFO] [IxlezaCosmetic] IxlezaCosmetic 已启用，服务器标识：default，有效时装：10"));
            for (String file : List.of("config.yml", "display-rules.yml", "cosmetics/default.yml", "menus/main.yml",
                    "menus/weapons.yml", "languages/zh_cn.yml", "languages/en_us.yml", "languages/es_es.yml")) {
                assertTrue(Files.isRegularFile(test.dataFolder().toPath().resolve(file)), file);
            }
            // The public API class must be registered with the services manager while the plugin
            // is enabled.
            assertTrue(test.server.getServicesManager().load(gg.ixleza.cosmetic.api.IxlezaCosmeticApi.class) != null);
        }
        Path config = folder.resolve("plugins/IxlezaCosmetic/config.yml");
        // The copied config is edited between starts; if the second start rewrote it, the check
        // below would find default again.
        Files.writeString(config, Files.readString(config).replace("server-id: default", "server-id: lobby"));
        try (TestServer test = TestServer.start(folder)) {
            assertTrue(Files.readString(config).contains("server-id: lobby"));
            assertTrue(test.server.output().stream().anyMatch(line -> line.contains("服务器标识：lobby")));
            // Closing inside the block lets the disable be checked; the try's own close then calls
            // stop a second time.
            test.close();
            assertFalse(test.plugin.isEnabled());
        }
    }

    @Test
    void aBrokenPoolSettingFailsTheStartAndDisablesThePlugin() throws Exception {
        // The file holds only these pool keys, with minimum-idle 3 above maximum-size 2, which is
        // the pair the start-up check refuses.
        TestServer.write(folder, "config.yml", """
                database:
                  pool:
                    maximum-size: 2
                    minimum-idle: 3
                """);
        try (TestServer test = TestServer.startOnly(folder)) {
            assertFalse(test.plugin.isEnabled());
            assertTrue(test.server.output().contains(
                    "[SEVERE] [IxlezaCosmetic] IxlezaCosmetic 初始化失败：database.pool.minimum-idle 不能大于 maximum-size"));
        }
    }

    @Test
    void aCosmeticWithAnUnknownMaterialIsSetAsideWhileTheRestLoad() throws Exception {
        TestServer.write(folder, "cosmetics/extra.yml", """
                cosmetics:
                  odd_hat:
                    target: slot:back
                    category: back
                    icon: {source: VANILLA, id: NOT_A_MATERIAL}
                    visual-item: {source: VANILLA, id: NOT_A_MATERIAL}
                """);
        try (TestServer test = TestServer.start(folder)) {
            // The count stays at 10 with the extra file present, so odd_hat was set aside and no
            // shipped cosmetic was lost.
            assertEquals(10, test.plugin.content().catalog().definitions().size());
            assertTrue(test.server.output().stream().anyMatch(line ->
                    line.startsWith("[WARNING] [IxlezaCosmetic] 已隔离无效时装定义：") && line.contains("odd_hat")));
        }
    }

    @Test
    void aMenuNamingAMissingLanguageKeyStopsTheLoad() throws Exception {
        // A first start and close only to get the shipped menus copied out, so a real title key
        // can be read from main.yml.
        TestServer.startOnly(folder).close();
        Path menu = folder.resolve("plugins/IxlezaCosmetic/menus/main.yml");
        String text = Files.readString(menu, StandardCharsets.UTF_8);
        // The greedy leading .* makes this capture the last title-key value in the file, without
        // optional quotes. Without any title-key, replaceAll would return the whole text
        // unchanged.
        String key = text.replaceAll("(?s).*title-key: *\"?([a-z0-9_.-]+)\"?.*", "$1");
        // replace swaps every occurrence of that key text in the file, not only the title-key
        // line.
        Files.writeString(menu, text.replace(key, "gui.no-such-key"));
        try (TestServer test = TestServer.startOnly(folder)) {
            assertFalse(test.plugin.isEnabled());
            assertTrue(test.server.output().stream().anyMatch(line ->
                    line.contains("初始化失败") && line.contains("gui.no-such-key")), () -> test.server.output().toString());
        }
    }
}
