// Stand-in for MPAndroidChart's LineData: keeps the x labels and line data sets.
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.List;

public class LineData {
    public final List<String> xVals;
    public final List<LineDataSet> dataSets;

    public LineData(List<String> xVals, List<LineDataSet> dataSets) {
        this.xVals = new ArrayList<String>(xVals);
        this.dataSets = new ArrayList<LineDataSet>(dataSets);
    }

    /** Number of entries across all data sets. */
    public int getYValCount() {
        int count = 0;
        for (LineDataSet set : dataSets) {
            count += set.entries.size();
        }
        return count;
    }

    /** Number of data sets. */
    public int getDataSetCount() {
        return dataSets.size();
    }
}
