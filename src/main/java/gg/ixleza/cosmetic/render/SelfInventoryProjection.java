/*
 * Maps an inventory window id and slot number onto an armor or off-hand equipment slot, then uses
 * that mapping to swap override items into a list of items for the player window. The player
 * window (id 0) uses slots 5 to 8 and 45, and the direct inventory window (id -2) uses slots 36 to
 * 40. The input list is never modified: a new list is returned only when at least one override
 * applies.
 */
package gg.ixleza.cosmetic.render;

import com.github.retrooper.packetevents.protocol.player.EquipmentSlot;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.UnaryOperator;

final class SelfInventoryProjection {
    private static final int PLAYER_WINDOW = 0;
    private static final int DIRECT_INVENTORY_WINDOW = -2;
    /**
     * The player-window slots that equipmentSlot maps. projectedItems visits only these.
     */
    private static final int[] PLAYER_EQUIPMENT_SLOTS = {5, 6, 7, 8, 45};

    private SelfInventoryProjection() {
    }

    /**
     * Empty when the window and slot pair maps to no equipment slot, or when the map has no
     * override for it; for example, window -2 with slot 39 looks up HELMET.
     */
    static <T> Optional<T> projectedItem(int windowId, int slot, Map<EquipmentSlot, T> overrides) {
        EquipmentSlot equipmentSlot = equipmentSlot(windowId, slot);
        return equipmentSlot == null
                ? Optional.empty()
                : Optional.ofNullable(overrides.get(equipmentSlot));
    }

    static <T> List<T> projectedItems(
            int windowId,
            List<T> items,
            Map<EquipmentSlot, T> overrides,
            UnaryOperator<T> copyOverride
    ) {
        // Only window 0 lists are projected here, so a window -2 list comes back unchanged.
        if (windowId != PLAYER_WINDOW || overrides.isEmpty()) {
            return items;
        }
        // The copy is made on the first override found, so a list with nothing to replace is
        // returned as the same instance.
        ArrayList<T> projected = null;
        for (int slot : PLAYER_EQUIPMENT_SLOTS) {
            // Slots past the end are skipped; for example, a 40-item list still gets slots 5 to 8
            // replaced but not 45.
            if (slot < items.size()) {
                T override = projectedItem(PLAYER_WINDOW, slot, overrides).orElse(null);
                if (override != null) {
                    if (projected == null) {
                        projected = new ArrayList<>(items);
                    }
                    // Each override passes through copyOverride before insertion, instead of the
                    // map's instance being placed in the list.
                    projected.set(slot, copyOverride.apply(override));
                }
            }
        }
        return projected == null ? items : List.copyOf(projected);
    }

    // The player window and the direct inventory window number their armor and off-hand slots differently.
    private static EquipmentSlot equipmentSlot(int windowId, int slot) {
        if (windowId == PLAYER_WINDOW) {
            return switch (slot) {
                case 5 -> EquipmentSlot.HELMET;
                case 6 -> EquipmentSlot.CHEST_PLATE;
                case 7 -> EquipmentSlot.LEGGINGS;
                case 8 -> EquipmentSlot.BOOTS;
                case 45 -> EquipmentSlot.OFF_HAND;
                default -> null;
            };
        }
        if (windowId == DIRECT_INVENTORY_WINDOW) {
            return switch (slot) {
                case 36 -> EquipmentSlot.BOOTS;
                case 37 -> EquipmentSlot.LEGGINGS;
                case 38 -> EquipmentSlot.CHEST_PLATE;
                case 39 -> EquipmentSlot.HELMET;
                case 40 -> EquipmentSlot.OFF_HAND;
                default -> null;
            };
        }
        return null;
    }
}
