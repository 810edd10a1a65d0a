// Stand-in for MPAndroidChart's obfuscated LineData (com.github.mikephil.charting.a.n): keeps the x labels
// and line data sets; e() counts the entries and n() the data sets.
package com.github.mikephil.charting.a;

import java.util.ArrayList;
import java.util.List;

public class n {
    public final List<String> xVals;
    public final List<o> dataSets;

    public n(List<String> xVals, List<? extends o> dataSets) {
        this.xVals = new ArrayList<String>(xVals);
        this.dataSets = new ArrayList<o>(dataSets);
    }

    /** Number of entries across all data sets. */
    public int e() {
        int count = 0;
        for (o set : dataSets) {
            count += set.entries.size();
        }
        return count;
    }

    /** Number of data sets. */
    public int n() {
        return dataSets.size();
    }
}
