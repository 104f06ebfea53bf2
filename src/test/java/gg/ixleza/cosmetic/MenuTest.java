/*
 * Drives the chest menu with raw slot clicks, as a client sends them, and checks the redrawn
 * contents that "menu Steve" prints. startWithOwner joins Steve, grants the given cosmetics and
 * opens his menu, and every test starts from that open menu. Clicks go through click, which sleeps
 * past the click cooldown before each one, so only the cooldown test clicks without waiting. Slot
 * numbers are menu positions: 19 is the first content slot, 6 and 1 switch categories, 47 opens or
 * leaves the weapon view, 51 unequips, 49 closes, and 45 and 53 turn pages.
 */
package gg.ixleza.cosmetic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gg.ixleza.cosmetic.api.model.CosmeticSlot;
import gg.ixleza.cosmetic.api.model.WeaponType;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 9: the chest menu, driven by clicks as a client sends them. */
class MenuTest {
    @TempDir
    Path folder;

    /**
     * Each cosmetic string is a target and id, such as "slot head crown", appended to a grant
     * command.
     */
    private static TestServer startWithOwner(Path folder, String... cosmetics) throws Exception {
        TestServer test = TestServer.start(folder);
        test.join("Steve", "en_us");
        for (String cosmetic : cosmetics) {
            test.run("fotiacosmetic grant Steve " + cosmetic);
        }
        test.run("as Steve fotiacosmetic");
        return test;
    }

    /** Clicks, waiting out the click cooldown first, and returns the redrawn menu. */
    private static List<String> click(TestServer test, int... slots) throws InterruptedException {
        for (int slot : slots) {
            // The cooldown is measured in real time, so the test sleeps instead of ticking the
            // server.
            Thread.sleep(160L);
            test.run("click Steve " + slot);
        }
        return test.run("menu Steve");
    }

    @Test
    void clickingAnOwnedCosmeticEquipsItAndTheMenuShowsIt() throws Exception {
        try (TestServer test = startWithOwner(folder, "slot head crown", "slot head top_hat")) {
            List<String> opened = test.run("menu Steve");
            assertTrue(opened.contains("  19: Crown (GOLDEN_HELMET) | A shining golden crown / Click to equip"), opened::toString);
            List<String> menu = click(test, 19);
            assertTrue(menu.contains("  19: Crown (GOLDEN_HELMET) | A shining golden crown / Equipped"), menu::toString);
            assertTrue(menu.contains("  20: Top Hat (LEATHER_HELMET) | Click to equip"));
            Player steve = test.server.player("Steve");
            assertEquals("crown", test.plugin.profiles().loadSnapshot(steve.getUniqueId()).join()
                    .equippedCosmetics().get(CosmeticSlot.HEAD));
            // Slot 51 unequips the category's cosmetic, and the crown offers to be equipped again.
            assertTrue(click(test, 51).contains("  19: Crown (GOLDEN_HELMET) | A shining golden crown / Click to equip"));
            // Slot 49 closes the menu, so the redraw finds no menu open.
            assertTrue(click(test, 49).contains("Steve has no menu open"));
        }
    }

    @Test
    void categoriesPageThroughMoreCosmeticsThanContentSlots() throws Exception {
        // Sixteen capes in the back category, sorted by sort-order 0 to 15.
        StringBuilder capes = new StringBuilder("cosmetics:\n");
        for (int index = 0; index < 16; index++) {
            capes.append("  cape_%02d:\n    target: slot:back\n    category: back\n    sort-order: %d\n".formatted(index, index))
                    .append("    icon: {id: FEATHER, name: \"Cape %02d\"}\n    visual-item: {id: FEATHER}\n".formatted(index));
        }
        TestServer.write(folder, "cosmetics/capes.yml", capes.toString());
        String[] grants = new String[16];
        for (int index = 0; index < 16; index++) {
            grants[index] = "slot back cape_%02d".formatted(index);
        }
        try (TestServer test = startWithOwner(folder, grants)) {
            List<String> first = click(test, 6);
            // Page 1 holds 14 capes, Cape 00 to Cape 13, ending at slot 34, so the last two go on
            // page 2.
            assertTrue(first.contains("menu of Steve: Wardrobe (1/2)") && first.contains("  34: Cape 13 (FEATHER) | Click to equip"));
            List<String> second = click(test, 53);
            // Cape 14 and Cape 15 fill slots 19 and 20 of page 2.
            assertTrue(second.contains("menu of Steve: Wardrobe (2/2)") && second.contains("  20: Cape 15 (FEATHER) | Click to equip"));
            assertTrue(click(test, 45).contains("menu of Steve: Wardrobe (1/2)"));
        }
    }

    @Test
    void theWeaponViewSelectsATypeEquipsUnequipsAndGoesBack() throws Exception {
        try (TestServer test = startWithOwner(folder, "weapon trident storm_trident")) {
            // Slot 47 opens the weapon view and slot 7 picks the trident tab, whose only skin is
            // in slot 19.
            List<String> weapons = click(test, 47, 7);
            assertTrue(weapons.contains("menu of Steve: Weapon Skins (1/1)"), weapons::toString);
            assertTrue(click(test, 19).toString().contains("Equipped"));
            Player steve = test.server.player("Steve");
            assertEquals("storm_trident", test.plugin.profiles().loadSnapshot(steve.getUniqueId()).join()
                    .selectedWeaponSkins().get(WeaponType.TRIDENT));
            assertTrue(click(test, 51).toString().contains("Click to equip"));
            // Slot 47 in the weapon view goes back to the main menu, where 47 is the weapon button
            // again.
            assertTrue(click(test, 47).contains("  47: Weapon Skins (NETHERITE_SWORD) | Click to open"));
        }
    }

    @Test
    void weaponTabsPageWhenTheLayoutHasFewerTabSlotsThanTypes() throws Exception {
        // Starting and closing once writes the default menu files, so the weapons layout can be
        // edited before the real start.
        TestServer.startOnly(folder).close();
        Path weapons = folder.resolve("plugins/IxlezaCosmetic/menus/weapons.yml");
        // The tab row keeps 4 tab slots instead of 9, so the weapon types no longer fit on one tab
        // page.
        Files.writeString(weapons, Files.readString(weapons).replace("\"TTTTTTTTT\"", "\"TTTT#####\""));
        try (TestServer test = startWithOwner(folder)) {
            List<String> first = click(test, 47);
            // Slot 17 turns to the next tab page, and Crossbow is not on the first.
            assertTrue(first.contains("  17: More weapons (SPECTRAL_ARROW)") && !first.toString().contains("Crossbow"));
            List<String> second = click(test, 17);
            assertTrue(second.contains("  0: Crossbow (CROSSBOW) | Shown now")
                    && second.contains("  9: Previous weapons (SPECTRAL_ARROW)"), second::toString);
            // Slot 9 goes back to the first tab page, where Crossbow is absent again.
            assertFalse(click(test, 9).toString().contains("Crossbow"));
        }
    }

    @Test
    void hiddenLockedCooldownAndClicksOutsideTheMenu() throws Exception {
        try (TestServer test = startWithOwner(folder, "slot head crown", "slot head top_hat")) {
            // A second click within the cooldown is dropped: only the first category switch runs.
            Thread.sleep(160L);
            // Both clicks arrive within one cooldown window, so the switch to slot 2's category is
            // dropped.
            test.run("click Steve 6", "click Steve 2");
            assertTrue(test.run("menu Steve").contains("  6: Back (FEATHER) | Shown now"));
            // A click below the menu, in the player's own inventory, does nothing and takes nothing.
            List<String> outside = test.run("click Steve 60");
            assertTrue(outside.contains("click cancelled"));
            // After the view switched with slot 1, a click on slot 19 is only cancelled.
            click(test, 1);
            assertTrue(test.run("click Steve 19").contains("click cancelled"));

            test.run("fotiacosmetic revoke Steve slot head top_hat");
            Thread.sleep(160L);
            // The menu still lists top_hat after the revoke, and ownership is checked again on the
            // click.
            assertTrue(test.run("click Steve 20").contains("[Steve] [Cosmetic] You do not own this cosmetic."));

            test.run("world Steve hidden_world", "as Steve fotiacosmetic");
            Thread.sleep(160L);
            // The menu reopened in hidden_world still lists crown, but equipping it is refused
            // because the head slot is hidden there.
            assertTrue(test.run("click Steve 19").contains(
                    "[Steve] [Cosmetic] This cosmetic is hidden in this world and cannot be equipped here."));
        }
    }
}
