// Stand-in for the Paper server (the host that loads the plug-in): a small working replacement written for IxlezaCosmetic, not the real library.
package stubserver;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import net.momirealms.craftengine.bukkit.api.CraftEngineItems;
import net.momirealms.craftengine.bukkit.api.event.CraftEngineReloadEvent;
import net.momirealms.craftengine.bukkit.item.BukkitItemDefinition;
import net.momirealms.craftengine.core.util.Key;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

/**
 * The plug-in named CraftEngine: it loads its custom items from an item file, as in
 * "items: {ixleza:ember_crown: {material: GOLDEN_HELMET, item-model: ixleza:ember_crown}}", and
 * loads them again, firing CraftEngineReloadEvent, on a reload.
 */
final class CraftEngineStandIn extends JavaPlugin {
    private final File items;

    CraftEngineStandIn(File items) {
        this.items = items;
    }

    @Override
    public void onEnable() {
        load();
    }

    @Override
    public void onDisable() {
        CraftEngineItems.load(Map.of());
    }

    void reload() {
        load();
        Bukkit.getPluginManager().callEvent(new CraftEngineReloadEvent());
    }

    private void load() {
        Map<Key, BukkitItemDefinition> loaded = new LinkedHashMap<>();
        try (InputStream input = Files.newInputStream(items.toPath())) {
            Object root = new Yaml().load(input);
            if (root instanceof Map<?, ?> file && file.get("items") instanceof Map<?, ?> entries) {
                entries.forEach((id, value) -> {
                    Map<?, ?> settings = (Map<?, ?>) value;
                    Key key = Key.of(String.valueOf(id));
                    Object model = settings.get("item-model");
                    loaded.put(key, new BukkitItemDefinition(key, Material.matchMaterial(String.valueOf(settings.get("material"))),
                            model == null ? null : NamespacedKey.fromString(String.valueOf(model))));
                });
            }
        } catch (IOException exception) {
            getLogger().severe("Cannot read " + items + ": " + exception.getMessage());
        }
        CraftEngineItems.load(loaded);
        getLogger().info("Loaded " + loaded.size() + " items");
    }
}
