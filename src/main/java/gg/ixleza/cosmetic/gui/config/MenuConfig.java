/*
 * Immutable, validated menu definition: inventory rows, the slots that show cosmetics, the
 * category tabs, the weapon-menu entry, per-state cosmetic templates, the paging and close
 * controls, and filler icons. Its compact constructor copies the collections it is given.
 */
package gg.ixleza.cosmetic.gui.config;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Runtime menu layout plus its UI templates. */
public record MenuConfig(String titleKey, int rows, List<Integer> contentSlots, Map<String, Category> categories,
                         SingleControl weaponMenu, Map<String, MenuItemTemplate> cosmeticStates, Controls controls,
                         Filler filler) {
    public MenuConfig {
        contentSlots = List.copyOf(contentSlots);
        // The LinkedHashMap copy keeps the categories in the order the loader inserted them, which
        // is the order they appear in the config.
        categories = Collections.unmodifiableMap(new LinkedHashMap<>(categories));
        cosmeticStates = Collections.unmodifiableMap(new LinkedHashMap<>(cosmeticStates));
    }

    /**
     * Inventory size in slots, for example 6 rows give 6 * ROW_WIDTH.
     */
    public int size() { return rows * MenuLayout.ROW_WIDTH; }

    public record Category(String id, int slot, String target, MenuItemTemplate selected, MenuItemTemplate unselected) {}
    public record Controls(Control previous, Control unequip, SingleControl close, Control next) {}
    public record Control(int slot, MenuItemTemplate enabled, MenuItemTemplate disabled) {}
    public record SingleControl(int slot, MenuItemTemplate item) {}
    public record Filler(List<Integer> slots, MenuItemTemplate item) {
        public Filler { slots = List.copyOf(slots); }
    }
}
