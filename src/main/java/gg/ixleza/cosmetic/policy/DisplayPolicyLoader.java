/*
 * Reads the display policy YAML file with Bukkit's YamlConfiguration and turns it into a
 * DisplayPolicy. load parses the required global section, then each optional server section and
 * its optional worlds, all through parseLayer. parseLayer reads the optional slots and weapons
 * subsections into enum maps. Every problem becomes an IllegalArgumentException whose message
 * carries the dotted config path of the bad node, so loading stops at the first error and no
 * partial policy is returned.
 */
package gg.ixleza.cosmetic.policy;

import gg.ixleza.cosmetic.api.model.CosmeticSlot;
import gg.ixleza.cosmetic.api.model.RenderMode;
import gg.ixleza.cosmetic.api.model.WeaponType;
import gg.ixleza.cosmetic.catalog.CosmeticTargets;

import java.io.File;
import java.io.IOException;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Locale;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

public final class DisplayPolicyLoader {
    private final File file;

    public DisplayPolicyLoader(File file) {
        this.file = file;
    }

    public DisplayPolicy load() {
        var yaml = new YamlConfiguration();
        try {
            // I/O and YAML syntax errors are rethrown with the file's absolute path, keeping the
            // original exception as the cause.
            yaml.load(file);
        } catch (IOException | InvalidConfigurationException exception) {
            throw new IllegalArgumentException(file.getAbsolutePath() + " 无法读取：" + exception.getMessage(), exception);
        }

        var globalSection = requireSection(yaml, "global", "global");
        var global = parseLayer(globalSection, "global");
        // Global must name every slot and every weapon type, because DisplayPolicy falls back to
        // the global value and would otherwise return null; server and world layers may be
        // partial.
        for (var slot : CosmeticSlot.values()) {
            if (!global.slots().containsKey(slot)) {
                throw new IllegalArgumentException("global.slots 缺少 " + slot.name().toLowerCase(Locale.ROOT));
            }
        }
        for (var weaponType : WeaponType.values()) {
            if (!global.weapons().containsKey(weaponType)) {
                throw new IllegalArgumentException("global.weapons 缺少 " + weaponType.name().toLowerCase(Locale.ROOT));
            }
        }

        var servers = new LinkedHashMap<String, ServerPolicy>();
        var serverRoot = yaml.getConfigurationSection("servers");
        if (serverRoot != null) {
            // getKeys(false) lists only direct children, so each key is one server id; its case is
            // kept here and lowered by DisplayPolicy.
            for (var serverId : serverRoot.getKeys(false)) {
                var serverSection = requireSection(serverRoot, serverId, "servers." + serverId);
                var serverLayer = parseLayer(serverSection, "servers." + serverId);
                var worlds = new LinkedHashMap<String, PolicyLayer>();
                var worldRoot = serverSection.getConfigurationSection("worlds");
                if (worldRoot != null) {
                    for (var worldName : worldRoot.getKeys(false)) {
                        // A world entry that is a scalar instead of an object fails here rather
                        // than being skipped.
                        var worldSection = requireSection(worldRoot, worldName, "servers." + serverId + ".worlds." + worldName);
                        worlds.put(worldName, parseLayer(worldSection, "servers." + serverId + ".worlds." + worldName));
                    }
                }
                servers.put(serverId, new ServerPolicy(serverLayer, worlds));
            }
        }
        return new DisplayPolicy(global, servers);
    }

    private PolicyLayer parseLayer(ConfigurationSection section, String path) {
        var slots = new EnumMap<CosmeticSlot, RenderMode>(CosmeticSlot.class);
        var slotSection = section.getConfigurationSection("slots");
        if (slotSection != null) {
            for (var key : slotSection.getKeys(false)) {
                CosmeticSlot slot;
                try {
                    // Slot names go through the shared CosmeticTargets parser; an
                    // IllegalArgumentException from it is rethrown with the config path added.
                    slot = CosmeticTargets.parseSlot(key);
                } catch (IllegalArgumentException exception) {
                    throw new IllegalArgumentException(path + ".slots." + key + " 的部位无效", exception);
                }
                slots.put(slot, parseMode(slotSection.getString(key), path + ".slots." + key));
            }
        }

        var weapons = new EnumMap<WeaponType, RenderMode>(WeaponType.class);
        var weaponSection = section.getConfigurationSection("weapons");
        if (weaponSection != null) {
            for (var key : weaponSection.getKeys(false)) {
                // Weapon keys use the same trim and upper-case rule as mode values, so lower case
                // or surrounding spaces still match the constant.
                var weaponType = parseEnum(WeaponType.class, key, path + ".weapons." + key);
                weapons.put(weaponType, parseMode(weaponSection.getString(key), path + ".weapons." + key));
            }
        }
        return new PolicyLayer(slots, weapons);
    }

    /**
     * A null value from getString is reported with the allowed modes instead of reaching
     * parseEnum.
     */
    private RenderMode parseMode(String raw, String path) {
        if (raw == null) {
            throw new IllegalArgumentException(path + " 必须是 ACTUAL、VIRTUAL 或 HIDDEN");
        }
        return parseEnum(RenderMode.class, raw, path);
    }

    private <E extends Enum<E>> E parseEnum(Class<E> type, String raw, String path) {
        try {
            // Example: " hidden " is trimmed and upper-cased to HIDDEN. Catching RuntimeException
            // turns an unknown name from valueOf, or any other runtime failure, into one message
            // with the path and raw value.
            return Enum.valueOf(type, raw.trim().toUpperCase(Locale.ROOT));
        } catch (RuntimeException exception) {
            throw new IllegalArgumentException(path + " 的值无效：" + raw, exception);
        }
    }

    /**
     * A missing child and a scalar both give null from getConfigurationSection, so both fail with
     * the given path.
     */
    private ConfigurationSection requireSection(ConfigurationSection parent, String child, String path) {
        var section = parent.getConfigurationSection(child);
        if (section == null) {
            throw new IllegalArgumentException(path + " 必须是对象节点");
        }
        return section;
    }
}
