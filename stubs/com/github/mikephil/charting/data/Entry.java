// Stand-in for MPAndroidChart's Entry: one y value at an x index; it is the entry handed to onValueSelected.
package com.github.mikephil.charting.data;

public class Entry {
    public final float value;
    public final int xIndex;

    public Entry(float value, int xIndex) {
        this.value = value;
        this.xIndex = xIndex;
    }

    /** The entry's x index. */
    public int getXIndex() {
        return xIndex;
    }
}
