/*
 * Reads a YAML menu file into a MenuConfig and rejects any missing or invalid part with an
 * IllegalArgumentException whose message names the config path. A non-empty layout list selects
 * the grid format: single-character roles map layout cells to categories, content, controls and
 * filler. Without it, the legacy format is used, where each element gives a numeric slot and
 * overlaps are checked with a shared occupied set. Both formats share the state, template, section
 * and string helpers.
 */
package gg.ixleza.cosmetic.gui.config;

import gg.ixleza.cosmetic.gui.config.MenuConfig.Category;
import gg.ixleza.cosmetic.gui.config.MenuConfig.Control;
import gg.ixleza.cosmetic.gui.config.MenuConfig.Controls;
import gg.ixleza.cosmetic.gui.config.MenuConfig.SingleControl;
import gg.ixleza.cosmetic.item.ItemSourceRegistry;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

/** Strictly validates a menu definition file. */
public final class MenuConfigLoader {
    /**
     * Every one of these keys must appear under cosmetic-states. Extra states are allowed.
     */
    private static final Set<String> REQUIRED_STATES = Set.of("available", "equipped", "locked", "hidden");

    private final File file;
    private final MenuTemplateParser templates;

    public MenuConfigLoader(File file, ItemSourceRegistry sources) {
        this.file = file; this.templates = new MenuTemplateParser(sources);
    }

    /**
     * Reads the whole file on each call. Read or YAML syntax errors are rethrown as
     * IllegalArgumentException with the file's absolute path.
     */
    public MenuConfig load() {
        YamlConfiguration yaml = new YamlConfiguration();
        try { yaml.load(file); } catch (IOException | InvalidConfigurationException exception) {
            throw new IllegalArgumentException(file.getAbsolutePath() + " 无法读取：" + exception.getMessage(), exception);
        }
        // An empty or absent layout list falls back to the legacy format.
        return yaml.getStringList("layout").isEmpty() ? loadLegacy(yaml) : loadLayout(yaml);
    }

    private MenuConfig loadLayout(YamlConfiguration yaml) {
        MenuLayout layout = MenuLayout.parse(yaml.getStringList("layout"));
        ConfigurationSection roleSection = requireSection(yaml, "roles", "roles");
        // All eight roles must be present, each one a distinct single character.
        Map<String, Character> roles = roles(roleSection, "category", "weapon-menu", "cosmetic", "previous", "unequip", "close", "next", "filler");
        List<Integer> categorySlots = requiredRoleSlots(layout, roles.get("category"), "roles.category");
        List<Integer> contentSlots = requiredRoleSlots(layout, roles.get("cosmetic"), "roles.cosmetic");

        LinkedHashMap<String, MenuConfig.Category> categories = new LinkedHashMap<>();
        ConfigurationSection categoryRoot = requireSection(yaml, "categories", "categories");
        // Each category key consumes the next category slot in the order layout.slots returns
        // them. For example, three keys need exactly three category cells.
        if (categoryRoot.getKeys(false).size() != categorySlots.size()) {
            throw new IllegalArgumentException("layout 中 category 槽位数量必须与 categories 数量一致");
        }
        int categoryIndex = 0;
        for (String rawId : categoryRoot.getKeys(false)) {
            // Ids are lower-cased for lookup, while error paths keep the raw key.
            String id = rawId.toLowerCase(Locale.ROOT);
            ConfigurationSection section = requireSection(categoryRoot, rawId, "categories." + rawId);
            String target = requiredString(section, "target", "categories." + rawId + ".target");
            // In this format the weapons entry is only declared through weapon-menu.
            if (target.equalsIgnoreCase("weapons"))
                throw new IllegalArgumentException("新布局请使用 weapon-menu，不要在 categories 中声明 weapons");
            categories.put(id, new Category(id, categorySlots.get(categoryIndex++), target,
                    parseTemplate(requireSection(section, "selected", "categories." + rawId + ".selected"), true),
                    parseTemplate(requireSection(section, "unselected", "categories." + rawId + ".unselected"), true)));
        }
        if (categories.isEmpty()) throw new IllegalArgumentException("categories 至少需要一个分类");

        // The weapon-menu, previous, unequip, close and next roles must each occur exactly once in
        // the layout.
        ConfigurationSection weaponMenuRoot = requireSection(yaml, "weapon-menu", "weapon-menu");
        SingleControl weaponMenu = new SingleControl(singleRoleSlot(layout, roles.get("weapon-menu"), "roles.weapon-menu"),
                parseTemplate(requireSection(weaponMenuRoot, "item", "weapon-menu.item"), true));
        LinkedHashMap<String, MenuItemTemplate> states = parseStates(yaml);
        ConfigurationSection controlsRoot = requireSection(yaml, "controls", "controls");
        Controls controls = new Controls(
                parseLayoutControl(layout, roles, controlsRoot, "previous"),
                parseLayoutControl(layout, roles, controlsRoot, "unequip"),
                parseLayoutSingleControl(layout, roles, controlsRoot, "close"),
                parseLayoutControl(layout, roles, controlsRoot, "next"));

        ConfigurationSection fillerRoot = requireSection(yaml, "filler", "filler");
        // Filler slots are not required to be non-empty, so a layout without filler cells yields
        // an empty list.
        MenuConfig.Filler filler = new MenuConfig.Filler(layout.slots(roles.get("filler")),
                parseTemplate(requireSection(fillerRoot, "item", "filler.item"), true));
        return new MenuConfig(requiredString(yaml, "title-key", "title-key"), layout.rows(), contentSlots,
                categories, weaponMenu, states, controls, filler);
    }

    private MenuConfig loadLegacy(YamlConfiguration yaml) {
        String titleKey = requiredString(yaml, "title-key", "title-key");
        // rows defaults to 6 when absent and must lie between 1 and 6. For example, 6 rows give a
        // size of 54.
        int rows = yaml.getInt("rows", 6);
        if (rows < 1 || rows > 6) throw new IllegalArgumentException("rows 必须在 1 到 6 之间");
        int size = rows * MenuLayout.ROW_WIDTH;
        List<Integer> contentSlots = requiredSlots(yaml, "content-slots", size);
        // Starts with the content slots. Each category and control slot is then reserved here, so
        // any overlap between them is rejected.
        Set<Integer> occupied = new HashSet<>(contentSlots);

        LinkedHashMap<String, MenuConfig.Category> categories = new LinkedHashMap<>();
        SingleControl weaponMenu = null;
        ConfigurationSection categoryRoot = requireSection(yaml, "categories", "categories");
        for (String rawId : categoryRoot.getKeys(false)) {
            String id = rawId.toLowerCase(Locale.ROOT);
            ConfigurationSection section = requireSection(categoryRoot, rawId, "categories." + rawId);
            int slot = requiredSlot(section, "slot", size, "categories." + rawId + ".slot");
            reserve(occupied, slot, "categories." + rawId + ".slot");
            Category category = new Category(id, slot,
                    requiredString(section, "target", "categories." + rawId + ".target"),
                    parseTemplate(requireSection(section, "selected", "categories." + rawId + ".selected"), true),
                    parseTemplate(requireSection(section, "unselected", "categories." + rawId + ".unselected"), true));
            // A weapons-target category becomes the weapon-menu entry, shown with its unselected
            // template, instead of a category. If several are present, the last one read is used.
            if (category.target().equalsIgnoreCase("weapons"))
                weaponMenu = new SingleControl(category.slot(), category.unselected());
            else categories.put(id, category);
        }
        if (categories.isEmpty()) throw new IllegalArgumentException("categories 至少需要一个分类");
        if (weaponMenu == null) throw new IllegalArgumentException("旧版 categories 必须包含 target: weapons 的入口");

        LinkedHashMap<String, MenuItemTemplate> states = parseStates(yaml);
        ConfigurationSection controlsRoot = requireSection(yaml, "controls", "controls");
        Control previous = parseControl(controlsRoot, "previous", size, occupied);
        Control unequip = parseControl(controlsRoot, "unequip", size, occupied);
        SingleControl close = parseSingleControl(controlsRoot, "close", size, occupied);
        Control next = parseControl(controlsRoot, "next", size, occupied);
        Controls controls = new Controls(previous, unequip, close, next);

        ConfigurationSection fillerRoot = requireSection(yaml, "filler", "filler");
        List<Integer> fillerSlots = new ArrayList<>();
        // Filler is enabled by default and then covers every slot from 0 to size - 1. When
        // disabled, the list is empty.
        if (fillerRoot.getBoolean("enabled", true)) {
            for (int slot = 0; slot < size; slot++) fillerSlots.add(slot);
        }
        MenuConfig.Filler filler = new MenuConfig.Filler(fillerSlots,
                parseTemplate(requireSection(fillerRoot, "item", "filler.item"), true));
        return new MenuConfig(titleKey, rows, contentSlots, categories, weaponMenu, states, controls, filler);
    }

    /**
     * Keys are lower-cased before the required-state check, so Available and AVAILABLE both
     * satisfy available. State templates are parsed with iconRequired false, unlike all other
     * templates here.
     */
    private LinkedHashMap<String, MenuItemTemplate> parseStates(YamlConfiguration yaml) {
        LinkedHashMap<String, MenuItemTemplate> states = new LinkedHashMap<>();
        ConfigurationSection stateRoot = requireSection(yaml, "cosmetic-states", "cosmetic-states");
        for (String state : stateRoot.getKeys(false)) {
            states.put(state.toLowerCase(Locale.ROOT), parseTemplate(requireSection(stateRoot, state, "cosmetic-states." + state), false));
        }
        if (!states.keySet().containsAll(REQUIRED_STATES))
            throw new IllegalArgumentException("cosmetic-states 必须包含 " + String.join(", ", REQUIRED_STATES));
        return states;
    }

    /**
     * Shares the enabled and disabled parsing with parseControl, but takes its slot from the
     * control's own role character.
     */
    private Control parseLayoutControl(MenuLayout layout, Map<String, Character> roles,
                                       ConfigurationSection root, String key) {
        ConfigurationSection section = requireSection(root, key, "controls." + key);
        return new Control(singleRoleSlot(layout, roles.get(key), "roles." + key),
                parseTemplate(requireSection(section, "enabled", "controls." + key + ".enabled"), true),
                parseTemplate(requireSection(section, "disabled", "controls." + key + ".disabled"), true));
    }

    private SingleControl parseLayoutSingleControl(MenuLayout layout, Map<String, Character> roles,
                                                   ConfigurationSection root, String key) {
        ConfigurationSection section = requireSection(root, key, "controls." + key);
        return new SingleControl(singleRoleSlot(layout, roles.get(key), "roles." + key),
                parseTemplate(requireSection(section, "item", "controls." + key + ".item"), true));
    }

    /**
     * Checks each role in the order of keys. A repeated character, such as category and filler
     * both using C, fails on the second one.
     */
    private Map<String, Character> roles(ConfigurationSection section, String... keys) {
        LinkedHashMap<String, Character> result = new LinkedHashMap<>();
        HashSet<Character> seen = new HashSet<>();
        for (String key : keys) {
            String value = requiredString(section, key, "roles." + key);
            if (value.length() != 1) throw new IllegalArgumentException("roles." + key + " 必须是单个字符");
            char role = value.charAt(0);
            if (!seen.add(role)) throw new IllegalArgumentException("roles 中的字符不能重复：" + role);
            result.put(key, role);
        }
        return Map.copyOf(result);
    }

    /**
     * An absent role character in the layout is an error because its section could never be shown.
     */
    private List<Integer> requiredRoleSlots(MenuLayout layout, char role, String path) {
        List<Integer> slots = layout.slots(role);
        if (slots.isEmpty()) throw new IllegalArgumentException(path + " 在 layout 中没有对应槽位");
        return slots;
    }

    /**
     * Takes the slot from requiredRoleSlots, then requires it to be unique. For example, a close
     * character placed twice is rejected.
     */
    private int singleRoleSlot(MenuLayout layout, char role, String path) {
        List<Integer> slots = requiredRoleSlots(layout, role, path);
        if (slots.size() != 1) throw new IllegalArgumentException(path + " 在 layout 中必须正好出现一次");
        return slots.getFirst();
    }

    /**
     * Reserves the slot in the shared occupied set before parsing templates, so an overlap fails
     * even if the templates are fine.
     */
    private Control parseControl(ConfigurationSection root, String key, int size, Set<Integer> occupied) {
        ConfigurationSection section = requireSection(root, key, "controls." + key);
        int slot = requiredSlot(section, "slot", size, "controls." + key + ".slot");
        reserve(occupied, slot, "controls." + key + ".slot");
        return new Control(slot,
                parseTemplate(requireSection(section, "enabled", "controls." + key + ".enabled"), true),
                parseTemplate(requireSection(section, "disabled", "controls." + key + ".disabled"), true));
    }

    private SingleControl parseSingleControl(ConfigurationSection root, String key, int size, Set<Integer> occupied) {
        ConfigurationSection section = requireSection(root, key, "controls." + key);
        int slot = requiredSlot(section, "slot", size, "controls." + key + ".slot");
        reserve(occupied, slot, "controls." + key + ".slot");
        return new SingleControl(slot, parseTemplate(requireSection(section, "item", "controls." + key + ".item"), true));
    }

    private MenuItemTemplate parseTemplate(ConfigurationSection section, boolean iconRequired) {
        return templates.parse(section, iconRequired);
    }

    /**
     * Range and uniqueness are checked together, and duplicates are rejected rather than dropped.
     * The LinkedHashSet keeps the configured order.
     */
    private List<Integer> requiredSlots(ConfigurationSection section, String path, int size) {
        List<Integer> slots = section.getIntegerList(path);
        if (slots.isEmpty()) throw new IllegalArgumentException(section.getCurrentPath() + "." + path + " 不能为空");
        LinkedHashSet<Integer> unique = new LinkedHashSet<>();
        for (int slot : slots) {
            validateSlot(slot, size, section.getCurrentPath() + "." + path);
            if (!unique.add(slot)) throw new IllegalArgumentException(section.getCurrentPath() + "." + path + " 包含重复槽位 " + slot);
        }
        return List.copyOf(unique);
    }

    private int requiredSlot(ConfigurationSection section, String path, int size, String fullPath) {
        // getInt returns 0 for a missing key, so the contains check is what tells an absent slot
        // apart from slot 0.
        if (!section.contains(path)) throw new IllegalArgumentException(fullPath + " 不能为空");
        int slot = section.getInt(path);
        validateSlot(slot, size, fullPath);
        return slot;
    }

    private void validateSlot(int slot, int size, String path) {
        // Valid slots run from 0 to size - 1, so with size 54, slot 54 is out of range.
        if (slot < 0 || slot >= size) throw new IllegalArgumentException(path + " 超出菜单范围：" + slot);
    }

    private void reserve(Set<Integer> occupied, int slot, String path) {
        // Set.add returns false when the slot is already taken.
        if (!occupied.add(slot)) throw new IllegalArgumentException(path + " 与其他菜单区域重复使用槽位 " + slot);
    }

    private ConfigurationSection requireSection(ConfigurationSection parent, String child, String path) {
        ConfigurationSection section = parent.getConfigurationSection(child);
        // A null result covers both a missing key and a value that is not a section.
        if (section == null) throw new IllegalArgumentException(path + " 必须是对象节点");
        return section;
    }

    private String requiredString(ConfigurationSection section, String child, String path) {
        String value = section.getString(child);
        // A missing value or one with only whitespace is rejected. Accepted values are returned
        // trimmed.
        if (value == null || value.isBlank()) throw new IllegalArgumentException(path + " 不能为空");
        return value.trim();
    }
}
