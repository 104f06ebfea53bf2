/*
 * Wraps the slot or weapon target that a command names. It builds the target from separate
 * category and type arguments, compares it with a stored target, and prints it back in
 * "category:type" form.
 */
package gg.ixleza.cosmetic.command;

import gg.ixleza.cosmetic.api.model.CosmeticTarget;
import gg.ixleza.cosmetic.api.model.SlotTarget;
import gg.ixleza.cosmetic.api.model.WeaponTarget;
import gg.ixleza.cosmetic.catalog.CosmeticTargets;

import java.util.Locale;
import java.util.Objects;

public record CommandCosmeticTarget(CosmeticTarget target) {
    public CommandCosmeticTarget {
        Objects.requireNonNull(target, "target");
    }

    /**
     * Only the category is lower-cased here. The type gets the same case-insensitive, alias-aware
     * handling as config parsing, so ("SLOT", "helmet") yields the head slot.
     */
    public static CommandCosmeticTarget parse(String category, String type) {
        if (category == null) {
            throw new IllegalArgumentException("指令分类不能为空");
        }
        CosmeticTarget target = switch (category.toLowerCase(Locale.ROOT)) {
            case "slot" -> new SlotTarget(CosmeticTargets.parseSlot(type));
            case "weapon" -> new WeaponTarget(CosmeticTargets.parseWeapon(type));
            default -> throw new IllegalArgumentException("指令分类必须是 slot 或 weapon");
        };
        return new CommandCosmeticTarget(target);
    }

    public boolean matches(CosmeticTarget actualTarget) {
        // Relies on record equality, so a slot target only matches the same slot and a weapon
        // target only the same weapon type.
        return target.equals(actualTarget);
    }

    /**
     * Produces the lower-case enum name after the prefix, for example "slot:head", which
     * CosmeticTargets.parse reads back. Any target that is not a SlotTarget is cast to
     * WeaponTarget.
     */
    public String externalForm() {
        if (target instanceof SlotTarget slotTarget) {
            return "slot:" + slotTarget.slot().name().toLowerCase(Locale.ROOT);
        }
        WeaponTarget weaponTarget = (WeaponTarget) target;
        return "weapon:" + weaponTarget.weaponType().name().toLowerCase(Locale.ROOT);
    }
}
