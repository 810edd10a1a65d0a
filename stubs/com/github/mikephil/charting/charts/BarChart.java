// Stand-in for MPAndroidChart's BarChart: keeps its bar data, the highlight-enabled flag and the last
// animation duration, which just redraws.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.BarData;

public class BarChart extends Chart {
    public BarData data;
    public boolean highlightEnabled = true;
    public int animationMillis;

    public BarChart(Context context) {
        super(context);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setData(BarData data) {
        this.data = data;
    }

    public void setHighlightEnabled(boolean enabled) {
        highlightEnabled = enabled;
    }

    /** Records the duration and redraws. */
    public void animateY(int durationMillis) {
        animationMillis = durationMillis;
        invalidate();
    }
}
