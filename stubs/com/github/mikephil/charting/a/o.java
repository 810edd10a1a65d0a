// Stand-in for MPAndroidChart's obfuscated LineDataSet (com.github.mikephil.charting.a.o): keeps the
// entries, label and the drawing settings set through its obfuscated setters.
package com.github.mikephil.charting.a;

import java.util.ArrayList;
import java.util.List;

public class o {
    public final List<m> entries;
    public final String label;
    public int color;
    public int fillColor;
    public int fillAlpha;
    public float lineWidth;
    public boolean drawFilled;
    public float circleSize;
    public int circleColor;
    public int highlightColor;

    public o(List<? extends m> entries, String label) {
        this.entries = new ArrayList<m>(entries);
        this.label = label;
    }

    /** setColor. */
    public void j(int color) {
        this.color = color;
    }

    /** setFillColor. */
    public void l(int color) {
        this.fillColor = color;
    }

    /** setFillAlpha. */
    public void m(int alpha) {
        this.fillAlpha = alpha;
    }

    /** setLineWidth. */
    public void c(float width) {
        this.lineWidth = width;
    }

    /** setDrawFilled. */
    public void c(boolean filled) {
        this.drawFilled = filled;
    }

    /** setHighLightColor. */
    public void c(int color) {
        this.highlightColor = color;
    }

    /** setCircleSize. */
    public void b(float size) {
        this.circleSize = size;
    }

    /** setCircleColor. */
    public void b(int color) {
        this.circleColor = color;
    }
}
