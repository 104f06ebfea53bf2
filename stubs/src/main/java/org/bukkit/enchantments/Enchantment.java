// Stand-in for the Paper API: a small working replacement written for IxlezaCosmetic, not the real library.
package org.bukkit.enchantments;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

/** The enchantments the stand-in knows, looked up by key. */
public abstract class Enchantment implements Keyed {
    private static final Map<NamespacedKey, Enchantment> BY_KEY = new LinkedHashMap<>();
    public static final Enchantment SHARPNESS = register("sharpness");
    public static final Enchantment UNBREAKING = register("unbreaking");
    public static final Enchantment LOYALTY = register("loyalty");
    public static final Enchantment MENDING = register("mending");

    private static Enchantment register(String name) {
        NamespacedKey key = NamespacedKey.minecraft(name);
        Enchantment enchantment = new Enchantment() {
            @Override
            public NamespacedKey getKey() {
                return key;
            }

            @Override
            public String toString() {
                return key.getKey();
            }
        };
        BY_KEY.put(key, enchantment);
        return enchantment;
    }

    /**
     * Only the four above resolve; other vanilla keys give null, unlike Paper.
     */
    public static Enchantment getByKey(NamespacedKey key) {
        return BY_KEY.get(key);
    }
}
