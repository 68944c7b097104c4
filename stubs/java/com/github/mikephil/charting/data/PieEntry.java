// Stand-in for MPAndroidChart v3's PieEntry (the library is not served by any registry here).
package com.github.mikephil.charting.data;

public class PieEntry {
    public final float value;
    public final String label;

    public PieEntry(float value, String label) {
        this.value = value;
        this.label = label;
    }
}
