/*
 * Creates the full set of plugin-namespaced persistent-data keys used to tag actual equipment,
 * weapon skins, virtual projectiles and accessories. Building them once in create and passing the
 * record around makes every reader and writer use identical key names. Data stored under a key
 * string is not found once that string changes.
 */
package gg.ixleza.cosmetic.util;

import java.util.Objects;

import org.bukkit.NamespacedKey;
import org.bukkit.plugin.Plugin;

public record PluginKeys(
        NamespacedKey actualEquipment,
        NamespacedKey actualOwner,
        NamespacedKey actualSlot,
        NamespacedKey actualCosmetic,
        NamespacedKey actualOriginalItem,
        NamespacedKey actualOriginalEmpty,
        NamespacedKey actualToken,
        NamespacedKey weaponSkin,
        NamespacedKey weaponType,
        NamespacedKey weaponOriginalItem,
        NamespacedKey weaponActive,
        NamespacedKey weaponCarrierVersion,
        NamespacedKey virtualProjectile,
        NamespacedKey virtualProjectileOriginal,
        NamespacedKey accessoryOwner,
        NamespacedKey accessorySlot
) {
    /**
     * Fails fast on a null plugin before any NamespacedKey is built.
     */
    public static PluginKeys create(Plugin plugin) {
        Objects.requireNonNull(plugin, "plugin");
        // Argument order must follow the record's component order, because every component has the
        // same type and a swap would still compile.
        return new PluginKeys(
                new NamespacedKey(plugin, "actual_equipment"),
                new NamespacedKey(plugin, "actual_owner"),
                new NamespacedKey(plugin, "actual_slot"),
                new NamespacedKey(plugin, "actual_cosmetic"),
                new NamespacedKey(plugin, "actual_original_item"),
                new NamespacedKey(plugin, "actual_original_empty"),
                new NamespacedKey(plugin, "actual_token"),
                new NamespacedKey(plugin, "weapon_skin"),
                new NamespacedKey(plugin, "weapon_type"),
                new NamespacedKey(plugin, "weapon_original_item"),
                new NamespacedKey(plugin, "weapon_active"),
                new NamespacedKey(plugin, "weapon_carrier_version"),
                new NamespacedKey(plugin, "virtual_projectile"),
                new NamespacedKey(plugin, "virtual_projectile_original"),
                new NamespacedKey(plugin, "accessory_owner"),
                new NamespacedKey(plugin, "accessory_slot")
        );
    }
}
