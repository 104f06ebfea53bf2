/*
 * Holds one level of display rules, render modes per cosmetic slot and per weapon type; either map
 * may leave entries out so that the broader layer applies.
 */
package gg.ixleza.cosmetic.policy;

import gg.ixleza.cosmetic.api.model.CosmeticSlot;
import gg.ixleza.cosmetic.api.model.RenderMode;
import gg.ixleza.cosmetic.api.model.WeaponType;

import java.util.EnumMap;
import java.util.Map;

public record PolicyLayer(Map<CosmeticSlot, RenderMode> slots, Map<WeaponType, RenderMode> weapons) {
    public static final PolicyLayer EMPTY = new PolicyLayer(Map.of(), Map.of());

    /**
     * Both maps are copied into EnumMaps and then into immutable maps, so later changes to the
     * caller's maps do not show here.
     */
    public PolicyLayer {
        var slotCopy = new EnumMap<CosmeticSlot, RenderMode>(CosmeticSlot.class);
        slotCopy.putAll(slots);
        slots = Map.copyOf(slotCopy);

        var weaponCopy = new EnumMap<WeaponType, RenderMode>(WeaponType.class);
        weaponCopy.putAll(weapons);
        weapons = Map.copyOf(weaponCopy);
    }
}
