/*
 * Immutable, checked result of loading the weapon menu: the title key, the row count, the slot
 * lists for weapon-type tabs and for cosmetic content, a selected and unselected template pair per
 * weapon type, one template per cosmetic state, the control buttons and the filler.
 */
package gg.ixleza.cosmetic.gui.config;

import gg.ixleza.cosmetic.api.model.WeaponType;

import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/** 武器菜单配置的已校验强类型结果。 */
public record WeaponMenuConfig(
        String titleKey,
        int rows,
        List<Integer> weaponTypeSlots,
        List<Integer> contentSlots,
        Map<WeaponType, WeaponTab> weaponTabs,
        Map<String, MenuItemTemplate> cosmeticStates,
        Controls controls,
        MenuConfig.Filler filler
) {
    /**
     * The collections are copied. weaponTabs goes through an EnumMap, so it iterates in WeaponType
     * declaration order, and is then wrapped read-only.
     */
    public WeaponMenuConfig {
        weaponTypeSlots = List.copyOf(weaponTypeSlots);
        contentSlots = List.copyOf(contentSlots);
        weaponTabs = Collections.unmodifiableMap(new EnumMap<>(weaponTabs));
        cosmeticStates = Map.copyOf(cosmeticStates);
    }

    public int size() {
        return rows * MenuLayout.ROW_WIDTH;
    }

    public record WeaponTab(
            WeaponType weaponType,
            MenuItemTemplate selected,
            MenuItemTemplate unselected
    ) {}

    public record Controls(
            MenuConfig.Control weaponPrevious,
            MenuConfig.Control weaponNext,
            MenuConfig.Control previous,
            MenuConfig.SingleControl back,
            MenuConfig.Control unequip,
            MenuConfig.SingleControl close,
            MenuConfig.Control next
    ) {}
}
