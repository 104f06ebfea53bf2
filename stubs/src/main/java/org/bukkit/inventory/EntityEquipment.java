// Stand-in for the Paper API: a small working replacement written for IxlezaCosmetic, not the real library.
package org.bukkit.inventory;

public interface EntityEquipment {
    void setHelmet(ItemStack helmet);
}
