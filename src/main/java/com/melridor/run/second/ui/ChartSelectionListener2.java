package com.melridor.run.second.ui;

/**
 * Chart selection callback; a selected entry is highlighted on chart 4 using the entry's j()
 * value.
 */
class ChartSelectionListener2 implements com.github.mikephil.charting.c.a_2 {
    final ActivityChartActivity activity;

    ChartSelectionListener2(ActivityChartActivity activitychartactivity) {
        super();
        this.activity = activitychartactivity;
        return;
    }

    @Override
    public void a() {
    }

    @Override
    public void a(com.github.mikephil.charting.a.m entry, int i) {
        this.activity.highlightPoint(4, entry.j());
    }
}
