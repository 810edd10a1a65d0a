// Stand-in for MPAndroidChart's LineChart: keeps its line data, grid colour and highlight; highlighting
// reports the entry at that x index to the value-selected listener.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.Highlight;

public class LineChart extends Chart {
    public LineData data;
    public int gridColor;
    public Highlight highlighted;
    public OnChartValueSelectedListener listener;

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setData(LineData data) {
        this.data = data;
    }

    public void setGridColor(int color) {
        gridColor = color;
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {
        this.listener = listener;
    }

    /** Records the highlight and tells the listener which entry it selects, if any. */
    public void highlightValue(Highlight h) {
        highlighted = h;
        invalidate();
        if (listener == null) {
            return;
        }
        Entry entry = null;
        // A null highlight throws here once a listener and data are set; the library takes null as
        // clearing the highlight and reports nothing selected.
        if (data != null && h.dataSetIndex >= 0 && h.dataSetIndex < data.dataSets.size()) {
            LineDataSet set = data.dataSets.get(h.dataSetIndex);
            for (Entry candidate : set.entries) {
                if (candidate.getXIndex() == h.xIndex) {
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
