// Stand-in for the Paper API: a small working replacement written for IxlezaCosmetic, not the real library.
package org.bukkit.inventory.meta;

import java.util.List;
import java.util.Set;

import net.kyori.adventure.text.Component;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.persistence.PersistentDataHolder;

public interface ItemMeta extends PersistentDataHolder, Cloneable {
    boolean hasDisplayName();

    Component displayName();

    void displayName(Component displayName);

    Component itemName();

    void itemName(Component itemName);

    List<Component> lore();

    void lore(List<? extends Component> lore);

    boolean hasItemModel();

    NamespacedKey getItemModel();

    void setItemModel(NamespacedKey itemModel);

    boolean hasCustomModelData();

    int getCustomModelData();

    void setCustomModelData(Integer data);

    NamespacedKey getTooltipStyle();

    void setTooltipStyle(NamespacedKey tooltipStyle);

    boolean hasEnchantmentGlintOverride();

    Boolean getEnchantmentGlintOverride();

    void setEnchantmentGlintOverride(Boolean override);

    void addItemFlags(ItemFlag... flags);

    Set<ItemFlag> getItemFlags();

    boolean hasItemFlag(ItemFlag flag);

    boolean isUnbreakable();

    void setUnbreakable(boolean unbreakable);

    ItemMeta clone();
}
