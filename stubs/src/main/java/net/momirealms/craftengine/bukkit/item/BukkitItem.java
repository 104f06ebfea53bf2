// Stand-in for CraftEngine: a small working replacement written for IxlezaCosmetic, not the real library.
package net.momirealms.craftengine.bukkit.item;

import net.momirealms.craftengine.core.util.Key;

import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

/** A server stack seen as a custom item; the custom id lives in its persistent data. */
public class BukkitItem {
    private final ItemStack stack;

    public BukkitItem(ItemStack stack) {
        this.stack = stack;
    }

    public void customId(Key id) {
        ItemMeta meta = stack.getItemMeta();
        meta.getPersistentDataContainer().set(BukkitItemManager.CUSTOM_ID, PersistentDataType.STRING, id.asString());
        stack.setItemMeta(meta);
    }

    public ItemStack getBukkitItem() {
        return stack;
    }
}
