/*
 * Checks cosmetics whose icon and items come from CraftEngine, with an item file passed to
 * TestServer.start as CraftEngine's item definitions. The catalog adds ember_crown and ghost_hat,
 * and the definition count shows how many of them pass. With only ember_crown in the item file
 * there are 11, with both there are 12, with an empty file both ids are accepted for 12, and
 * without CraftEngine both are set aside for 10. A CraftEngine reload rereads the catalog, so an
 * item added later brings its cosmetic in.
 */
package gg.ixleza.cosmetic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 18: CraftEngine items as cosmetic items, and the catalog resync on a CraftEngine reload. */
class CraftEngineTest {
    private static final String CATALOG = """
            cosmetics:
              ember_crown:
                target: slot:head
                category: head
                icon: {source: CRAFTENGINE, id: "ixleza:ember_crown", name: "Ember Crown"}
                visual-item: {source: CRAFTENGINE, id: "ixleza:ember_crown"}
                actual-item: {source: CRAFTENGINE, id: "ixleza:ember_crown"}
              ghost_hat:
                target: slot:head
                category: head
                icon: {source: CRAFTENGINE, id: "ixleza:ghost_hat"}
                visual-item: {source: CRAFTENGINE, id: "ixleza:ghost_hat"}
                actual-item: {source: CRAFTENGINE, id: "ixleza:ghost_hat"}
            """;
    /**
     * Defines only ember_crown, so ghost_hat's ids cannot be built while this is the item file.
     */
    private static final String EMBER = "items:\n  ixleza:ember_crown: {material: GOLDEN_HELMET, item-model: ixleza:ember_crown}\n";

    @TempDir
    Path folder;

    /**
     * Always writes the catalog as well, and returns the item file's path so a test can rewrite it
     * later.
     */
    private Path items(String text) throws Exception {
        TestServer.write(folder, "cosmetics/ce.yml", CATALOG);
        Path items = folder.resolve("ce-items.yml");
        Files.writeString(items, text);
        return items;
    }

    @Test
    void aCraftEngineCosmeticIsEquippedAndRenderedFromItsItem() throws Exception {
        try (TestServer test = TestServer.start(folder, items(EMBER))) {
            // ghost_hat is quarantined with a warning naming the first field that failed, its icon
            // id, while ember_crown loads.
            assertTrue(test.server.output().stream().anyMatch(line -> line.startsWith("[WARNING] [IxlezaCosmetic] 已隔离无效时装定义：")
                    && line.endsWith("ghost_hat.icon.id 无法由 CRAFTENGINE 构建：ixleza:ghost_hat")));
            test.join("Steve", "en_us");
            test.join("Alex", "en_us");
            test.run("fotiacosmetic grant Steve slot head ember_crown", "fotiacosmetic equip Steve slot head ember_crown");
            // Viewers get the client-side form: the model, without CraftEngine's server-side id.
            assertTrue(test.run("packets Alex").getLast().endsWith("HELMET=GOLDEN_HELMET x1 {item_model=ixleza:ember_crown}])"));
            List<String> menu = test.run("as Steve fotiacosmetic", "menu Steve");
            // Slot 19 of the menu shows the CraftEngine item's name and its equipped state.
            assertTrue(menu.contains("  19: Ember Crown (GOLDEN_HELMET) | Equipped"), menu::toString);
        }
    }

    @Test
    void aCraftEngineReloadResyncsTheCatalogOnTheNextTick() throws Exception {
        Path items = items(EMBER);
        try (TestServer test = TestServer.start(folder, items)) {
            assertEquals(11, test.plugin.content().catalog().definitions().size());
            // Adding ghost_hat to the item file and firing the reload brings the count from 11 to
            // 12.
            Files.writeString(items, EMBER + "  ixleza:ghost_hat: {material: LEATHER_HELMET}\n");
            List<String> lines = test.run("ce-reload");
            assertTrue(lines.contains("[INFO] [IxlezaCosmetic] CraftEngine 时装目录同步完成，有效时装：12"), lines::toString);
            assertTrue(test.plugin.content().catalog().find("ghost_hat").isPresent());
        }
    }

    @Test
    void wellFormedIdsAreAcceptedWhileCraftEngineHasNoItemsYet() throws Exception {
        try (TestServer test = TestServer.start(folder, items("items: {}\n"))) {
            // An empty item list counts as CraftEngine having no items yet, so both well-formed
            // ids are kept and the count is 12.
            assertEquals(12, test.plugin.content().catalog().definitions().size());
        }
    }

    @Test
    void withoutCraftEngineItsCosmeticsAreSetAside() throws Exception {
        items(EMBER);
        try (TestServer test = TestServer.start(folder)) {
            assertTrue(test.server.output().contains("[INFO] [IxlezaCosmetic] 未检测到 CraftEngine，CraftEngine 来源的时装定义将被隔离"));
            // Both CraftEngine cosmetics are set aside, leaving the 10 from the shipped catalog.
            assertEquals(10, test.plugin.content().catalog().definitions().size());
        }
    }
}
