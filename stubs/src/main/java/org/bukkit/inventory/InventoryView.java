// Stand-in for the Paper API: a small working replacement written for IxlezaCosmetic, not the real library.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

/** A window a player has open: the top inventory over the player's own. */
public interface InventoryView {
    Inventory getTopInventory();

    HumanEntity getPlayer();

    ItemStack getCursor();

    /** The inventory that holds a raw slot of this view. */
    Inventory getInventory(int rawSlot);

    /** A raw slot of this view as a slot of the inventory that holds it. */
    int convertSlot(int rawSlot);
}
