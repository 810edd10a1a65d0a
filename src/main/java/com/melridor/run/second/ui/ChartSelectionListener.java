/*
 * Turns a tap on a chart entry into highlightPoint(2, x index of that entry) on
 * ActivityChartActivity; clearing the selection does nothing.
 */
package com.melridor.run.second.ui;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.interfaces.OnChartValueSelectedListener;

class ChartSelectionListener implements OnChartValueSelectedListener {
    final ActivityChartActivity activity;

    ChartSelectionListener(ActivityChartActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onValueSelected(Entry entry, int dataSetIndex) {
        this.activity.highlightPoint(2, entry.getXIndex());
    }

    @Override
    public void onNothingSelected() {
    }
}
