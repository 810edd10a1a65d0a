// Stand-in for MPAndroidChart's XLabels: the chart's x label settings; keeps the position set with
// setPosition.
package com.github.mikephil.charting.utils;

public class XLabels {
    public XLabelPosition position;

    public enum XLabelPosition {
        BOTTOM
    }

    public void setPosition(XLabelPosition position) {
        this.position = position;
    }
}
