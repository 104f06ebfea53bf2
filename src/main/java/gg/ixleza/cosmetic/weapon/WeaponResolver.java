/*
 * Finds which of the profile's selected weapon skins applies to an item. It tries weapon types in
 * enum order and returns the first one whose catalog definition targets that same type and lists
 * the item's material as compatible. Compatibility entries are exact material names, patterns with
 * '*' wildcards, or item tags prefixed with '#' and looked up through Bukkit.
 */
package gg.ixleza.cosmetic.weapon;

import gg.ixleza.cosmetic.api.model.PlayerCosmeticSnapshot;
import gg.ixleza.cosmetic.api.model.WeaponTarget;
import gg.ixleza.cosmetic.api.model.WeaponType;
import gg.ixleza.cosmetic.catalog.CosmeticCatalog;
import gg.ixleza.cosmetic.catalog.CosmeticDefinition;

import java.util.Arrays;
import java.util.Locale;
import java.util.Optional;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Tag;
import org.bukkit.inventory.ItemStack;

public final class WeaponResolver {
    public Optional<ResolvedWeapon> selected(PlayerCosmeticSnapshot profile, CosmeticCatalog catalog, ItemStack originalItem) {
        if (originalItem == null || originalItem.getType().isAir()) {
            return Optional.empty();
        }
        // Enum order breaks ties: if selected skins for two types both fit the material, the
        // earlier type wins.
        for (WeaponType weaponType : WeaponType.values()) {
            String cosmeticId = profile.selectedWeaponSkins().get(weaponType);
            Optional<CosmeticDefinition> definition = catalog.find(cosmeticId);
            if (definition.isEmpty()) {
                continue;
            }
            // The target must be a weapon target of this same type, so a skin selected under a
            // different type is ignored.
            if (definition.get().target() instanceof WeaponTarget target
                    && target.weaponType() == weaponType
                    && matches(definition.get(), originalItem.getType())) {
                return Optional.of(new ResolvedWeapon(weaponType, definition.get()));
            }
        }
        return Optional.empty();
    }

    public boolean matches(CosmeticDefinition definition, Material material) {
        String materialName = material.name();
        for (String matcher : definition.compatibleMaterials()) {
            if (matcher.startsWith("#")) {
                if (matchesTag(matcher.substring(1), material)) {
                    return true;
                }
                continue;
            }
            // Example: DIAMOND_* splits into DIAMOND_ and an empty tail, which are quoted and
            // joined into \QDIAMOND_\E.*\Q\E and match DIAMOND_SWORD. The -1 limit keeps the
            // trailing empty piece, so a trailing star still yields .*.
            if (matcher.contains("*")) {
                String regex = Arrays.stream(matcher.split("\\*", -1))
                        .map(Pattern::quote)
                        .collect(Collectors.joining(".*"));
                // Wildcard patterns compare case-insensitively, like exact names
                if (materialName.matches("(?i)" + regex)) {
                    return true;
                }
                continue;
            }
            // Exact names match case-insensitively against the enum name.
            if (matcher.equalsIgnoreCase(materialName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A key without a namespace gets the minecraft namespace from fromString, so #SWORDS becomes
     * minecraft:swords; an invalid key gives null and no match.
     */
    @SuppressWarnings("deprecation")
    private boolean matchesTag(String rawKey, Material material) {
        // Compatible materials are upper-cased when loaded, and keys are lower-case.
        NamespacedKey key = NamespacedKey.fromString(rawKey.toLowerCase(Locale.ROOT));
        if (key == null) {
            return false;
        }
        Tag<Material> tag = Bukkit.getTag("items", key, Material.class);
        return tag != null && tag.isTagged(material);
    }

    public record ResolvedWeapon(WeaponType weaponType, CosmeticDefinition definition) {
    }
}
