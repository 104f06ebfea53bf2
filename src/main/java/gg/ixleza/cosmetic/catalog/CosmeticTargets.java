/*
 * Parses text such as "slot:helmet" or "weapon:<type>" into CosmeticTarget values. parse splits
 * off the category and hands the rest to parseSlot or parseWeapon, which command parsing also
 * calls directly. Bad input raises IllegalArgumentException with a message naming the bad part.
 */
package gg.ixleza.cosmetic.catalog;

import gg.ixleza.cosmetic.api.model.CosmeticSlot;
import gg.ixleza.cosmetic.api.model.CosmeticTarget;
import gg.ixleza.cosmetic.api.model.SlotTarget;
import gg.ixleza.cosmetic.api.model.WeaponTarget;
import gg.ixleza.cosmetic.api.model.WeaponType;

import java.util.Locale;

public final class CosmeticTargets {
    private CosmeticTargets() {
    }

    public static CosmeticTarget parse(String raw) {
        if (raw == null) {
            throw new IllegalArgumentException("target 不能为空");
        }
        // The whole string is lower-cased first, and the limit of 2 splits only at the first
        // colon, so "SLOT:Helmet" gives "slot" and "helmet", and a value like "weapon:a:b" keeps
        // "a:b" as its type.
        String[] parts = raw.toLowerCase(Locale.ROOT).split(":", 2);
        if (parts.length != 2) {
            throw new IllegalArgumentException("target 必须使用 slot:<部位> 或 weapon:<类型>");
        }
        return switch (parts[0]) {
            case "slot" -> new SlotTarget(parseSlot(parts[1]));
            case "weapon" -> new WeaponTarget(parseWeapon(parts[1]));
            default -> throw new IllegalArgumentException("未知 target 类型：" + parts[0]);
        };
    }

    public static CosmeticSlot parseSlot(String raw) {
        // Armour item names are mapped to slot names first, so "chestplate" becomes "chest" and is
        // looked up as CHEST. Any other input is upper-cased unchanged.
        String normalized = switch (raw.toLowerCase(Locale.ROOT)) {
            case "helmet" -> "head";
            case "chestplate" -> "chest";
            case "leggings" -> "legs";
            case "boots" -> "feet";
            case "offhand" -> "off_hand";
            default -> raw;
        };
        try {
            return CosmeticSlot.valueOf(normalized.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException exception) {
            throw new IllegalArgumentException("未知时装部位：" + raw, exception);
        }
    }

    /**
     * Case-insensitive, with no aliases: the upper-cased text must equal a WeaponType constant
     * name.
     */
    public static WeaponType parseWeapon(String raw) {
        try {
            return WeaponType.valueOf(raw.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException exception) {
            throw new IllegalArgumentException("未知武器类型：" + raw, exception);
        }
    }
}
