// Stand-in for the bar chart library FanSensorFragment uses (not served by the registries here):
// only the members the app calls, written from those callers.
package com.github.mikephil.charting.components;

/** An axis; this chart draws no axis lines, grid lines or labels, whatever is set here. */
public class AxisBase {
    protected boolean drawAxisLine = true, drawGridLines = true, drawLabels = true;

    public void setDrawAxisLine(boolean enabled) {
        drawAxisLine = enabled;
    }

    public void setDrawGridLines(boolean enabled) {
        drawGridLines = enabled;
    }

    public void setDrawLabels(boolean enabled) {
        drawLabels = enabled;
    }
}
