/*
 * Checks a text layout of one to six rows, each exactly nine characters long, and turns each
 * character into inventory slot indices, so a config can place a role by drawing its character in
 * the grid.
 */
package gg.ixleza.cosmetic.gui.config;

import java.util.ArrayList;
import java.util.List;

/** 解析人类可读的菜单布局（1 到 6 行，每行 9 个字符）。 */
public final class MenuLayout {
    static final int ROW_WIDTH = 9;
    private final List<String> rows;

    private MenuLayout(List<String> rows) {
        this.rows = rows;
    }

    /**
     * Rejects a null list, an empty list, more than six rows, or any row that is null or not nine
     * characters long. The message gives the row number counted from one.
     */
    public static MenuLayout parse(List<String> configuredRows) {
        if (configuredRows == null || configuredRows.isEmpty() || configuredRows.size() > 6) {
            throw new IllegalArgumentException("layout 必须包含 1 到 6 行");
        }
        ArrayList<String> validated = new ArrayList<>(configuredRows.size());
        for (int row = 0; row < configuredRows.size(); row++) {
            String value = configuredRows.get(row);
            if (value == null || value.length() != ROW_WIDTH) {
                throw new IllegalArgumentException("layout 第 " + (row + 1) + " 行必须正好包含 " + ROW_WIDTH + " 个字符");
            }
            validated.add(value);
        }
        return new MenuLayout(List.copyOf(validated));
    }

    /** 返回字符对应的全部布局槽位，按扫描顺序排列。 */
    public List<Integer> slots(char role) {
        ArrayList<Integer> slots = new ArrayList<>();
        for (int row = 0; row < rows.size(); row++) {
            String value = rows.get(row);
            for (int column = 0; column < ROW_WIDTH; column++) {
                if (value.charAt(column) == role) {
                    // Slots are numbered row by row: the character at row 2, column 4 (both
                    // counted from zero) gives 2 * 9 + 4 = 22.
                    slots.add(row * ROW_WIDTH + column);
                }
            }
        }
        return List.copyOf(slots);
    }

    public int rows() {
        return rows.size();
    }

    public int size() {
        return rows.size() * ROW_WIDTH;
    }
}
