// Stand-in for the Paper API: a small working replacement written for IxlezaCosmetic, not the real library.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

/** A window a player has open: the top inventory over the player's own. */
public interface InventoryView {
    Inventory getTopInventory();

    Inventory getBottomInventory();

    HumanEntity getPlayer();

    ItemStack getCursor();

    /** The inventory that holds a raw slot of this view. */
    default Inventory getInventory(int rawSlot) {
        return rawSlot < getTopInventory().getSize() ? getTopInventory() : getBottomInventory();
    }

    /** A raw slot below the top inventory, as a slot of the player's inventory. */
    default int convertSlot(int rawSlot) {
        int topSize = getTopInventory().getSize();
        return rawSlot < topSize ? rawSlot : rawSlot - topSize;
    }
}
