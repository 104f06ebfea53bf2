/*
 * Reads the weapon menu YAML file and builds a WeaponMenuConfig, throwing IllegalArgumentException
 * with the failing path at the first invalid setting. load parses the layout first and then the
 * roles section, which maps each role name to one layout character. The slot lists for tabs,
 * content, controls and filler come from looking up those characters in the layout. Every item
 * template is parsed by one MenuTemplateParser built on the given source registry. Each load call
 * rereads the file, so the result reflects the current file on disk.
 */
package gg.ixleza.cosmetic.gui.config;

import gg.ixleza.cosmetic.api.model.WeaponType;
import gg.ixleza.cosmetic.item.ItemSourceRegistry;

import java.io.File;
import java.io.IOException;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

/** 加载并校验武器主菜单配置。 */
public final class WeaponMenuConfigLoader {
    /**
     * These state keys must be present after lowercasing. Any extra state keys are kept as well.
     */
    private static final Set<String> REQUIRED_STATES = Set.of("available", "equipped", "locked", "hidden");
    private final File file;
    private final MenuTemplateParser templates;

    public WeaponMenuConfigLoader(File file, ItemSourceRegistry sources) {
        this.file = file;
        this.templates = new MenuTemplateParser(sources);
    }

    public WeaponMenuConfig load() {
        YamlConfiguration yaml = loadYaml();
        MenuLayout layout = MenuLayout.parse(yaml.getStringList("layout"));
        ConfigurationSection roleSection = requireSection(yaml, "roles", "roles");
        // All ten role names must be set, each to its own single character. The slot lookups below
        // decide which roles must actually appear in the layout.
        Map<String, Character> roles = roles(roleSection, "weapon-type", "weapon-previous", "weapon-next",
                "cosmetic", "previous", "back", "unequip", "close", "next", "filler");
        // The tab and content roles may cover several slots, but each needs at least one.
        List<Integer> weaponTypeSlots = requiredSlots(layout, roles.get("weapon-type"), "roles.weapon-type");
        List<Integer> contentSlots = requiredSlots(layout, roles.get("cosmetic"), "roles.cosmetic");

        ConfigurationSection weaponRoot = requireSection(yaml, "weapon-types", "weapon-types");
        EnumMap<WeaponType, WeaponMenuConfig.WeaponTab> tabs = new EnumMap<>(WeaponType.class);
        // Every WeaponType constant needs its own section, keyed by the constant name in lower
        // case. Both its selected and unselected templates must define an icon id.
        for (WeaponType type : WeaponType.values()) {
            String key = type.name().toLowerCase(Locale.ROOT);
            ConfigurationSection section = requireSection(weaponRoot, key, "weapon-types." + key);
            tabs.put(type, new WeaponMenuConfig.WeaponTab(
                    type,
                    templates.parse(requireSection(section, "selected", "weapon-types." + key + ".selected"), true),
                    templates.parse(requireSection(section, "unselected", "weapon-types." + key + ".unselected"), true)));
        }

        Map<String, MenuItemTemplate> states = states(yaml);
        ConfigurationSection controlSection = requireSection(yaml, "controls", "controls");
        WeaponMenuConfig.Controls controls = new WeaponMenuConfig.Controls(
                control(layout, roles, controlSection, "weapon-previous"),
                control(layout, roles, controlSection, "weapon-next"),
                control(layout, roles, controlSection, "previous"),
                singleControl(layout, roles, controlSection, "back"),
                control(layout, roles, controlSection, "unequip"),
                singleControl(layout, roles, controlSection, "close"),
                control(layout, roles, controlSection, "next"));

        ConfigurationSection fillerSection = requireSection(yaml, "filler", "filler");
        // Unlike the controls, the filler role may match no slots, which gives an empty list. Its
        // item still needs an icon id.
        MenuConfig.Filler filler = new MenuConfig.Filler(
                layout.slots(roles.get("filler")),
                templates.parse(requireSection(fillerSection, "item", "filler.item"), true));
        return new WeaponMenuConfig(
                requiredString(yaml, "title-key", "title-key"),
                layout.rows(),
                weaponTypeSlots,
                contentSlots,
                tabs,
                states,
                controls,
                filler);
    }

    private YamlConfiguration loadYaml() {
        YamlConfiguration yaml = new YamlConfiguration();
        try {
            // Both read errors and YAML syntax errors are wrapped as IllegalArgumentException,
            // with the file's absolute path and the original cause.
            yaml.load(file);
        } catch (IOException | InvalidConfigurationException e) {
            throw new IllegalArgumentException(file.getAbsolutePath() + " 无法读取：" + e.getMessage(), e);
        }
        return yaml;
    }

    private Map<String, MenuItemTemplate> states(YamlConfiguration yaml) {
        LinkedHashMap<String, MenuItemTemplate> states = new LinkedHashMap<>();
        ConfigurationSection section = requireSection(yaml, "cosmetic-states", "cosmetic-states");
        // State templates are parsed with iconRequired set to false, so a state may leave out id
        // unless it sets replace-icon. Keys are lowercased, so two keys that differ only by case
        // overwrite each other and the later one in iteration wins.
        for (String key : section.getKeys(false)) {
            states.put(key.toLowerCase(Locale.ROOT),
                    templates.parse(requireSection(section, key, "cosmetic-states." + key), false));
        }
        if (!states.keySet().containsAll(REQUIRED_STATES)) {
            throw new IllegalArgumentException("cosmetic-states 必须包含 " + String.join(", ", REQUIRED_STATES));
        }
        return Map.copyOf(states);
    }

    private MenuConfig.Control control(MenuLayout layout, Map<String, Character> roles,
                                       ConfigurationSection parent, String key) {
        ConfigurationSection section = requireSection(parent, key, "controls." + key);
        // A control needs exactly one layout slot and both an enabled and a disabled template,
        // each with an icon id.
        return new MenuConfig.Control(
                slot(layout, roles.get(key), "roles." + key),
                templates.parse(requireSection(section, "enabled", "controls." + key + ".enabled"), true),
                templates.parse(requireSection(section, "disabled", "controls." + key + ".disabled"), true));
    }

    private MenuConfig.SingleControl singleControl(MenuLayout layout, Map<String, Character> roles,
                                                   ConfigurationSection parent, String key) {
        ConfigurationSection section = requireSection(parent, key, "controls." + key);
        return new MenuConfig.SingleControl(
                slot(layout, roles.get(key), "roles." + key),
                templates.parse(requireSection(section, "item", "controls." + key + ".item"), true));
    }

    private Map<String, Character> roles(ConfigurationSection section, String... names) {
        LinkedHashMap<String, Character> result = new LinkedHashMap<>();
        HashSet<Character> seen = new HashSet<>();
        for (String name : names) {
            String value = requiredString(section, name, "roles." + name);
            // The value has already been trimmed by requiredString, so " x " counts as the single
            // character x, while "ab" is rejected.
            if (value.length() != 1) {
                throw new IllegalArgumentException("roles." + name + " 必须是单个字符");
            }
            char role = value.charAt(0);
            // Set.add returns false on a repeat, so giving cosmetic and filler the same character
            // fails when the second of them, in argument order, is reached.
            if (!seen.add(role)) {
                throw new IllegalArgumentException("roles 中的字符不能重复：" + role);
            }
            result.put(name, role);
        }
        return Map.copyOf(result);
    }

    private List<Integer> requiredSlots(MenuLayout layout, char role, String path) {
        List<Integer> slots = layout.slots(role);
        if (slots.isEmpty()) {
            throw new IllegalArgumentException(path + " 在 layout 中没有对应槽位");
        }
        return slots;
    }

    /**
     * A role found at slots 3 and 5 passes requiredSlots but fails here, because a control must
     * occupy exactly one slot.
     */
    private int slot(MenuLayout layout, char role, String path) {
        List<Integer> slots = requiredSlots(layout, role, path);
        if (slots.size() != 1) {
            throw new IllegalArgumentException(path + " 在 layout 中必须正好出现一次");
        }
        return slots.getFirst();
    }

    private ConfigurationSection requireSection(ConfigurationSection parent, String key, String path) {
        ConfigurationSection section = parent.getConfigurationSection(key);
        // getConfigurationSection returns null both for a missing key and for a plain value, so
        // both cases give the same "must be an object" error.
        if (section == null) {
            throw new IllegalArgumentException(path + " 必须是对象节点");
        }
        return section;
    }

    private String requiredString(ConfigurationSection section, String key, String path) {
        String value = section.getString(key);
        // A blank value counts as missing, and a returned value is trimmed.
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException(path + " 不能为空");
        }
        return value.trim();
    }
}
