/*
 * Targets a weapon family; key() lowercases the type, so SWORD gives "weapon:sword", and records
 * with the same type are equal.
 */
package gg.ixleza.cosmetic.api.model;

import java.util.Locale;
import java.util.Objects;

public record WeaponTarget(WeaponType weaponType) implements CosmeticTarget {
    public WeaponTarget {
        Objects.requireNonNull(weaponType, "weaponType");
    }

    @Override
    public String key() {
        return "weapon:" + weaponType.name().toLowerCase(Locale.ROOT);
    }
}
