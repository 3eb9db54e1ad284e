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

    /** The bar whose x value is nearest to the given one, or null with no bars. */
    public BarEntry getEntryForXValue(float x, float closestToY) {
        BarEntry nearest = null;
        for (BarEntry e : entries)
            if (nearest == null || Math.abs(e.getX() - x) < Math.abs(nearest.getX() - x))
                nearest = e;
        return nearest;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setHighLightColor(int color) {
        highLightColor = color;
    }
}
