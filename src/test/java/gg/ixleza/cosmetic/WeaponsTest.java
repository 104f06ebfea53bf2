/*
 * Checks weapon skins end to end through console commands. packets prints what an onlooker is
 * sent, while hold, world, throw and pickup move items about. Results are read from those printed
 * lines or from the real inventory. RULES makes sword skins ACTUAL, so they go onto the held item
 * itself, and hides them in one world. SKINS adds two sword skins, matched through an item tag and
 * a wildcard. skinned starts the server with two players and equips the given skins on the first.
 * The last two tests call WeaponResolver and VirtualProjectileCodec directly.
 */
package gg.ixleza.cosmetic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gg.ixleza.cosmetic.catalog.CosmeticDefinition;
import gg.ixleza.cosmetic.weapon.VirtualProjectileCodec;
import gg.ixleza.cosmetic.weapon.WeaponResolver;

import java.nio.file.Path;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.entity.Trident;
import org.bukkit.event.world.EntitiesLoadEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.Damageable;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 12: weapon skins on held weapons (VIRTUAL override, ACTUAL carrier) and on thrown tridents. */
class WeaponsTest {
    /**
     * Every slot and every weapon except the sword is VIRTUAL. Server id default overrides the
     * world arena so that swords are HIDDEN there.
     */
    private static final String RULES = """
            global:
              slots: {head: VIRTUAL, chest: VIRTUAL, legs: VIRTUAL, feet: VIRTUAL, off_hand: VIRTUAL, back: VIRTUAL, balloon: VIRTUAL}
              weapons: {sword: ACTUAL, bow: VIRTUAL, axe: VIRTUAL, pickaxe: VIRTUAL, crossbow: VIRTUAL, mace: VIRTUAL,
                        spear: VIRTUAL, trident: VIRTUAL, shield: VIRTUAL}
            servers:
              default:
                worlds:
                  arena:
                    weapons: {sword: HIDDEN}
            """;
    /**
     * frost_blade matches through the #minecraft:swords tag and gold_only through the golden_*
     * wildcard; each swaps in its own item model.
     */
    private static final String SKINS = """
            cosmetics:
              frost_blade:
                target: weapon:sword
                category: weapons
                compatible-materials: ["#minecraft:swords"]
                icon: {id: DIAMOND_SWORD}
                visual-item: {id: DIAMOND_SWORD, item-model: "ixleza:frost_blade"}
              gold_only:
                target: weapon:sword
                category: weapons
                compatible-materials: ["golden_*"]
                icon: {id: GOLDEN_SWORD}
                visual-item: {id: GOLDEN_SWORD, item-model: "ixleza:gold_only"}
            """;

    @TempDir
    Path folder;

    /**
     * Each skin string is a weapon type and an id. Grant and equip go in one run, so its settle
     * waits for both replies.
     */
    private static TestServer skinned(Path folder, String... skins) throws Exception {
        TestServer test = TestServer.start(folder);
        test.join("Steve", "en_us");
        test.join("Alex", "en_us");
        for (String skin : skins) {
            test.run("fotiacosmetic grant Steve weapon " + skin, "fotiacosmetic equip Steve weapon " + skin);
        }
        return test;
    }

    /**
     * Returns an empty string when no item model is set, so a plain item compares equal to "".
     */
    private static String model(ItemStack item) {
        return item.getItemMeta().hasItemModel() ? item.getItemMeta().getItemModel().asString() : "";
    }

    @Test
    void virtualSkinsShowOnTheHeldWeaponOnlyWhileItIsHeldAndSelected() throws Exception {
        try (TestServer test = skinned(folder, "sword flame_blade")) {
            test.run("packets Alex", "hold Steve iron_sword");
            // The onlooker sees the iron sword with the flame_blade model. flame_blade comes from
            // the shipped cosmetics, since this test writes none.
            assertTrue(test.run("packets Alex").getLast().contains("MAIN_HAND=IRON_SWORD x1 {item_model=ixleza:flame_blade}"));
            test.run("hold Steve stick");
            // With a stick held the model is gone: the comma right after x1 shows no component
            // list.
            assertTrue(test.run("packets Alex").getLast().contains("MAIN_HAND=STICK x1,"));
            // Back to the sword before unequipping, so the plain sword below comes from the
            // unequip and not from what is held.
            test.run("hold Steve iron_sword", "packets Alex");
            test.run("fotiacosmetic unequip Steve weapon sword");
            assertTrue(test.run("packets Alex").getLast().contains("MAIN_HAND=IRON_SWORD x1,"));
        }
    }

    @Test
    void anActualCarrierGivesTheOriginalBackWithWhatItGained() throws Exception {
        // Written before the start, so these rules are used in place of the shipped
        // display-rules.yml.
        TestServer.write(folder, "display-rules.yml", RULES);
        TestServer.write(folder, "cosmetics/extra.yml", SKINS);
        try (TestServer test = skinned(folder, "sword flame_blade")) {
            Player steve = test.server.player("Steve");
            test.run("hold Steve iron_sword");
            // Under ACTUAL the item in the player's own inventory carries the model, not only what
            // others are sent.
            assertEquals("ixleza:flame_blade", model(steve.getInventory().getItemInMainHand()));
            // Equipping a second sword skin changes the carrier to the new model.
            test.run("fotiacosmetic grant Steve weapon sword frost_blade", "fotiacosmetic equip Steve weapon sword frost_blade");
            ItemStack carrier = steve.getInventory().getItemInMainHand();
            assertEquals("ixleza:frost_blade", model(carrier));
            // The world rule HIDDEN makes it dormant: the plain sword, still tagged; back out it is active again.
            test.run("world Steve arena");
            assertEquals("", model(steve.getInventory().getItemInMainHand()));
            test.run("world Steve world");
            carrier = steve.getInventory().getItemInMainHand();
            assertEquals("ixleza:frost_blade", model(carrier));
            // Damage 7 and Sharpness 3 are added while the item is the carrier; the item returned
            // by unequip must keep both.
            Damageable worn = (Damageable) carrier.getItemMeta();
            worn.setDamage(7);
            carrier.setItemMeta(worn);
            carrier.addUnsafeEnchantment(Enchantment.SHARPNESS, 3);
            steve.getInventory().setItemInMainHand(carrier);
            test.run("fotiacosmetic unequip Steve weapon sword");
            ItemStack original = steve.getInventory().getItemInMainHand();
            assertEquals("", model(original));
            // The weapon-skin key is removed from the item's data as well as the model.
            assertFalse(original.getItemMeta().getPersistentDataContainer().has(test.plugin.keys().weaponSkin()));
            assertEquals(7, ((Damageable) original.getItemMeta()).getDamage());
            assertEquals(3, original.getEnchantments().get(Enchantment.SHARPNESS));
            // A dropped carrier is picked up by a player who does not own the skin as the plain sword.
            test.run("fotiacosmetic equip Steve weapon sword frost_blade");
            // The second player owns no frost_blade, so the pickup line must show a plain
            // IRON_SWORD without any item_model.
            test.run("throw Steve");
            String picked = test.run("pickup Alex").getLast();
            assertTrue(picked.startsWith("Alex picked up IRON_SWORD") && !picked.contains("item_model"), picked);
        }
    }

    @Test
    void aThrownTridentShowsTheSkinAndIsPickedUpAsTheRealOne() throws Exception {
        try (TestServer test = skinned(folder, "trident storm_trident")) {
            test.run("hold Steve trident");
            // With slot 0 taken, the trident is picked up into the held slot.
            test.server.player("Steve").getInventory().setItem(0, ItemStack.of(Material.STICK));
            // The last line of the throw shows the thrown trident with the skin model.
            assertTrue(test.run("throw Steve").getLast().contains("TRIDENT x1 {item_model=ixleza:storm_trident"));
            // Nothing is held after the throw, so the onlooker sees an empty main hand.
            assertTrue(test.run("packets Alex").getLast().contains("MAIN_HAND=empty,"));
            // The pickup line names a plain trident; once it is back in hand the onlooker is sent
            // the virtual skin again.
            assertTrue(test.run("pickup Steve").contains("Steve picked up TRIDENT x1"));
            assertTrue(test.run("packets Alex").getLast().contains("MAIN_HAND=TRIDENT x1 {item_model=ixleza:storm_trident}"));
        }
    }

    @Test
    void compatibleMaterialsMatchNamesWildcardsAndItemTagsFromAFile() throws Exception {
        TestServer.write(folder, "cosmetics/extra.yml", SKINS);
        try (TestServer test = TestServer.start(folder)) {
            // A resolver built outside the plugin, working on the definitions the plugin loaded.
            WeaponResolver resolver = new WeaponResolver();
            CosmeticDefinition tagged = test.plugin.content().catalog().find("frost_blade").orElseThrow();
            CosmeticDefinition wildcard = test.plugin.content().catalog().find("gold_only").orElseThrow();
            CosmeticDefinition defaults = test.plugin.content().catalog().find("flame_blade").orElseThrow();
            assertTrue(resolver.matches(tagged, Material.IRON_SWORD) && !resolver.matches(tagged, Material.IRON_AXE));
            assertTrue(resolver.matches(wildcard, Material.GOLDEN_SWORD) && !resolver.matches(wildcard, Material.IRON_SWORD));
            // flame_blade's materials come from the shipped file: any sword, netherite included,
            // but not a trident.
            assertTrue(resolver.matches(defaults, Material.NETHERITE_SWORD) && !resolver.matches(defaults, Material.TRIDENT));
        }
    }

    @Test
    void skinnedTridentsLeftInALoadedWorldAreRestored() throws Exception {
        try (TestServer test = TestServer.start(folder)) {
            // Built with the plugin's keys, so the tridents it produces carry the same markings as
            // those the plugin throws.
            VirtualProjectileCodec codec = new VirtualProjectileCodec(test.plugin.keys());
            ItemStack skinned = ItemStack.of(Material.TRIDENT);
            var meta = skinned.getItemMeta();
            meta.setItemModel(org.bukkit.NamespacedKey.fromString("ixleza:storm_trident"));
            skinned.setItemMeta(meta);
            World world = Bukkit.getWorlds().getFirst();
            Location here = new Location(world, 0, 64, 0);
            // This trident is already in the world when the plugin is disabled and enabled again;
            // that enable must turn it back into a plain trident.
            Trident atStart = world.spawn(here, Trident.class, trident -> trident.setItem(codec.visual(skinned, ItemStack.of(Material.TRIDENT))));
            Bukkit.getPluginManager().disablePlugin(test.plugin);
            test.server.enablePlugins();
            assertTrue(test.server.tickUntil(() -> test.plugin.runtimeState().ready(), 400));
            // ItemStack equality: no visual form may remain, only a single plain trident.
            assertEquals(ItemStack.of(Material.TRIDENT), atStart.getItem());

            // Spawned after the enable and then announced with an EntitiesLoadEvent, as when its
            // chunk loads.
            Trident loaded = world.spawn(here, Trident.class, trident -> trident.setItem(codec.visual(skinned, ItemStack.of(Material.TRIDENT))));
            Bukkit.getPluginManager().callEvent(new EntitiesLoadEvent(List.of(loaded)));
            assertEquals(ItemStack.of(Material.TRIDENT), loaded.getItem());
        }
    }
}
