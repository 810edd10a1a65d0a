// Stand-in for MPAndroidChart's BarDataSet: keeps the bar entries, label, bar colours, bar spacing and
// highlight alpha.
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

    public void setBarSpacePercent(float percent) {
        this.barSpacePercent = percent;
    }

    public void setHighLightAlpha(int alpha) {
        this.highlightAlpha = alpha;
    }
}
