// Stand-in for MPAndroidChart's LineChart: keeps its line data, grid colour and highlight; highlighting
// (obfuscated a(Highlight)) reports the entry at that x index to the value-selected listener.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;

import com.github.mikephil.charting.a.m;
import com.github.mikephil.charting.a.n;
import com.github.mikephil.charting.a.o;
import com.github.mikephil.charting.c.a_2;
import com.github.mikephil.charting.utils.c;

public class LineChart extends Chart {
    public n data;
    public int gridColor;
    public c highlighted;
    public a_2 listener;

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setData(n data) {
        this.data = data;
    }

    public void setGridColor(int color) {
        gridColor = color;
    }

    public void setOnChartValueSelectedListener(a_2 listener) {
        this.listener = listener;
    }

    /** highlightValue: records the highlight and tells the listener which entry it selects, if any. */
    public void a(c h) {
        highlighted = h;
        invalidate();
        if (listener == null) {
            return;
        }
        m entry = null;
        if (data != null && h.dataSetIndex >= 0 && h.dataSetIndex < data.dataSets.size()) {
            o set = data.dataSets.get(h.dataSetIndex);
            for (m candidate : set.entries) {
                if (candidate.j() == h.xIndex) {
                    entry = candidate;
                    break;
                }
            }
        }
        if (entry != null) {
            listener.onValueSelected(entry, h.dataSetIndex, h);
        } else {
            listener.onNothingSelected();
        }
    }
}
