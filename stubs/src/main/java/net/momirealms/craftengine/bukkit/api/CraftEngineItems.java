// Stand-in for CraftEngine: a small working replacement written for IxlezaCosmetic, not the real library.
package net.momirealms.craftengine.bukkit.api;

import java.util.LinkedHashMap;
import java.util.Map;

import net.momirealms.craftengine.bukkit.item.BukkitItemDefinition;
import net.momirealms.craftengine.core.util.Key;

/** The custom items CraftEngine has loaded. */
public final class CraftEngineItems {
    private static volatile Map<Key, BukkitItemDefinition> loaded = Map.of();

    private CraftEngineItems() {
    }

    public static Map<Key, BukkitItemDefinition> loadedItems() {
        return loaded;
    }

    public static BukkitItemDefinition byId(Key id) {
        return loaded.get(id);
    }

    /** Replaces the loaded items, as a CraftEngine (re)load does. */
    public static void load(Map<Key, BukkitItemDefinition> items) {
        loaded = Map.copyOf(new LinkedHashMap<>(items));
    }
}
