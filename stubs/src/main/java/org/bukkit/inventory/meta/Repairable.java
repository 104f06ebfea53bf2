// Stand-in for the Paper API: a small working replacement written for IxlezaCosmetic, not the real library.
package org.bukkit.inventory.meta;

public interface Repairable extends ItemMeta {
    int getRepairCost();

    void setRepairCost(int cost);
}
