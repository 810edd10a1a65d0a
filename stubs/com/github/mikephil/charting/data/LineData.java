// Stand-in for MPAndroidChart's LineData: the named form of the obfuscated a.n (x labels and line data sets).
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.a.n;

import java.util.List;

public class LineData extends n {
    public LineData(List<String> xVals, List<LineDataSet> dataSets) {
        super(xVals, dataSets);
    }
}
