// Stand-in for CraftEngine: a small working replacement written for IxlezaCosmetic, not the real library.
package net.momirealms.craftengine.bukkit.item;

import net.momirealms.craftengine.core.util.Key;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/** One custom item: its id, the vanilla material it is built on and its item model. */
public class BukkitItemDefinition {
    private final Key id;
    private final Material material;
    private final NamespacedKey itemModel;

    public BukkitItemDefinition(Key id, Material material, NamespacedKey itemModel) {
        this.id = id;
        this.material = material;
        this.itemModel = itemModel;
    }

    /** The server-side stack: the material with the item model, stamped with the custom id. */
    public ItemStack buildBukkitItem() {
        ItemStack stack = ItemStack.of(material);
        ItemMeta meta = stack.getItemMeta();
        if (itemModel != null) {
            meta.setItemModel(itemModel);
        }
        stack.setItemMeta(meta);
        BukkitItem item = BukkitItemManager.instance().wrap(stack);
        item.customId(id);
        return item.getBukkitItem();
    }
}
