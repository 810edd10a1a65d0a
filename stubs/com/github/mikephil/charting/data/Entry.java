// Stand-in for MPAndroidChart's Entry: a y value at an x index (the named form of the obfuscated a.m).
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.a.m;

public class Entry extends m {
    public Entry(float value, int xIndex) {
        super(value, xIndex);
    }
}
