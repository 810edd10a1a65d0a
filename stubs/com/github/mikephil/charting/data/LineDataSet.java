// Stand-in for MPAndroidChart's LineDataSet: keeps the entries, label and drawing settings.
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.List;

public class LineDataSet {
    public final List<Entry> entries;
    public final String label;
    public int color;
    public int fillColor;
    public int fillAlpha;
    public float lineWidth;
    public boolean drawFilled;
    public float circleSize;
    public int circleColor;
    public int highlightColor;

    public LineDataSet(List<Entry> entries, String label) {
        this.entries = new ArrayList<Entry>(entries);
        this.label = label;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setFillColor(int color) {
        this.fillColor = color;
    }

    public void setFillAlpha(int alpha) {
        this.fillAlpha = alpha;
    }

    /**
     * The width is stored unchanged, unlike MPAndroidChart, which clamps it and converts it from
     * dp to pixels, as it also does for the circle size.
     */
    public void setLineWidth(float width) {
        this.lineWidth = width;
    }

    public void setDrawFilled(boolean filled) {
        this.drawFilled = filled;
    }

    public void setHighLightColor(int color) {
        this.highlightColor = color;
    }

    public void setCircleSize(float size) {
        this.circleSize = size;
    }

    public void setCircleColor(int color) {
        this.circleColor = color;
    }
}
