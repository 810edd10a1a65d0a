// Stand-in for MPAndroidChart's LineDataSet: the named form of the obfuscated a.o (entries, label, settings).
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.a.o;

import java.util.List;

public class LineDataSet extends o {
    public LineDataSet(List<Entry> entries, String label) {
        super(entries, label);
    }
}
