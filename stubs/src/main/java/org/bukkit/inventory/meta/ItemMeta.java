// Stand-in for the Paper API: a small working replacement written for IxlezaCosmetic, not the real library.
package org.bukkit.inventory.meta;

import java.util.List;

import net.kyori.adventure.text.Component;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.persistence.PersistentDataHolder;

/**
 * Declares only a subset of Paper's ItemMeta methods, and clone is not declared here.
 */
public interface ItemMeta extends PersistentDataHolder, Cloneable {
    Component displayName();

    void displayName(Component displayName);

    List<Component> lore();

    void lore(List<? extends Component> lore);

    boolean hasItemModel();

    NamespacedKey getItemModel();

    void setItemModel(NamespacedKey itemModel);

    void setCustomModelData(Integer data);

    void setTooltipStyle(NamespacedKey tooltipStyle);

    void setEnchantmentGlintOverride(Boolean override);

    void addItemFlags(ItemFlag... flags);

    boolean isUnbreakable();

    void setUnbreakable(boolean unbreakable);
}
