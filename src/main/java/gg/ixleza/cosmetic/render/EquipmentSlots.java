/*
 * Fixed lookups between cosmetic slots and Bukkit equipment slots. Five cosmetic slots map to a
 * Bukkit slot and count as physical. For any other slot, bukkit returns null and
 * physicalCosmeticSlot returns false. standard lists the six vanilla slots, including HAND, which
 * no cosmetic slot maps to.
 */
package gg.ixleza.cosmetic.render;

import gg.ixleza.cosmetic.api.model.CosmeticSlot;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.bukkit.inventory.EquipmentSlot;

/** Maps cosmetic slots onto Bukkit's equipment slots. */
public final class EquipmentSlots {
    /**
     * Map.copyOf makes the table immutable. A cosmetic slot missing here is treated everywhere as
     * non-physical.
     */
    private static final Map<CosmeticSlot, EquipmentSlot> COSMETIC_TO_BUKKIT = Map.copyOf(new EnumMap<>(Map.of(
            CosmeticSlot.HEAD, EquipmentSlot.HEAD, CosmeticSlot.CHEST, EquipmentSlot.CHEST,
            CosmeticSlot.LEGS, EquipmentSlot.LEGS, CosmeticSlot.FEET, EquipmentSlot.FEET,
            CosmeticSlot.OFF_HAND, EquipmentSlot.OFF_HAND)));
    private static final List<EquipmentSlot> STANDARD = List.of(EquipmentSlot.HAND, EquipmentSlot.OFF_HAND,
            EquipmentSlot.FEET, EquipmentSlot.LEGS, EquipmentSlot.CHEST, EquipmentSlot.HEAD);

    private EquipmentSlots() {}
    public static EquipmentSlot bukkit(CosmeticSlot slot) { return COSMETIC_TO_BUKKIT.get(slot); }
    public static List<EquipmentSlot> standard() { return STANDARD; }
    public static boolean physicalCosmeticSlot(CosmeticSlot slot) { return COSMETIC_TO_BUKKIT.containsKey(slot); }
}
