/*
 * Singleton holding eight fixed colours that getColor hands out by index, wrapping around modulo
 * the array length.
 */
package com.core.app.impl.support;

/**
 * A fixed set of distinct colours, handed out by index: condition groups and selected rows each
 * get their own.
 */
public class ColorPalette {
    private static final ColorPalette INSTANCE = new ColorPalette();

    private final int[] colors = {
            0xFF2196F3, 0xFF4CAF50, 0xFFFF9800, 0xFFE91E63,
            0xFF9C27B0, 0xFF009688, 0xFFFFC107, 0xFF795548
    };

    public static ColorPalette getInstance() {
        return INSTANCE;
    }

    /**
     * The index is a group number or an adapter position, so it wraps around: 8 gives the colour
     * of 0 again.
     */
    public int getColor(int index) {
        // Java's % keeps the sign of the index, so the index must not be negative. Example: 10 % 8
        // gives entry 2.
        return colors[index % colors.length];
    }
}
