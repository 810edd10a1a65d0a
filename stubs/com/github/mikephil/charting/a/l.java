// Stand-in for MPAndroidChart's obfuscated base entry type (com.github.mikephil.charting.a.l): one y value
// at an x index; it is the entry type handed to onValueSelected.
package com.github.mikephil.charting.a;

public class l {
    public final float value;
    public final int xIndex;

    public l(float value, int xIndex) {
        this.value = value;
        this.xIndex = xIndex;
    }
}
