// Stand-in for MPAndroidChart's obfuscated Highlight (com.github.mikephil.charting.utils.c): an x index in
// one data set; a() returns the x index.
package com.github.mikephil.charting.utils;

public class c {
    public final int xIndex;
    public final int dataSetIndex;

    public c(int xIndex, int dataSetIndex) {
        this.xIndex = xIndex;
        this.dataSetIndex = dataSetIndex;
    }

    public int a() {
        return xIndex;
    }
}
