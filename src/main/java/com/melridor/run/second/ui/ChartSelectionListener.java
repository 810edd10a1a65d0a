package com.melridor.run.second.ui;

import com.github.mikephil.charting.a.m;
import com.github.mikephil.charting.c.a_2;

/**
 * Chart listener: the first method reports a selected entry, the second a cleared selection, which
 * is ignored.
 */
class ChartSelectionListener implements a_2 {
    final ActivityChartActivity activity;

    ChartSelectionListener(ActivityChartActivity activity) {
        this.activity = activity;
    }

    @Override
    public void a(m entry, int dataSetIndex) {
        // 2 is passed to the activity together with the entry's value.
        this.activity.highlightPoint(2, entry.j());
    }

    @Override
    public void a() {
    }
}
