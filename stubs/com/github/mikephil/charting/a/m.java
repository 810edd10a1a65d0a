// Stand-in for MPAndroidChart's obfuscated Entry (com.github.mikephil.charting.a.m): a chart entry whose
// j() returns its x index.
package com.github.mikephil.charting.a;

public class m extends l {
    public m(float value, int xIndex) {
        super(value, xIndex);
    }

    /** The entry's x index. */
    public int j() {
        return xIndex;
    }
}
