// Stand-in for MPAndroidChart's XLabels: the chart's x label settings; setPosition stores the same position
// as the obfuscated j.a(j.a_2).
package com.github.mikephil.charting.utils;

public class XLabels extends j {
    public enum XLabelPosition {
        BOTTOM
    }

    public void setPosition(XLabelPosition position) {
        a(j.a_2.valueOf(position.name()));
    }
}
