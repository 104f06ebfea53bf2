// Stand-in for CraftEngine: a small working replacement written for IxlezaCosmetic, not the real library.
package net.momirealms.craftengine.bukkit.item;

import java.util.Optional;

import net.momirealms.craftengine.bukkit.plugin.user.BukkitServerPlayer;

import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

public class BukkitItemManager {
    static final NamespacedKey CUSTOM_ID = new NamespacedKey("craftengine", "id");
    private static final BukkitItemManager INSTANCE = new BukkitItemManager();

    public static BukkitItemManager instance() {
        return INSTANCE;
    }

    public BukkitItem wrap(ItemStack stack) {
        return new BukkitItem(stack);
    }

    /** The client-side form of a custom item (without its server-only id); empty for other items. */
    public Optional<ItemStack> s2c(ItemStack item, BukkitServerPlayer player) {
        if (item == null || !item.hasItemMeta()
                || !item.getItemMeta().getPersistentDataContainer().has(CUSTOM_ID, PersistentDataType.STRING)) {
            return Optional.empty();
        }
        ItemStack client = item.clone();
        ItemMeta meta = client.getItemMeta();
        meta.getPersistentDataContainer().remove(CUSTOM_ID);
        client.setItemMeta(meta);
        return Optional.of(client);
    }
}
