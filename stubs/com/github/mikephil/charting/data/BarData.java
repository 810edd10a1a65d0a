// Stand-in for MPAndroidChart's BarData: keeps the x labels and the bar data set.
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.List;

public class BarData {
    public final List<String> xVals;
    public final List<BarDataSet> dataSets = new ArrayList<BarDataSet>();

    public BarData(List<String> xVals, BarDataSet dataSet) {
        this.xVals = new ArrayList<String>(xVals);
        this.dataSets.add(dataSet);
    }

    /** Number of entries across all data sets. */
    public int getYValCount() {
        int count = 0;
        for (BarDataSet set : dataSets) {
            count += set.entries.size();
        }
        return count;
    }

    /** Number of data sets. */
    public int getDataSetCount() {
        return dataSets.size();
    }
}
