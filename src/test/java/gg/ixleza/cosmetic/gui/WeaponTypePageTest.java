/*
 * Checks how WeaponTypePage splits a list of weapon types into pages, clamps the requested page
 * index, and keeps or replaces the selected type. Bad input is refused with
 * IllegalArgumentException.
 */
package gg.ixleza.cosmetic.gui;

import gg.ixleza.cosmetic.api.model.WeaponType;
import org.junit.jupiter.api.Test;

import java.util.List;

import static gg.ixleza.cosmetic.api.model.WeaponType.*;
import static org.junit.jupiter.api.Assertions.*;

class WeaponTypePageTest {
    // SWORD, BOW, AXE, PICKAXE, CROSSBOW, MACE, SPEAR, TRIDENT, SHIELD
    private static final List<WeaponType> ALL = List.of(WeaponType.values());

    @Test
    void lastPartialPageHoldsTheRemainder() {
        // Nine types in pages of four: count is ceil(9/4) = 3, and page 2 starts at index 8, so
        // only SHIELD is shown.
        WeaponTypePage page = WeaponTypePage.resolve(ALL, 4, 2, SHIELD);
        assertEquals(3, page.count());
        assertEquals(2, page.index());
        assertEquals(List.of(SHIELD), page.visibleTypes());
        assertEquals(SHIELD, page.selectedType());
    }

    @Test
    void exactMultipleHasNoEmptyExtraPage() {
        // Eight types in pages of four make exactly 2 pages; page 1 holds indices 4 to 7.
        WeaponTypePage page = WeaponTypePage.resolve(ALL.subList(0, 8), 4, 1, MACE);
        assertEquals(2, page.count());
        assertEquals(List.of(CROSSBOW, MACE, SPEAR, TRIDENT), page.visibleTypes());
        assertEquals(MACE, page.selectedType());
    }

    @Test
    void requestedPageIsClamped() {
        // 99 is clamped to the last page, 2; -3 is clamped to page 0.
        assertEquals(2, WeaponTypePage.resolve(ALL, 4, 99, SWORD).index());
        WeaponTypePage first = WeaponTypePage.resolve(ALL, 4, -3, BOW);
        assertEquals(0, first.index());
        assertEquals(List.of(SWORD, BOW, AXE, PICKAXE), first.visibleTypes());
    }

    @Test
    void selectionOffThePageFallsBackToFirstVisible() {
        // SWORD is on page 0, so on page 1 the selection falls back to that page's first type,
        // CROSSBOW.
        assertEquals(CROSSBOW, WeaponTypePage.resolve(ALL, 4, 1, SWORD).selectedType());
    }

    @Test
    void emptyTypesOrNonPositiveSizeRejected() {
        // An empty type list and a page size of zero are both refused.
        assertThrows(IllegalArgumentException.class, () -> WeaponTypePage.resolve(List.of(), 4, 0, SWORD));
        assertThrows(IllegalArgumentException.class, () -> WeaponTypePage.resolve(ALL, 0, 0, SWORD));
    }
}
