/*
 * Copies bundled default files into the plugin data folder. The main config goes through
 * saveDefaultConfig, then each listed resource is copied only when no regular file exists at its
 * path. Files that are already present are left untouched.
 */
package gg.ixleza.cosmetic.config;

import java.io.File;
import java.util.List;
import java.util.Objects;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Missing files receive defaults; existing files are never overwritten.
 */
public final class DefaultResourceInstaller {
    /**
     * Paths are relative to the data folder and must match resource paths inside the plugin jar,
     * because saveResource copies from there.
     */
    private static final List<String> RESOURCES = List.of(
            "display-rules.yml",
            "cosmetics/default.yml",
            "menus/main.yml",
            "menus/weapons.yml",
            "languages/zh_cn.yml",
            "languages/zh_tw.yml",
            "languages/ja_jp.yml",
            "languages/ko_kr.yml",
            "languages/en_us.yml",
            "languages/de_de.yml",
            "languages/fr_fr.yml",
            "languages/pt_br.yml",
            "languages/es_es.yml"
    );
    private final JavaPlugin plugin;

    public DefaultResourceInstaller(JavaPlugin plugin) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
    }

    public void install() {
        plugin.saveDefaultConfig();
        for (String resource : RESOURCES) {
            File target = new File(plugin.getDataFolder(), resource);
            // Files that already exist are skipped, and passing false to saveResource also refuses
            // to replace anything.
            if (!target.isFile()) {
                plugin.saveResource(resource, false);
            }
        }
    }
}
