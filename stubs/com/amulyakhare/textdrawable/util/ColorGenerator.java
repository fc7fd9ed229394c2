/*
 * Stand-in for com.amulyakhare.textdrawable.util.ColorGenerator from the letter-tile drawable
 * library, which no registry serves. Only MATERIAL and getColor(key) are here: the same key always
 * gives the same colour of a fixed palette, picked by the key's hashCode.
 */
package com.amulyakhare.textdrawable.util;

public class ColorGenerator {
    /**
     * Material 500/700 shades, dark enough for white text.
     */
    public static final ColorGenerator MATERIAL = new ColorGenerator(new int[] {
        0xfff44336, 0xffe91e63, 0xff9c27b0, 0xff673ab7, 0xff3f51b5, 0xff1976d2,
        0xff0288d1, 0xff0097a7, 0xff009688, 0xff388e3c, 0xff689f38, 0xffef6c00,
        0xffe64a19, 0xff795548, 0xff607d8b
    });

    private final int[] colors;

    private ColorGenerator(int[] colors) {
        this.colors = colors;
    }

    public int getColor(Object key) {
        return colors[Math.abs(key.hashCode() % colors.length)];
    }
}
