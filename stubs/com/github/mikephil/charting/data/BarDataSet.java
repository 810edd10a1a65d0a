// Stand-in for MPAndroidChart's BarDataSet: keeps the bar entries, label, bar colours, bar spacing and
// highlight alpha (obfuscated setters a(int[]), a(float), a(int)).
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.List;

public class BarDataSet {
    public final List<BarEntry> entries;
    public final String label;
    public int[] colors;
    public float barSpacePercent;
    public int highlightAlpha;

    public BarDataSet(List<BarEntry> entries, String label) {
        this.entries = new ArrayList<BarEntry>(entries);
        this.label = label;
    }

    public void setColors(int[] colors) {
        this.colors = colors.clone();
    }

    /** setColors. */
    public void a(int[] colors) {
        setColors(colors);
    }

    /** setBarSpacePercent. */
    public void a(float percent) {
        this.barSpacePercent = percent;
    }

    /** setHighLightAlpha. */
    public void a(int alpha) {
        this.highlightAlpha = alpha;
    }
}
