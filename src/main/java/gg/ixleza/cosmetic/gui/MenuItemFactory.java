/*
 * Turns a menu template into a display ItemStack. It either builds a fresh stack from the
 * template's own icon or applies the template's overrides to a base stack the caller passes in. It
 * then adds a localized name and lore, filling in both text and component placeholders. Item
 * creation and text parsing come from the current content snapshot.
 */
package gg.ixleza.cosmetic.gui;

import gg.ixleza.cosmetic.catalog.ItemSpec;
import gg.ixleza.cosmetic.catalog.LocalizedText;
import gg.ixleza.cosmetic.config.ContentSnapshot;
import gg.ixleza.cosmetic.gui.config.MenuItemTemplate;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Supplier;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/** Builds menu display stacks from items and menu-owned fallback icons. */
public final class MenuItemFactory {
    /**
     * Read once at the start of each build call, so the item factory and the locales used in that
     * call come from the same snapshot.
     */
    private final Supplier<ContentSnapshot> content;

    public MenuItemFactory(Supplier<ContentSnapshot> content) { this.content = content; }

    public Optional<ItemStack> build(Player player, MenuItemTemplate template, ItemStack base,
                                               Map<String, String> textPlaceholders,
                                               Map<String, Component> componentPlaceholders) {
        ContentSnapshot snapshot = content.get();
        ItemSpec overrides = asSpec(template, base);
        ItemStack item;
        // A fresh stack is built when there is no base, or when the template both asks to replace
        // the icon and has its own icon. Otherwise the base is kept and only the overrides are
        // applied to it. For example, a null base with a template that has no icon of its own
        // returns empty.
        if (base == null || (template.replaceIcon() && template.hasOwnIcon())) {
            if (!template.hasOwnIcon()) return Optional.empty();
            item = snapshot.itemFactory().build(overrides, player).orElse(null);
            if (item == null) return Optional.empty();
        } else {
            item = snapshot.itemFactory().applyOverrides(base, overrides, player);
        }
        ItemMeta meta = item.getItemMeta();
        // nameKey wins over a literal name and is resolved in the player's locale. If neither is
        // set, the stack keeps whatever name it already had.
        if (template.nameKey() != null) {
            meta.displayName(snapshot.locales().component(player.getLocale(), template.nameKey(), textPlaceholders, componentPlaceholders));
        } else if (template.name() != null) meta.displayName(snapshot.locales().parse(template.name(), textPlaceholders, componentPlaceholders));
        // Lore already on the stack is kept and copied into a mutable list. Localized key lines
        // are appended first, then literal lines.
        List<Component> lore = meta.lore() == null ? new ArrayList<>() : new ArrayList<>(Objects.requireNonNull(meta.lore()));
        for (String key : template.loreKeys()) lore.add(snapshot.locales().component(player.getLocale(), key, textPlaceholders, componentPlaceholders));
        for (String line : template.lore()) lore.add(snapshot.locales().parse(line, textPlaceholders, componentPlaceholders));
        // Lore is written only when there is at least one line, so a stack that had no lore is not
        // given an empty list.
        if (!lore.isEmpty()) meta.lore(lore);
        item.setItemMeta(meta);
        return Optional.of(item);
    }

    private ItemSpec asSpec(MenuItemTemplate template, ItemStack base) {
        // The icon id is the template's own id if it has one, else the base stack's material name,
        // else PAPER when there is no base.
        String id = template.hasOwnIcon() ? template.id() : base == null ? "PAPER" : base.getType().name();
        return new ItemSpec(template.source(), id, template.amount(), template.itemModel(), template.customModelData(),
                template.tooltipStyle(), template.glow(), template.flags(), LocalizedText.EMPTY);
    }
}
