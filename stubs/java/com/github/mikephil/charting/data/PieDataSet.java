// Stand-in for MPAndroidChart v3's PieDataSet (the library is not served by any registry here).
package com.github.mikephil.charting.data;

import android.graphics.Color;

import java.util.List;

public class PieDataSet {
    public final List<PieEntry> entries;
    public final String label;
    public int[] colors = {Color.rgb(140, 234, 255)};

    public PieDataSet(List<PieEntry> entries, String label) {
        this.entries = entries;
        this.label = label;
    }

    public void setColors(int... colors) {
        // Keeps the caller's array itself; the library copies the colours into a list.
        this.colors = colors;
    }
}
