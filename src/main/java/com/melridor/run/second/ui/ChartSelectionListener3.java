/*
 * Forwards a chart value selection to the chart activity by highlighting the selected entry's x
 * index; clearing the selection does nothing.
 */
package com.melridor.run.second.ui;

class ChartSelectionListener3 implements com.github.mikephil.charting.interfaces.OnChartValueSelectedListener {

	final ActivityChartActivity activity;

	ChartSelectionListener3(ActivityChartActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onValueSelected(com.github.mikephil.charting.data.Entry entry, int dataSetIndex) {
		this.activity.highlightPoint(5, entry.getXIndex());
	}

	@Override
	public void onNothingSelected() {
	}
}
