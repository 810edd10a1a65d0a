package com.melridor.run.second.ui;

/**
 * Chart selection callback; a selected entry is highlighted on chart 4 using the entry's x
 * index.
 */
class ChartSelectionListener2 implements com.github.mikephil.charting.interfaces.OnChartValueSelectedListener {
    final ActivityChartActivity activity;

    ChartSelectionListener2(ActivityChartActivity activitychartactivity) {
        super();
        this.activity = activitychartactivity;
        return;
    }

    @Override
    public void onNothingSelected() {
    }

    @Override
    public void onValueSelected(com.github.mikephil.charting.data.Entry entry, int i) {
        this.activity.highlightPoint(4, entry.getXIndex());
    }
}
