// Stand-in for MPAndroidChart v3's Description (the library is not served by any registry here).
package com.github.mikephil.charting.components;

public class Description {
    public boolean enabled = true;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
