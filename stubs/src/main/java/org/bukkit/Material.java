// Stand-in for the Paper API: a small working replacement written for IxlezaCosmetic, not the real library.
package org.bukkit;

import java.util.Locale;

/** The materials the plug-in, its shipped files and its tests name; the real enum has every one. */
public enum Material implements Keyed {
    AIR(false), CAVE_AIR(false), VOID_AIR(false), WATER(false), LAVA(false),
    STONE, DIRT, GRASS_BLOCK, COBBLESTONE, OAK_PLANKS, GLASS, CHEST, BARRIER, BOOK, BOOKSHELF, PAPER, STICK,
    STRING, FEATHER, LEAD, NAME_TAG, ARROW, SPECTRAL_ARROW, TIPPED_ARROW, DIAMOND, EMERALD, GOLD_INGOT,
    IRON_INGOT, NETHERITE_INGOT, LEATHER, SLIME_BALL, NETHER_STAR, ENDER_PEARL, ENDER_EYE, COMPASS, CLOCK,
    TOTEM_OF_UNDYING, ELYTRA, CARVED_PUMPKIN, PLAYER_HEAD, SKELETON_SKULL, DRAGON_HEAD, TURTLE_HELMET,
    WHITE_WOOL, RED_WOOL, WHITE_BANNER, RED_BANNER, BLUE_BANNER, SADDLE, RABBIT_HIDE, PUFFERFISH,
    ARMOR_STAND, FIREWORK_ROCKET, FIREWORK_STAR, RED_DYE, BLUE_DYE, GREEN_DYE, YELLOW_DYE, LIME_DYE,
    WHITE_STAINED_GLASS_PANE, GRAY_STAINED_GLASS_PANE, LIGHT_GRAY_STAINED_GLASS_PANE, BLACK_STAINED_GLASS_PANE,
    RED_STAINED_GLASS_PANE, LIME_STAINED_GLASS_PANE, GREEN_STAINED_GLASS_PANE, BLUE_STAINED_GLASS_PANE,
    YELLOW_STAINED_GLASS_PANE, ORANGE_STAINED_GLASS_PANE, PURPLE_STAINED_GLASS_PANE, CYAN_STAINED_GLASS_PANE,
    LEATHER_HELMET, LEATHER_CHESTPLATE, LEATHER_LEGGINGS, LEATHER_BOOTS,
    CHAINMAIL_HELMET, CHAINMAIL_CHESTPLATE, CHAINMAIL_LEGGINGS, CHAINMAIL_BOOTS,
    IRON_HELMET, IRON_CHESTPLATE, IRON_LEGGINGS, IRON_BOOTS,
    GOLDEN_HELMET, GOLDEN_CHESTPLATE, GOLDEN_LEGGINGS, GOLDEN_BOOTS,
    DIAMOND_HELMET, DIAMOND_CHESTPLATE, DIAMOND_LEGGINGS, DIAMOND_BOOTS,
    NETHERITE_HELMET, NETHERITE_CHESTPLATE, NETHERITE_LEGGINGS, NETHERITE_BOOTS,
    WOODEN_SWORD, STONE_SWORD, IRON_SWORD, GOLDEN_SWORD, DIAMOND_SWORD, NETHERITE_SWORD,
    WOODEN_AXE, STONE_AXE, IRON_AXE, GOLDEN_AXE, DIAMOND_AXE, NETHERITE_AXE,
    WOODEN_PICKAXE, STONE_PICKAXE, IRON_PICKAXE, GOLDEN_PICKAXE, DIAMOND_PICKAXE, NETHERITE_PICKAXE,
    WOODEN_SPEAR, STONE_SPEAR, IRON_SPEAR, GOLDEN_SPEAR, DIAMOND_SPEAR, NETHERITE_SPEAR,
    BOW, CROSSBOW, MACE, TRIDENT, SHIELD, SHEARS, OAK_DOOR, LANTERN, SOUL_LANTERN, TORCH;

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
