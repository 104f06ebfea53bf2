// Stand-in for the Paper API: a small working replacement written for IxlezaCosmetic, not the real library.
package io.papermc.paper.datacomponent;

import java.util.List;
import java.util.Map;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.text.Component;
import org.bukkit.NamespacedKey;
import org.bukkit.enchantments.Enchantment;

/** The item data components that item meta and the plug-in reach. */
public final class DataComponentTypes {
    public static final DataComponentType.Valued<Key> ITEM_MODEL = valued("item_model");
    /**
     * Integer here; in Paper this component's value type is CustomModelData.
     */
    public static final DataComponentType.Valued<Integer> CUSTOM_MODEL_DATA = valued("custom_model_data");
    public static final DataComponentType.Valued<Key> TOOLTIP_STYLE = valued("tooltip_style");
    /**
     * Integer here; in Paper the value type is DyedItemColor.
     */
    public static final DataComponentType.Valued<Integer> DYED_COLOR = valued("dyed_color");
    public static final DataComponentType.Valued<Component> CUSTOM_NAME = valued("custom_name");
    public static final DataComponentType.Valued<Component> ITEM_NAME = valued("item_name");
    /**
     * A plain list here; in Paper the value type is ItemLore.
     */
    public static final DataComponentType.Valued<List<Component>> LORE = valued("lore");
    public static final DataComponentType.Valued<Boolean> ENCHANTMENT_GLINT_OVERRIDE =
            valued("enchantment_glint_override");
    public static final DataComponentType.NonValued HIDE_ADDITIONAL_TOOLTIP = nonValued("hide_additional_tooltip");
    public static final DataComponentType.NonValued HIDE_TOOLTIP = nonValued("hide_tooltip");
    public static final DataComponentType.Valued<Integer> DAMAGE = valued("damage");
    public static final DataComponentType.Valued<Integer> REPAIR_COST = valued("repair_cost");
    public static final DataComponentType.NonValued UNBREAKABLE = nonValued("unbreakable");
    /**
     * A plain map here; in Paper the value type is ItemEnchantments.
     */
    public static final DataComponentType.Valued<Map<Enchantment, Integer>> ENCHANTMENTS = valued("enchantments");

    private DataComponentTypes() {
    }

    private static <T> DataComponentType.Valued<T> valued(String name) {
        NamespacedKey key = NamespacedKey.minecraft(name);
        return new DataComponentType.Valued<>() {
            @Override
            public NamespacedKey getKey() {
                return key;
            }

            @Override
            public String toString() {
                return name;
            }
        };
    }

    private static DataComponentType.NonValued nonValued(String name) {
        NamespacedKey key = NamespacedKey.minecraft(name);
        return new DataComponentType.NonValued() {
            @Override
            public NamespacedKey getKey() {
                return key;
            }

            @Override
            public String toString() {
                return name;
            }
        };
    }
}
