// Stand-in for the bar chart library FanSensorFragment uses (not served by the registries here):
// only the members the app calls, written from those callers.
package com.github.mikephil.charting.data;

import java.util.List;

/** The bars, in the order of their x values, with their colour and the highlight colour. */
public class BarDataSet {
    public final List<BarEntry> entries;
    public int color = 0xFF686B78, highLightColor = 0xFFFFFFFF;

    public BarDataSet(List<BarEntry> entries, String label) {
        this.entries = entries;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setHighLightColor(int color) {
        highLightColor = color;
    }
}
