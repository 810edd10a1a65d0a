package com.melridor.run.second.ui;

class ChartValueSelectedListener implements com.github.mikephil.charting.c.a_2 {

	final ActivityChartActivity activity;
	
	ChartValueSelectedListener(ActivityChartActivity activity){
		this.activity = activity;
	}
	
	/**
	 * Shows the selected entry's value; 3 is passed through unchanged to showSelectedValue.
	 */
	@Override
	public void a(com.github.mikephil.charting.a.m e, int dataSetIndex) {
		activity.highlightPoint(3, e.j());
	}

	@Override
	public void a() {
	}
}
