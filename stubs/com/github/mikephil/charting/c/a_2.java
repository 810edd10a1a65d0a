// Stand-in for MPAndroidChart's obfuscated OnChartValueSelectedListener (com.github.mikephil.charting.c.a_2).
// The chart calls onValueSelected/onNothingSelected; by default these forward to the short-named a(m, int)/a().
package com.github.mikephil.charting.c;

import com.github.mikephil.charting.a.l;
import com.github.mikephil.charting.a.m;

public interface a_2 {
    default void onValueSelected(l e, int dataSetIndex, com.github.mikephil.charting.utils.c h) {
        if (e instanceof m) {
            a((m) e, dataSetIndex);
        }
    }

    default void onNothingSelected() {
        a();
    }

    /** Value selected, short form. */
    default void a(m e, int dataSetIndex) {
    }

    /** Nothing selected, short form. */
    default void a() {
    }
}
