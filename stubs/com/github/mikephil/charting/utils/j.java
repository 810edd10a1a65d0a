// Stand-in for MPAndroidChart's obfuscated XLabels (com.github.mikephil.charting.utils.j): keeps the x label
// position set with a(j.a_2).
package com.github.mikephil.charting.utils;

public class j {
    public a_2 position;

    public enum a_2 {
        BOTTOM
    }

    /** setPosition. */
    public void a(a_2 position) {
        this.position = position;
    }
}
