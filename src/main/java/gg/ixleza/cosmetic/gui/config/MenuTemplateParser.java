/*
 * Turns one configuration section into a MenuItemTemplate and throws an IllegalArgumentException
 * naming the section path at the first bad value. The source type defaults to VANILLA. When an id
 * is present, the registry must have that source enabled and the source's valid check must accept
 * the id. The item-model and tooltip-style values must parse as namespaced keys. Optional values
 * that are absent stay null, so callers can tell an unset value from a configured one.
 */
package gg.ixleza.cosmetic.gui.config;

import gg.ixleza.cosmetic.catalog.ItemSourceType;
import gg.ixleza.cosmetic.item.ItemSource;
import gg.ixleza.cosmetic.item.ItemSourceRegistry;

import java.util.LinkedHashSet;
import java.util.Locale;

import org.bukkit.NamespacedKey;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.inventory.ItemFlag;

/** 解析共享物品模板，并把身份校验交给对应物品源。 */
final class MenuTemplateParser {
    private final ItemSourceRegistry sources;

    MenuTemplateParser(ItemSourceRegistry sources) {
        this.sources = sources;
    }

    /**
     * An id is needed when iconRequired is true, and also when replace-icon is true even if
     * iconRequired is false.
     */
    MenuItemTemplate parse(ConfigurationSection section, boolean iconRequired) {
        boolean replaceIcon = section.getBoolean("replace-icon", false);
        ItemSourceType source = parseEnum(ItemSourceType.class, section.getString("source", "VANILLA"),
                section.getCurrentPath() + ".source");
        String id = optionalString(section, "id");
        if ((iconRequired || replaceIcon) && id == null) {
            throw new IllegalArgumentException(section.getCurrentPath() + ".id 不能为空");
        }
        if (id != null) {
            ItemSource itemSource = sources.source(source)
                    .orElseThrow(() -> new IllegalArgumentException(section.getCurrentPath()
                            + ".source 所需插件未启用：" + source));
            if (!itemSource.valid(id)) {
                throw new IllegalArgumentException(section.getCurrentPath() + ".id 无法构建：" + id);
            }
        }

        String itemModel = optionalString(section, "item-model");
        String tooltipStyle = optionalString(section, "tooltip-style");
        validateKey(itemModel, section.getCurrentPath() + ".item-model");
        validateKey(tooltipStyle, section.getCurrentPath() + ".tooltip-style");
        // Each flag is parsed on its own, so an unknown name fails with the flags path. A name
        // listed twice is stored once in the set.
        LinkedHashSet<ItemFlag> flags = new LinkedHashSet<>();
        for (String raw : section.getStringList("flags")) {
            flags.add(parseEnum(ItemFlag.class, raw, section.getCurrentPath() + ".flags"));
        }
        // custom-model-data and glow are checked with contains(), so a missing key gives null
        // rather than getInt's 0 or getBoolean's false. amount defaults to 1, and the record then
        // checks its range.
        return new MenuItemTemplate(
                replaceIcon,
                source,
                id,
                section.getInt("amount", 1),
                optionalString(section, "name-key"),
                optionalString(section, "name"),
                section.getStringList("lore-keys"),
                section.getStringList("lore"),
                itemModel,
                section.contains("custom-model-data") ? section.getInt("custom-model-data") : null,
                tooltipStyle,
                section.contains("glow") ? section.getBoolean("glow") : null,
                flags);
    }

    private void validateKey(String value, String path) {
        if (value != null && NamespacedKey.fromString(value) == null) {
            throw new IllegalArgumentException(path + " 不是有效命名空间键：" + value);
        }
    }

    private String optionalString(ConfigurationSection section, String child) {
        String value = section.getString(child);
        // A blank or whitespace-only value becomes null, and any other value is trimmed, so "  x "
        // gives "x".
        return value == null || value.isBlank() ? null : value.trim();
    }

    private <E extends Enum<E>> E parseEnum(Class<E> type, String raw, String path) {
        try {
            // Matching ignores case after trimming, so " hide_enchants " resolves to
            // HIDE_ENCHANTS. Any runtime failure, including a null raw value, is rethrown as an
            // IllegalArgumentException that names the path.
            return Enum.valueOf(type, raw.trim().toUpperCase(Locale.ROOT));
        } catch (RuntimeException exception) {
            throw new IllegalArgumentException(path + " 的值无效：" + raw, exception);
        }
    }
}
