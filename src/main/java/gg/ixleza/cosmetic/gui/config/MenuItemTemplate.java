/*
 * Immutable settings for one menu item: the source and id that build the icon, its amount, its
 * name and lore given as text or as keys, an optional model, a tooltip style, a glow override and
 * item flags.
 */
package gg.ixleza.cosmetic.gui.config;

import gg.ixleza.cosmetic.catalog.ItemSourceType;

import java.util.List;
import java.util.Set;

import org.bukkit.inventory.ItemFlag;

/**
 * 菜单内某个物品的完整配置。
 */
public record MenuItemTemplate(
        boolean replaceIcon,
        ItemSourceType source,
        String id,
        int amount,
        String nameKey,
        String name,
        List<String> loreKeys,
        List<String> lore,
        String itemModel,
        Integer customModelData,
        String tooltipStyle,
        Boolean glow,
        Set<ItemFlag> flags
) {
    /**
     * The lists and the flag set are copied so that later changes to the caller's collections
     * cannot reach the record. An amount such as 0 or 100 is rejected.
     */
    public MenuItemTemplate {
        loreKeys = List.copyOf(loreKeys);
        lore = List.copyOf(lore);
        flags = Set.copyOf(flags);
        if (amount < 1 || amount > 99) {
            throw new IllegalArgumentException("菜单物品 amount 必须在 1 到 99 之间");
        }
    }

    /** 是否配置了自己的图标物品 id。 */
    public boolean hasOwnIcon() {
        // An id made only of whitespace counts as no icon.
        return id != null && !id.isBlank();
    }
}
