/*
 * Maps each item source type to the backend that serves it, and is built once by create. Vanilla
 * is always registered, while the CraftEngine backend is added only if that plugin is enabled when
 * create runs. The map is copied into an immutable form, so later changes to plugin state do not
 * alter it.
 */
package gg.ixleza.cosmetic.item;

import gg.ixleza.cosmetic.catalog.ItemSourceType;

import java.util.EnumMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

public final class ItemSourceRegistry {
    private final Map<ItemSourceType, ItemSource> sources;

    private ItemSourceRegistry(Map<ItemSourceType, ItemSource> sources) {
        this.sources = Map.copyOf(sources);
    }

    public static ItemSourceRegistry create(Plugin plugin) {
        Objects.requireNonNull(plugin, "plugin");
        EnumMap<ItemSourceType, ItemSource> sources = new EnumMap<>(ItemSourceType.class);
        sources.put(ItemSourceType.VANILLA, new VanillaItemSource());
        if (Bukkit.getPluginManager().isPluginEnabled("CraftEngine")) {
            sources.put(ItemSourceType.CRAFTENGINE, new CraftEngineItemSource());
            plugin.getLogger().info("已启用 CraftEngine 26.x 物品来源适配器");
        } else {
            plugin.getLogger().info("未检测到 CraftEngine，CraftEngine 来源的时装定义将被隔离");
        }
        return new ItemSourceRegistry(sources);
    }

    public Optional<ItemSource> source(ItemSourceType type) {
        // A type with no backend gives an empty Optional rather than null.
        return Optional.ofNullable(sources.get(type));
    }

    public boolean available(ItemSourceType type) {
        return sources.containsKey(type);
    }
}
