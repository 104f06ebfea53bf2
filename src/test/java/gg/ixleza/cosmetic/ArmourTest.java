/*
 * Checks armour-slot cosmetics end to end on a TestServer by joining players, driving them with
 * text commands and then reading either the equipment packets a viewer got or the item really in a
 * helmet slot. crownedSteve builds the state every test starts from: Steve wears an iron helmet
 * and has the crown equipped on his head, and Alex stands by as a viewer. Without extra files the
 * crown is sent only in packets. Tests that write a config.yml with a server id, or display rules
 * set to ACTUAL, put the crown itself in Steve's helmet slot and check that the iron helmet is
 * kept and comes back.
 */
package gg.ixleza.cosmetic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 11: armour-slot cosmetics as VIRTUAL equipment packets and as ACTUAL worn items. */
class ArmourTest {
    /**
     * The crown as the harness prints an item (material, count and its item_model component), so
     * packet lines can be matched against it exactly.
     */
    private static final String CROWN = "GOLDEN_HELMET x1 {item_model=ixleza:crown}";

    /**
     * JUnit gives each test a fresh directory, so every server starts from its own data folder and
     * config files.
     */
    @TempDir
    Path folder;

    /** Steve wears an iron helmet and has the crown equipped; Alex stands beside him. */
    private static TestServer crownedSteve(Path folder) throws Exception {
        // Each test closes the returned server, either with try-with-resources or by calling close
        // itself.
        TestServer test = TestServer.start(folder);
        test.join("Steve", "en_us");
        test.join("Alex", "en_us");
        // The two clicks move the held iron helmet into window slot 5, the head slot of the
        // player's own inventory as the SetSlot check below shows. The grant has to come before
        // the equip because equip refuses a cosmetic the player does not own.
        test.run("hold Steve iron_helmet", "click Steve 37", "click Steve 5",
                "fotiacosmetic grant Steve slot head crown", "fotiacosmetic equip Steve slot head crown");
        return test;
    }

    /**
     * Returns an empty string when nothing was captured, so an endsWith check fails as an
     * assertion instead of throwing on an empty list.
     */
    private static String last(List<String> lines) {
        return lines.isEmpty() ? "" : lines.getLast();
    }

    @Test
    void virtualSendsTheCosmeticToViewersAndTheWearersOwnInventory() throws Exception {
        try (TestServer test = crownedSteve(folder)) {
            // Alex's latest equipment packet for Steve carries the crown, not the iron helmet
            // Steve really wears.
            assertTrue(last(test.run("packets Alex")).endsWith("HELMET=" + CROWN + "])"));
            test.run("packets Steve", "hold Steve diamond_helmet", "click Steve 38", "click Steve 5");
            // A real helmet put on meanwhile is still shown as the crown, to others and to the wearer.
            assertTrue(test.run("packets Alex").contains("  EntityEquipment(entity 101: [HELMET=" + CROWN + "])"));
            // Slot 5 of window 0 is the head slot, so Steve's own client is also shown the crown
            // over the diamond helmet.
            assertTrue(test.run("packets Steve").contains("  SetSlot(window 0, slot 5: " + CROWN + ")"));
            test.run("fotiacosmetic unequip Steve slot head");
            // Once unequipped, viewers get the diamond helmet put on meanwhile, not the iron one
            // worn when the crown was equipped.
            assertTrue(last(test.run("packets Alex")).endsWith("HELMET=DIAMOND_HELMET x1])"));
        }
    }

    @Test
    void viewersLeavingAndEnteringTheViewDistanceGetRealAndCosmeticItems() throws Exception {
        try (TestServer test = crownedSteve(folder)) {
            // At x=100 Alex is out of Steve's view range; 25 ticks give the tracker time to notice
            // before the packets are read.
            test.run("packets Alex", "move Alex 100 64 0");
            test.server.tick(25);
            // As Alex leaves, the last packet he gets carries Steve's real iron helmet rather than
            // the crown.
            assertTrue(last(test.run("packets Alex")).endsWith("HELMET=IRON_HELMET x1])"));
            test.run("move Alex 10 64 0");
            test.server.tick(25);
            // Back at x=10 Alex is in range again and the crown is sent once more.
            assertTrue(last(test.run("packets Alex")).endsWith("HELMET=" + CROWN + "])"));
        }
    }

    @Test
    void actualWearsTheItemAndGivesTheOriginalBackOnUnequipAndStop() throws Exception {
        // With this config the crown is worn as a real item, as the helmet checks below show.
        TestServer.write(folder, "config.yml", "server-id: lobby\n");
        TestServer test = crownedSteve(folder);
        Player steve = test.server.player("Steve");
        ItemStack worn = steve.getInventory().getHelmet();
        assertEquals(Material.GOLDEN_HELMET, worn.getType());
        // The worn crown is tagged under the actualOriginalItem key in its persistent data, so it
        // can be told apart from an ordinary golden helmet.
        assertTrue(worn.getItemMeta().getPersistentDataContainer()
                .has(test.plugin.keys().actualOriginalItem()));
        test.run("fotiacosmetic unequip Steve slot head");
        assertEquals(Material.IRON_HELMET, steve.getInventory().getHelmet().getType());
        test.run("fotiacosmetic equip Steve slot head crown");
        assertEquals(Material.GOLDEN_HELMET, steve.getInventory().getHelmet().getType());
        // Not in try-with-resources because the helmet has to be checked after shutdown: closing
        // the server puts the iron helmet back.
        test.close();
        assertEquals(Material.IRON_HELMET, steve.getInventory().getHelmet().getType());
    }

    @Test
    void theWornItemCannotBeClickedDraggedSwappedOrDropped() throws Exception {
        // Head and off-hand become ACTUAL, so both the crown and the lantern are real items that
        // must stay locked in place.
        TestServer.write(folder, "display-rules.yml", """
                global:
                  slots: {head: ACTUAL, chest: ACTUAL, legs: ACTUAL, feet: ACTUAL, off_hand: ACTUAL, back: VIRTUAL, balloon: VIRTUAL}
                  weapons: {sword: VIRTUAL, bow: VIRTUAL, axe: VIRTUAL, pickaxe: VIRTUAL, crossbow: VIRTUAL, mace: VIRTUAL,
                            spear: VIRTUAL, trident: VIRTUAL, shield: VIRTUAL}
                """);
        try (TestServer test = crownedSteve(folder)) {
            // The off-hand cosmetic is needed for the swap check, since a hand swap would move it
            // out of the off hand.
            test.run("fotiacosmetic grant Steve slot off_hand spirit_lantern", "fotiacosmetic equip Steve slot off_hand spirit_lantern");
            Player steve = test.server.player("Steve");
            ItemStack crown = steve.getInventory().getHelmet();
            assertTrue(test.run("click Steve 5").contains("click cancelled"));
            assertTrue(test.run("swap Steve").contains("swap cancelled"));
            // The drag is fired directly as a Bukkit event, with the crown on the cursor and raw
            // slot 9 as target, and the listener has to cancel it.
            InventoryDragEvent drag = new InventoryDragEvent(steve.getOpenInventory(), crown, Map.of(9, crown));
            Bukkit.getPluginManager().callEvent(drag);
            assertTrue(drag.isCancelled());
            // Putting the crown in the main hand makes the throw attempt drop the cosmetic itself.
            steve.getInventory().setItemInMainHand(crown);
            assertTrue(test.run("throw Steve").contains("drop cancelled"));
            // The refused player's inventory is sent again on the next tick.
            assertTrue(test.run("packets Steve").stream().anyMatch(line -> line.startsWith("  WindowItems(window 0")));
        }
    }

    @Test
    void deathDropsTheOriginalAndRespawnWearsTheCosmeticAgain() throws Exception {
        TestServer.write(folder, "config.yml", "server-id: lobby\n");
        try (TestServer test = crownedSteve(folder)) {
            // The death drops hold the original iron helmet, not the golden crown.
            assertTrue(test.run("die Steve").contains("Steve died, dropping [IRON_HELMET x1]"));
            test.run("respawn Steve");
            assertEquals(Material.GOLDEN_HELMET, test.server.player("Steve").getInventory().getHelmet().getType());
        }
    }

    @Test
    void respawnLeavesTheCosmeticOffWhenReEquipAfterDeathIsOff() throws Exception {
        // Turns off putting the cosmetic back on after respawn; the server id is kept so the slot
        // still works with real items.
        TestServer.write(folder, "config.yml", "server-id: lobby\nrender:\n  actual-equipment:\n    re-equip-after-death: false\n");
        try (TestServer test = crownedSteve(folder)) {
            test.server.run("die Steve");
            test.server.run("respawn Steve");
            // Three ticks let any delayed re-equip run before the check. The slot is empty because
            // the iron helmet was dropped on death and the crown was not worn again.
            test.server.tick(3);
            assertEquals(null, test.server.player("Steve").getInventory().getHelmet());
        }
    }

    @Test
    void quittingGivesTheOriginalBackAndRejoiningWearsTheCosmeticAgain() throws Exception {
        // restore-on-quit returns the original on quit instead of leaving the crown in the saved
        // inventory.
        TestServer.write(folder, "config.yml", "server-id: lobby\nrender:\n  actual-equipment:\n    restore-on-quit: true\n");
        try (TestServer test = crownedSteve(folder)) {
            Player steve = test.server.player("Steve");
            test.run("quit Steve");
            // The old Player object still shows the iron helmet after the quit handler ran.
            assertEquals(Material.IRON_HELMET, steve.getInventory().getHelmet().getType());
            // Rejoining gives a new Player object; settle lets the profile load and the crown be
            // worn again before the check.
            Player back = test.join("Steve", "en_us");
            test.settle();
            assertEquals(Material.GOLDEN_HELMET, back.getInventory().getHelmet().getType());
        }
    }
}
