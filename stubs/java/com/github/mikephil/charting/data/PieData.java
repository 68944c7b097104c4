// Stand-in for MPAndroidChart v3's PieData (the library is not served by any registry here).
package com.github.mikephil.charting.data;

public class PieData {
    public final PieDataSet dataSet;

    public PieData(PieDataSet dataSet) {
        this.dataSet = dataSet;
    }
}
