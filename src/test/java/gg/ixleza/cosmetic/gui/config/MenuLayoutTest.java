/*
 * Checks MenuLayout.parse: one to six rows of exactly nine characters each, with slots numbered
 * left to right, row by row.
 */
package gg.ixleza.cosmetic.gui.config;

import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class MenuLayoutTest {
    @Test
    void slotsAreNumberedRowByRow() {
        // Slot is row * 9 + column: x at (0,0), (0,8) and (1,4) gives 0, 8 and 13, and three rows
        // give a size of 27.
        MenuLayout layout = MenuLayout.parse(List.of("x.......x", "....x....", "#########"));
        assertEquals(27, layout.size());
        assertEquals(List.of(0, 8, 13), layout.slots('x'));
        // A character that does not appear gives an empty list, not an error.
        assertEquals(List.of(), layout.slots('?'));
    }

    @Test
    void rowCountMustBeOneToSix() {
        assertThrows(IllegalArgumentException.class, () -> MenuLayout.parse(null));
        assertThrows(IllegalArgumentException.class, () -> MenuLayout.parse(List.of()));
        // Seven rows are refused; six rows, size 54, is the largest accepted.
        assertThrows(IllegalArgumentException.class, () -> MenuLayout.parse(Collections.nCopies(7, ".........")));
        assertEquals(54, MenuLayout.parse(Collections.nCopies(6, ".........")).size());
    }

    @Test
    void everyRowMustBeNineCharacters() {
        assertThrows(IllegalArgumentException.class, () -> MenuLayout.parse(List.of(".........", "........")));
        assertThrows(IllegalArgumentException.class, () -> MenuLayout.parse(List.of("..........")));
        // A null row is refused with the same exception as a short one.
        assertThrows(IllegalArgumentException.class, () -> MenuLayout.parse(Arrays.asList(".........", null)));
    }
}
