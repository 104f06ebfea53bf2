/*
 * Builds a CosmeticCatalog from every .yml file in the plugin's cosmetics folder, reading files in
 * name order. Each file's cosmetics section is walked key by key: an entry is skipped if disabled,
 * reported if its lowercased id was already seen, and otherwise turned into a CosmeticDefinition
 * by parseDefinition and parseItem. Parse failures are raised as IllegalArgumentException and
 * become one error line prefixed with the file path and YAML key, so a bad entry does not stop the
 * others. Item sources and ids are checked against the injected ItemSourceRegistry while loading.
 */
package gg.ixleza.cosmetic.catalog;

import gg.ixleza.cosmetic.api.model.CosmeticTarget;
import gg.ixleza.cosmetic.api.model.WeaponTarget;
import gg.ixleza.cosmetic.api.model.WeaponType;
import gg.ixleza.cosmetic.item.ItemSource;
import gg.ixleza.cosmetic.item.ItemSourceRegistry;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.bukkit.NamespacedKey;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.plugin.Plugin;

/** 读取 `cosmetics/*.yml` 中的时装定义。 */
public final class CatalogLoader {
    /**
     * Looked up by weapon type when a weapon cosmetic lists no compatible-materials.
     */
    private static final Map<WeaponType, Set<String>> DEFAULT_WEAPON_MATERIALS = defaults();
    /**
     * Used whenever an entry has no balloon.lead-offset, including entries that are not balloons.
     */
    static final Vector3d DEFAULT_BALLOON_LEAD_OFFSET = new Vector3d(0.0D, 0.0D, 0.0D);

    private final Plugin plugin;
    private final ItemSourceRegistry sources;

    public CatalogLoader(Plugin plugin, ItemSourceRegistry sources) {
        this.plugin = plugin;
        this.sources = sources;
    }

    public CatalogLoadResult load() {
        File directory = new File(plugin.getDataFolder(), "cosmetics");
        // The filter matches the extension case-insensitively, so skin.YML is read too.
        File[] files = directory.listFiles((ignored, name) -> name.toLowerCase(Locale.ROOT).endsWith(".yml"));
        // listFiles returns null when the folder is missing or unreadable; an empty folder instead
        // yields an empty catalog with no errors.
        if (files == null) {
            throw new IllegalStateException("无法读取 cosmetics 目录：" + directory.getAbsolutePath());
        }

        // Sorting by name fixes the load order, so when two files declare the same id the
        // earlier-named file wins and the later entry is reported.
        Arrays.sort(files, Comparator.comparing(File::getName));
        List<CosmeticDefinition> definitions = new ArrayList<>();
        List<String> errors = new ArrayList<>();
        // Shared across all files so duplicate ids are caught catalog-wide, not just within one
        // file.
        Set<String> seenIds = new HashSet<>();

        for (File file : files) {
            loadFile(file, definitions, errors, seenIds);
        }
        return new CatalogLoadResult(new CosmeticCatalog(definitions), errors);
    }

    private void loadFile(File file, Collection<CosmeticDefinition> definitions,
                          List<String> errors, Set<String> seenIds) {
        YamlConfiguration yaml = new YamlConfiguration();
        try {
            yaml.load(file);
        } catch (IOException | InvalidConfigurationException exception) {
            // A file that cannot be parsed contributes one error and no definitions; the remaining
            // files still load.
            errors.add(file.getAbsolutePath() + "：YAML 无法读取 - " + exception.getMessage());
            return;
        }

        ConfigurationSection root = yaml.getConfigurationSection("cosmetics");
        if (root == null) {
            errors.add(file.getAbsolutePath() + "：缺少 cosmetics 节点");
            return;
        }

        for (String rawId : root.getKeys(false)) {
            // Ids are lowercased before the duplicate check, so Hat and hat in different files
            // collide.
            String id = rawId.toLowerCase(Locale.ROOT);
            ConfigurationSection section = root.getConfigurationSection(rawId);
            String path = file.getAbsolutePath() + "#cosmetics." + rawId;
            if (section == null) {
                errors.add(path + "：节点必须是对象");
                continue;
            }
            // Disabled entries are skipped before the id is recorded, so a disabled entry never
            // blocks an enabled one with the same id.
            if (!section.getBoolean("enabled", true)) {
                continue;
            }
            // The id is reserved before parsing, so an entry that fails to parse still makes a
            // later entry with that id a duplicate.
            if (!seenIds.add(id)) {
                errors.add(path + "：时装 id 重复");
                continue;
            }
            // Only IllegalArgumentException becomes an error line; any other exception propagates
            // out of load().
            try {
                definitions.add(parseDefinition(id, section, path));
            } catch (IllegalArgumentException exception) {
                errors.add(path + "：" + exception.getMessage());
            }
        }
    }

    private CosmeticDefinition parseDefinition(String id, ConfigurationSection section, String path) {
        // target, category, icon and visual-item are required and throw when absent; actual-item
        // and transform are optional.
        CosmeticTarget target = CosmeticTargets.parse(requiredString(section, "target"));
        // Category is trimmed and lowercased, so " Hats " becomes "hats".
        String category = requiredString(section, "category").toLowerCase(Locale.ROOT);
        int sortOrder = section.getInt("sort-order", 0);

        ItemSpec icon = parseItem(requiredSection(section, "icon"), path + ".icon");
        ItemSpec visual = parseItem(requiredSection(section, "visual-item"), path + ".visual-item");
        ConfigurationSection actualSection = section.getConfigurationSection("actual-item");
        ItemSpec actual = actualSection == null ? null : parseItem(actualSection, path + ".actual-item");

        VisualTransform transform = parseTransform(section.getConfigurationSection("transform"));
        Set<String> compatibleMaterials = parseCompatibleMaterials(section, target);
        // Dotted keys read nested sections, so this is replace-material under weapon; balloon.lead
        // defaults to true for every target.
        boolean replaceMaterial = section.getBoolean("weapon.replace-material", false);
        boolean lead = section.getBoolean("balloon.lead", true);
        // The balloon section may be absent, in which case vector returns the zero default offset.
        Vector3d leadOffset = vector(section.getConfigurationSection("balloon"), "lead-offset",
                DEFAULT_BALLOON_LEAD_OFFSET, "balloon.lead-offset");

        return new CosmeticDefinition(id, target, category, sortOrder, icon, visual, actual,
                transform, compatibleMaterials, replaceMaterial, lead, leadOffset);
    }

    private ItemSpec parseItem(ConfigurationSection section, String path) {
        // Source defaults to VANILLA; an unknown name throws through parseEnum.
        ItemSourceType sourceType = parseEnum(ItemSourceType.class,
                section.getString("source", "VANILLA"), path + ".source");
        String id = requiredString(section, "id");
        // Amount defaults to 1 and is not range-checked here.
        int amount = section.getInt("amount", 1);
        String itemModel = optionalString(section, "item-model");
        // Boxed Integer and Boolean keep an absent custom-model-data or glow as null, distinct
        // from 0 or false.
        Integer customModelData = section.contains("custom-model-data")
                ? section.getInt("custom-model-data") : null;
        String tooltipStyle = optionalString(section, "tooltip-style");
        Boolean glow = section.contains("glow") ? section.getBoolean("glow") : null;

        // LinkedHashSet keeps the written order and drops repeated flags.
        Set<ItemFlag> flags = new LinkedHashSet<>();
        for (String rawFlag : section.getStringList("flags")) {
            flags.add(parseEnum(ItemFlag.class, rawFlag, path + ".flags"));
        }

        LocalizedText text = new LocalizedText(parseLocalizedNames(section, "name", path),
                parseLocalizedLore(section, "lore", path));

        ItemSpec spec = new ItemSpec(sourceType, id, amount, itemModel, customModelData,
                tooltipStyle, glow, flags, text);
        // Validation runs after the spec is built: first the source and id, then the two optional
        // namespaced keys.
        validateSource(spec, path);
        validateNamespacedKey(itemModel, path + ".item-model");
        validateNamespacedKey(tooltipStyle, path + ".tooltip-style");
        return spec;
    }

    private void validateSource(ItemSpec spec, String path) {
        // An empty Optional from the registry means no source for this type, which the message
        // reports as its plugin not being enabled.
        ItemSource source = sources.source(spec.source())
                .orElseThrow(() -> new IllegalArgumentException(path + ".source 所需插件未启用："
                        + spec.source()));
        // The source decides whether it can build this id; a false answer rejects the whole entry.
        if (!source.valid(spec.id())) {
            throw new IllegalArgumentException(path + ".id 无法由 " + spec.source() + " 构建："
                    + spec.id());
        }
    }

    private void validateNamespacedKey(String value, String path) {
        // A null value means the key was absent or blank and is allowed; NamespacedKey.fromString
        // returns null for text it cannot parse, such as a string containing a space.
        if (value != null && NamespacedKey.fromString(value) == null) {
            throw new IllegalArgumentException(path + " 不是有效命名空间键：" + value);
        }
    }

    private Map<String, String> parseLocalizedNames(ConfigurationSection section, String key, String path) {
        Object raw = section.get(key);
        if (raw == null) {
            return Map.of();
        }
        // A plain string is stored under the single key default.
        if (raw instanceof String value) {
            return Map.of("default", value);
        }

        ConfigurationSection localized = section.getConfigurationSection(key);
        if (localized == null) {
            throw new IllegalArgumentException(path + "." + key + " 必须是字符串或语言映射");
        }
        LinkedHashMap<String, String> values = new LinkedHashMap<>();
        // Locale keys are lowercased, so en_US is stored as en_us; keys that match after
        // lowercasing overwrite earlier ones.
        for (String locale : localized.getKeys(false)) {
            // Any non-string locale value, such as a list, rejects the entry.
            if (!localized.isString(locale)) {
                throw new IllegalArgumentException(path + "." + key + "." + locale + " 必须是字符串");
            }
            values.put(locale.toLowerCase(Locale.ROOT), localized.getString(locale, ""));
        }
        return values;
    }

    private Map<String, List<String>> parseLocalizedLore(ConfigurationSection section, String key, String path) {
        Object raw = section.get(key);
        if (raw == null) {
            return Map.of();
        }
        // A top-level list becomes the default lore; a top-level plain string is neither a list
        // nor a section and so is rejected below.
        if (raw instanceof List<?>) {
            return Map.of("default", section.getStringList(key));
        }

        ConfigurationSection localized = section.getConfigurationSection(key);
        if (localized == null) {
            throw new IllegalArgumentException(path + "." + key + " 必须是字符串列表或语言映射");
        }
        LinkedHashMap<String, List<String>> values = new LinkedHashMap<>();
        for (String locale : localized.getKeys(false)) {
            Object localeValue = localized.get(locale);
            // Inside a locale map a single string is accepted and wrapped as one-line lore.
            if (localeValue instanceof String text) {
                values.put(locale.toLowerCase(Locale.ROOT), List.of(text));
            } else if (localeValue instanceof List<?>) {
                values.put(locale.toLowerCase(Locale.ROOT), localized.getStringList(locale));
            } else {
                throw new IllegalArgumentException(path + "." + key + "." + locale
                        + " 必须是字符串或字符串列表");
            }
        }
        return values;
    }

    private Set<String> parseCompatibleMaterials(ConfigurationSection section, CosmeticTarget target) {
        // Only weapon targets take materials; for any other target the key must be absent.
        if (target instanceof WeaponTarget weaponTarget) {
            List<String> configured = section.getStringList("compatible-materials");
            // An empty or missing list falls back to the defaults for the weapon type, so SWORD
            // gets its six sword materials.
            Collection<String> materials = configured.isEmpty()
                    ? DEFAULT_WEAPON_MATERIALS.getOrDefault(weaponTarget.weaponType(), Set.of())
                    : configured;
            if (materials.isEmpty()) {
                throw new IllegalArgumentException("武器皮肤必须提供 compatible-materials");
            }
            LinkedHashSet<String> normalized = new LinkedHashSet<>();
            for (String material : materials) {
                if (material == null || material.isBlank()) {
                    throw new IllegalArgumentException("compatible-materials 不能包含空值");
                }
                // Entries are trimmed and uppercased, so " iron_sword " and IRON_SWORD collapse to
                // one; names are not checked against real materials here.
                normalized.add(material.trim().toUpperCase(Locale.ROOT));
            }
            return normalized;
        }
        if (section.contains("compatible-materials")) {
            throw new IllegalArgumentException("compatible-materials 只能用于武器皮肤");
        }
        return Set.of();
    }

    private VisualTransform parseTransform(ConfigurationSection section) {
        if (section == null) {
            return VisualTransform.IDENTITY;
        }
        // rotation and scale are rejected outright rather than ignored, so offset is the only
        // accepted field.
        if (section.contains("rotation") || section.contains("scale")) {
            throw new IllegalArgumentException("transform 仅支持真实生效的 offset 字段");
        }
        return new VisualTransform(vector(section, "offset",
                new Vector3d(0D, 0D, 0D), "transform.offset"));
    }

    private Vector3d vector(ConfigurationSection section, String key, Vector3d fallback, String path) {
        if (section == null || !section.contains(key)) {
            return fallback;
        }
        // Exactly three values are needed: [0, 1.5] throws, while [0, 1.5, 0] gives x 0, y 1.5, z
        // 0.
        List<Double> values = section.getDoubleList(key);
        if (values.size() != 3) {
            throw new IllegalArgumentException(path + " 必须包含三个数值");
        }
        return new Vector3d(values.get(0), values.get(1), values.get(2));
    }

    private ConfigurationSection requiredSection(ConfigurationSection parent, String path) {
        ConfigurationSection section = parent.getConfigurationSection(path);
        if (section == null) {
            throw new IllegalArgumentException("缺少对象节点 " + path);
        }
        return section;
    }

    private String requiredString(ConfigurationSection section, String path) {
        String value = section.getString(path);
        // Blank counts as missing; the returned value is trimmed.
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException("缺少字符串 " + path);
        }
        return value.trim();
    }

    private String optionalString(ConfigurationSection section, String path) {
        String value = section.getString(path);
        // Blank is treated like absent and returns null.
        return value == null || value.isBlank() ? null : value.trim();
    }

    private <E extends Enum<E>> E parseEnum(Class<E> type, String raw, String path) {
        try {
            // Matching trims and uppercases, so " hide_enchants " resolves to HIDE_ENCHANTS.
            return Enum.valueOf(type, raw.trim().toUpperCase(Locale.ROOT));
        } catch (RuntimeException exception) {
            throw new IllegalArgumentException(path + " 的值无效：" + raw, exception);
        }
    }

    private static Map<WeaponType, Set<String>> defaults() {
        // All nine WeaponType constants get an entry; names are uppercase to match the normalized
        // configured form.
        EnumMap<WeaponType, Set<String>> values = new EnumMap<>(WeaponType.class);
        values.put(WeaponType.SWORD, Set.of("WOODEN_SWORD", "STONE_SWORD", "IRON_SWORD",
                "GOLDEN_SWORD", "DIAMOND_SWORD", "NETHERITE_SWORD"));
        values.put(WeaponType.BOW, Set.of("BOW"));
        values.put(WeaponType.AXE, Set.of("WOODEN_AXE", "STONE_AXE", "IRON_AXE",
                "GOLDEN_AXE", "DIAMOND_AXE", "NETHERITE_AXE"));
        values.put(WeaponType.PICKAXE, Set.of("WOODEN_PICKAXE", "STONE_PICKAXE", "IRON_PICKAXE",
                "GOLDEN_PICKAXE", "DIAMOND_PICKAXE", "NETHERITE_PICKAXE"));
        values.put(WeaponType.CROSSBOW, Set.of("CROSSBOW"));
        values.put(WeaponType.MACE, Set.of("MACE"));
        values.put(WeaponType.SPEAR, Set.of("WOODEN_SPEAR", "STONE_SPEAR", "COPPER_SPEAR",
                "IRON_SPEAR", "GOLDEN_SPEAR", "DIAMOND_SPEAR", "NETHERITE_SPEAR"));
        values.put(WeaponType.TRIDENT, Set.of("TRIDENT"));
        values.put(WeaponType.SHIELD, Set.of("SHIELD"));
        return Map.copyOf(values);
    }
}
