package com.melridor.run.second.ui;

class ChartHighlightListener
  implements com.github.mikephil.charting.c.a_2
{
  final ActivityChartActivity activity;
  
  ChartHighlightListener(ActivityChartActivity parent)
  {
    this.activity = parent;
  }
  
  @Override
  public void a() {}
  
  @Override
  public void a(com.github.mikephil.charting.a.m value, int index)
  {
    // Only the first argument of the highlighted entry is forwarded; the dataset index is ignored
    // and the first argument is always 1.
    activity.highlightPoint(1, value.j());
  }
}
