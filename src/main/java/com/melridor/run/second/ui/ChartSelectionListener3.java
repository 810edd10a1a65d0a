package com.melridor.run.second.ui;

/**
 * Chart selection listener that shows the selected entry's value with the fixed type argument 5.
 */
class ChartSelectionListener3 implements com.github.mikephil.charting.c.a_2 {

	final ActivityChartActivity activity;

	ChartSelectionListener3(ActivityChartActivity activity) {
		this.activity = activity;
	}

	@Override
	public void a(com.github.mikephil.charting.a.m entry, int dataSetIndex) {
		this.activity.highlightPoint(5, entry.j());
	}

	@Override
	public void a() {
	}
}
