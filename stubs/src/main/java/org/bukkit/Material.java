// Stand-in for the Paper API: a small working replacement written for IxlezaCosmetic, not the real library.
package org.bukkit;

import java.util.Locale;

/** The materials the plug-in, its shipped files and its tests name; the real enum has every one. */
public enum Material implements Keyed {
    AIR(false), CAVE_AIR(false), VOID_AIR(false), CHEST, BARRIER, PAPER, STICK, STRING, FEATHER, LEAD, ARROW,
    SPECTRAL_ARROW, CLOCK, ELYTRA, RED_WOOL, PUFFERFISH, ARMOR_STAND, GRAY_STAINED_GLASS_PANE, LEATHER_HELMET,
    CHAINMAIL_CHESTPLATE, CHAINMAIL_LEGGINGS, CHAINMAIL_BOOTS, IRON_HELMET, IRON_BOOTS, GOLDEN_HELMET,
    DIAMOND_HELMET, WOODEN_SWORD, STONE_SWORD, IRON_SWORD, GOLDEN_SWORD, DIAMOND_SWORD, NETHERITE_SWORD,
    WOODEN_AXE, STONE_AXE, IRON_AXE, GOLDEN_AXE, DIAMOND_AXE, NETHERITE_AXE, WOODEN_PICKAXE, STONE_PICKAXE,
    IRON_PICKAXE, GOLDEN_PICKAXE, DIAMOND_PICKAXE, NETHERITE_PICKAXE, WOODEN_SPEAR, STONE_SPEAR, IRON_SPEAR,
    GOLDEN_SPEAR, DIAMOND_SPEAR, NETHERITE_SPEAR, BOW, CROSSBOW, MACE, TRIDENT, SHIELD, SHEARS, OAK_DOOR,
    LANTERN, SOUL_LANTERN;

    private final boolean item;

    Material() {
        this(true);
    }

    Material(boolean item) {
        this.item = item;
    }

    public boolean isItem() {
        return item;
    }

    public boolean isAir() {
        return this == AIR || this == CAVE_AIR || this == VOID_AIR;
    }

    /** Accepts "iron_sword", "IRON_SWORD" and "minecraft:iron_sword"; null when unknown. */
    public static Material matchMaterial(String name) {
        if (name == null) {
            return null;
        }
        String plain = name.trim().toUpperCase(Locale.ROOT);
        if (plain.startsWith("MINECRAFT:")) {
            plain = plain.substring("MINECRAFT:".length());
        }
        // Bukkit turns any run of whitespace into one underscore and drops other non-word
        // characters; this stub changes only single spaces.
        plain = plain.replace(' ', '_');
        try {
            return valueOf(plain);
        } catch (IllegalArgumentException exception) {
            return null;
        }
    }

    @Override
    public NamespacedKey getKey() {
        return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT));
    }
}
