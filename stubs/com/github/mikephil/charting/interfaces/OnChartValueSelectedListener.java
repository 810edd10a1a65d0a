// Stand-in for MPAndroidChart's OnChartValueSelectedListener. The chart calls onValueSelected with the
// highlight, which by default hands on to the form without it (the library's older signature).
package com.github.mikephil.charting.interfaces;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.utils.Highlight;

public interface OnChartValueSelectedListener {
    default void onValueSelected(Entry e, int dataSetIndex, Highlight h) {
        onValueSelected(e, dataSetIndex);
    }

    default void onValueSelected(Entry e, int dataSetIndex) {
    }

    default void onNothingSelected() {
    }
}
