/*
 * Loads per-locale message tables from the plugin's languages folder and renders them as Adventure
 * components. reload builds a whole new table set, merging bundled strings under each file on
 * disk, and swaps it in only after the default-locale and English checks pass. Lookups walk
 * LocaleMatcher's candidate list, so a missing key falls back through alias, language, configured
 * default and finally en_us. Text passes through the legacy color converter and MiniMessage, with
 * {name} placeholders turned into tags.
 */
package gg.ixleza.cosmetic.locale;

import gg.ixleza.cosmetic.config.PluginSettings;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.Tag;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public final class LocaleManager {
    private final JavaPlugin plugin;
    private final MiniMessage miniMessage = MiniMessage.miniMessage();
    /**
     * Each field is volatile and replaced whole on reload, so a reader sees either the old value
     * or the new one.
     */
    private volatile String defaultLocale;
    private volatile Map<String, Map<String, String>> translations = Map.of();

    public LocaleManager(JavaPlugin plugin, String defaultLocale) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.defaultLocale = Objects.requireNonNull(defaultLocale, "defaultLocale");
    }

    public void reload(String newDefaultLocale) {
        File directory = new File(plugin.getDataFolder(), "languages");
        File[] files = directory.listFiles((ignored, name) -> name.toLowerCase(Locale.ROOT).endsWith(".yml"));
        // listFiles returns null when the folder is missing or unreadable; that case, or a folder
        // with no .yml files, ends the reload before the current tables are touched.
        if (files == null || files.length == 0) {
            throw new IllegalStateException("languages 目录中没有可用语言文件");
        }
        Arrays.sort(files, Comparator.comparing(File::getName));
        Map<String, Map<String, String>> loaded = new LinkedHashMap<>();
        for (File file : files) {
            String fileName = file.getName();
            // The filter guarantees a .yml suffix, so stripping four characters leaves the base
            // name; for example, ZH_CN.yml becomes locale zh_cn.
            String locale = fileName.substring(0, fileName.length() - 4).toLowerCase(Locale.ROOT);
            Map<String, String> values = new HashMap<>();
            // Bundled strings go in first, so keys present on disk overwrite them, while keys the
            // disk file lacks keep their bundled text.
            mergeStrings(bundledLanguage(fileName), values);
            mergeStrings(YamlConfiguration.loadConfiguration(file), values);
            if (values.isEmpty()) {
                plugin.getLogger().warning("忽略空语言文件：" + file.getAbsolutePath());
            } else {
                loaded.put(locale, Map.copyOf(values));
            }
        }
        String normalizedDefault = PluginSettings.normalizeLocale(newDefaultLocale);
        // Both checks run before anything is assigned, so a failed reload keeps the previous
        // translations and default locale.
        if (!loaded.containsKey(normalizedDefault)) {
            throw new IllegalArgumentException("default-locale 对应的语言文件不存在：" + normalizedDefault);
        }
        if (!loaded.containsKey("en_us")) {
            throw new IllegalStateException("必须保留 languages/en_us.yml 作为最终回退语言");
        }
        this.translations = Map.copyOf(loaded);
        this.defaultLocale = normalizedDefault;
        // Parity problems are only logged, because the new tables are already live at this point.
        validateKeyParity();
    }

    private YamlConfiguration bundledLanguage(String fileName) {
        try (InputStream stream = plugin.getResource("languages/" + fileName)) {
            if (stream == null) {
                return new YamlConfiguration();
            }
            return YamlConfiguration.loadConfiguration(new InputStreamReader(stream, StandardCharsets.UTF_8));
        } catch (Exception exception) {
            throw new IllegalStateException("读取内置语言文件失败：" + fileName, exception);
        }
    }

    private void mergeStrings(YamlConfiguration yaml, Map<String, String> target) {
        // getKeys(true) yields full dotted paths, so nested sections become keys such as a.b; only
        // string values are kept, and sections and lists are skipped.
        for (String key : yaml.getKeys(true)) {
            if (yaml.isString(key)) {
                target.put(key, yaml.getString(key, ""));
            }
        }
    }

    public String localeOf(CommandSender sender) {
        if (sender instanceof Player player) {
            return player.getLocale();
        }
        return defaultLocale;
    }

    public String raw(String requestedLocale, String key) {
        // Reading the field once pins one table set for the whole loop, even if a reload swaps it
        // meanwhile.
        Map<String, Map<String, String>> current = translations;
        for (String candidate : LocaleMatcher.candidates(requestedLocale, defaultLocale)) {
            Map<String, String> bundle = current.get(candidate);
            if (bundle != null && bundle.containsKey(key)) {
                return bundle.get(key);
            }
        }
        plugin.getLogger().warning("缺少语言键：" + key);
        // When no candidate has the key, the key itself is shown in red instead of throwing.
        return "<red>Missing language key: " + key;
    }

    public boolean hasKey(String key) {
        // Only the English table decides whether a key exists, since en_us must always be loaded.
        Map<String, String> english = translations.get("en_us");
        return english != null && english.containsKey(key);
    }

    public Component component(CommandSender sender, String key) {
        return component(localeOf(sender), key, Map.of(), Map.of());
    }

    public Component component(CommandSender sender, String key, Map<String, String> placeholders) {
        return component(localeOf(sender), key, placeholders, Map.of());
    }

    public Component component(String requestedLocale, String key, Map<String, String> textPlaceholders,
            Map<String, Component> componentPlaceholders) {
        String template = raw(requestedLocale, key);
        return parse(template, textPlaceholders, componentPlaceholders);
    }

    public Component parse(String value) {
        return parse(value, Map.of(), Map.of());
    }

    public Component parse(String value, Map<String, String> textPlaceholders,
            Map<String, Component> componentPlaceholders) {
        String converted = LegacyColorConverter.toMiniMessage(value);
        TagResolver.Builder resolvers = TagResolver.builder();
        for (Map.Entry<String, String> entry : textPlaceholders.entrySet()) {
            String tagName = validTagName(entry.getKey());
            // A placeholder {item_name} becomes the tag <item-name>, and its value is inserted as
            // plain text, so MiniMessage markup inside the value is not interpreted.
            converted = converted.replace("{" + entry.getKey() + "}", "<" + tagName + ">");
            resolvers.resolver(TagResolver.resolver(tagName, Tag.inserting(Component.text(entry.getValue()))));
        }
        for (Map.Entry<String, Component> entry : componentPlaceholders.entrySet()) {
            String tagName = validTagName(entry.getKey());
            converted = converted.replace("{" + entry.getKey() + "}", "<" + tagName + ">");
            // Component placeholders are inserted as given and keep their own styling.
            resolvers.resolver(TagResolver.resolver(tagName, Tag.inserting(entry.getValue())));
        }
        // The leading <!i> turns italics off for the whole parsed text.
        return miniMessage.deserialize("<!i>" + converted, resolvers.build());
    }

    public void send(CommandSender sender, String key) {
        send(sender, key, Map.of());
    }

    public void send(CommandSender sender, String key, Map<String, String> placeholders) {
        // The prefix is looked up in the sender's locale, just like the message itself.
        Component prefix = component(sender, "prefix");
        sender.sendMessage(prefix.append(component(sender, key, placeholders)));
    }

    private String validTagName(String input) {
        // Keys are lowercased and underscores become hyphens before the check; any other character
        // outside letters, digits, hyphen and underscore throws.
        String normalized = input.toLowerCase(Locale.ROOT).replace('_', '-');
        if (!normalized.matches("[a-z0-9_-]+")) {
            throw new IllegalArgumentException("占位符名称无效：" + input);
        }
        return normalized;
    }

    private void validateKeyParity() {
        // Every loaded locale, en_us included, is compared with the English key set, and each
        // missing key then resolves through the candidate chain.
        Map<String, String> english = translations.get("en_us");
        for (Map.Entry<String, Map<String, String>> entry : translations.entrySet()) {
            List<String> missing = new ArrayList<>();
            for (String key : english.keySet()) {
                if (!entry.getValue().containsKey(key)) {
                    missing.add(key);
                }
            }
            if (!missing.isEmpty()) {
                plugin.getLogger().log(Level.WARNING, "语言 {0} 缺少 {1} 个键，将逐键回退到英语：{2}",
                        new Object[] { entry.getKey(), missing.size(), String.join(", ", missing) });
            }
        }
    }
}
