/*
 * Chart selection listener that passes the picked entry's x index to the owning activity's
 * highlightPoint; clearing the selection does nothing.
 */
package com.melridor.run.second.ui;

class ChartHighlightListener
  implements com.github.mikephil.charting.interfaces.OnChartValueSelectedListener
{
  final ActivityChartActivity activity;
  
  ChartHighlightListener(ActivityChartActivity parent)
  {
    this.activity = parent;
  }
  
  @Override
  public void onNothingSelected() {}
  
  @Override
  public void onValueSelected(com.github.mikephil.charting.data.Entry value, int index)
  {
    activity.highlightPoint(1, value.getXIndex());
  }
}
