/*
 * Forwards chart selections to the activity, which highlights the selected entry's x index with
 * the fixed first argument 3; clearing a selection does nothing.
 */
package com.melridor.run.second.ui;

class ChartValueSelectedListener implements com.github.mikephil.charting.interfaces.OnChartValueSelectedListener {

	final ActivityChartActivity activity;
	
	ChartValueSelectedListener(ActivityChartActivity activity){
		this.activity = activity;
	}
	
	@Override
	public void onValueSelected(com.github.mikephil.charting.data.Entry e, int dataSetIndex) {
		activity.highlightPoint(3, e.getXIndex());
	}

	@Override
	public void onNothingSelected() {
	}
}
