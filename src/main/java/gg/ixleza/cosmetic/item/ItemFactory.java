/*
 * Turns catalog item specs into finished item stacks. The spec's source type picks an ItemSource
 * from the registry, that source builds the base stack for the id, and the spec's overrides and
 * localized name and lore are then applied to a copy. When no source is registered for the type,
 * build returns empty, available returns false and prepareServerCarrier returns a plain clone.
 */
package gg.ixleza.cosmetic.item;

import gg.ixleza.cosmetic.catalog.ItemSpec;
import gg.ixleza.cosmetic.locale.LocaleManager;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public final class ItemFactory {
    private final ItemSourceRegistry sources;
    private final LocaleManager locales;
    private final String defaultLocale;

    public ItemFactory(ItemSourceRegistry sources, LocaleManager locales, String defaultLocale) {
        this.sources = Objects.requireNonNull(sources, "sources");
        this.locales = Objects.requireNonNull(locales, "locales");
        this.defaultLocale = Objects.requireNonNull(defaultLocale, "defaultLocale");
    }

    /**
     * The player may be null; applyOverrides then looks up text for the default locale.
     */
    public Optional<ItemStack> build(ItemSpec spec, Player player) {
        return sources.source(spec.source())
                .flatMap(source -> source.build(spec.id(), player))
                .map(stack -> applyOverrides(stack, spec, player));
    }

    public ItemStack prepareServerCarrier(final ItemSpec spec, final ItemStack rendered) {
        return sources.source(spec.source())
                .map(source -> source.prepareServerCarrier(spec.id(), rendered))
                .orElseGet(rendered::clone);
    }

    public ItemStack applyOverrides(ItemStack input, ItemSpec spec, Player player) {
        // Works on a clone so the source's stack is left unchanged. The amount is always taken
        // from the spec, while each other meta value is applied only when the spec sets it.
        ItemStack stack = input.clone();
        stack.setAmount(spec.amount());
        ItemMeta meta = stack.getItemMeta();
        if (spec.itemModel() != null) {
            // A malformed namespaced key throws IllegalArgumentException naming the config path,
            // and that exception leaves build.
            meta.setItemModel(requiredKey(spec.itemModel(), "item-model"));
        }
        if (spec.customModelData() != null) {
            meta.setCustomModelData(spec.customModelData());
        }
        if (spec.tooltipStyle() != null) {
            meta.setTooltipStyle(requiredKey(spec.tooltipStyle(), "tooltip-style"));
        }
        if (spec.glow() != null) {
            meta.setEnchantmentGlintOverride(spec.glow());
        }
        if (!spec.flags().isEmpty()) {
            meta.addItemFlags(spec.flags().toArray(ItemFlag[]::new));
        }
        String locale = player == null ? defaultLocale : player.getLocale();
        spec.text().name(locale, defaultLocale)
                .ifPresent(name -> meta.displayName(locales.parse(name)));
        List<String> lore = spec.text().lore(locale, defaultLocale);
        // An empty lore list keeps whatever lore the base item already carries.
        if (!lore.isEmpty()) {
            meta.lore(lore.stream().map(locales::parse).toList());
        }
        stack.setItemMeta(meta);
        return stack;
    }

    public boolean available(ItemSpec spec) {
        return sources.source(spec.source()).map(source -> source.valid(spec.id())).orElse(false);
    }

    private NamespacedKey requiredKey(String value, String path) {
        NamespacedKey key = NamespacedKey.fromString(value);
        if (key == null) {
            throw new IllegalArgumentException(path + " 不是有效命名空间键：" + value);
        }
        return key;
    }
}
