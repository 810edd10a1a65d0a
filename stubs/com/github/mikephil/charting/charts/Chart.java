// Stand-in for MPAndroidChart's common chart base: a plain View that keeps the display settings shared by
// LineChart and BarChart; nothing is drawn.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.utils.XLabels;

public abstract class Chart extends View {
    /**
     * Each setting is a public field so tests can read it back, whereas MPAndroidChart keeps them
     * as protected fields that only drawing reads.
     */
    public String description;
    public boolean drawVerticalGrid = true;
    public boolean drawHorizontalGrid = true;
    public boolean drawGridBackground = true;
    public boolean touchEnabled = true;
    public boolean dragScaleEnabled = true;
    public boolean doubleTapToZoomEnabled = true;
    public boolean drawLegend = true;
    public boolean drawXLabels = true;
    public boolean drawYLabels = true;
    public boolean drawYValues = true;
    public boolean drawBorder = true;
    public boolean startAtZero;
    /**
     * Both stay 0 until setYRange runs, because this stub computes no axis range from its data as
     * MPAndroidChart does.
     */
    public float yMin;
    public float yMax;
    public final XLabels xLabels = new XLabels();

    public Chart(Context context) {
        super(context);
    }

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setDrawVerticalGrid(boolean enabled) {
        drawVerticalGrid = enabled;
    }

    public void setDrawHorizontalGrid(boolean enabled) {
        drawHorizontalGrid = enabled;
    }

    public void setDrawGridBackground(boolean enabled) {
        drawGridBackground = enabled;
    }

    public void setTouchEnabled(boolean enabled) {
        touchEnabled = enabled;
    }

    public void setDragScaleEnabled(boolean enabled) {
        dragScaleEnabled = enabled;
    }

    public void setDoubleTapToZoomEnabled(boolean enabled) {
        doubleTapToZoomEnabled = enabled;
    }

    public void setDrawLegend(boolean enabled) {
        drawLegend = enabled;
    }

    public void setDrawXLabels(boolean enabled) {
        drawXLabels = enabled;
    }

    public XLabels getXLabels() {
        return xLabels;
    }

    public void setDrawYLabels(boolean enabled) {
        drawYLabels = enabled;
    }

    public void setDrawYValues(boolean enabled) {
        drawYValues = enabled;
    }

    public void setDrawBorder(boolean enabled) {
        drawBorder = enabled;
    }

    public void setStartAtZero(boolean enabled) {
        startAtZero = enabled;
    }

    /** Fixes the y axis to min..max; redraws at once when invalidateNow is true. */
    public void setYRange(float min, float max, boolean invalidateNow) {
        yMin = min;
        yMax = max;
        if (invalidateNow) {
            invalidate();
        }
    }
}
