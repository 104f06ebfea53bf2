/*
 * Slices an ordered weapon-type list into fixed-size pages, clamps the requested page into range
 * and picks which type on that page is selected.
 */
package gg.ixleza.cosmetic.gui;

import gg.ixleza.cosmetic.api.model.WeaponType;

import java.util.List;

/** One ordered page of weapon-type icons. */
record WeaponTypePage(int index, int count, List<WeaponType> visibleTypes, WeaponType selectedType) {
    WeaponTypePage {
        // Copies the visible types, which arrive as a subList view, so the page does not track
        // later changes to the source list.
        visibleTypes = List.copyOf(visibleTypes);
    }

    static WeaponTypePage resolve(List<WeaponType> weaponTypes, int pageSize, int requestedPage, WeaponType requestedType) {
        if (weaponTypes.isEmpty()) throw new IllegalArgumentException("Weapon types cannot be empty");
        if (pageSize <= 0) throw new IllegalArgumentException("Weapon type page size must be positive");
        // Ceiling division, then clamping. For example, 7 types with page size 3 give count 3, and
        // a requested page 5 becomes index 2, which shows only the seventh type. If the requested
        // type is not on the page, the first visible type is selected.
        int count = Math.max(1, (weaponTypes.size() + pageSize - 1) / pageSize);
        int index = Math.min(Math.max(0, requestedPage), count - 1);
        int start = index * pageSize;
        int end = Math.min(weaponTypes.size(), start + pageSize);
        List<WeaponType> visible = weaponTypes.subList(start, end);
        WeaponType selected = visible.contains(requestedType) ? requestedType : visible.getFirst();
        return new WeaponTypePage(index, count, visible, selected);
    }
}
