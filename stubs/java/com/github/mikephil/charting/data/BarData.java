// Stand-in for the bar chart library FanSensorFragment uses (not served by the registries here):
// only the members the app calls, written from those callers.
package com.github.mikephil.charting.data;

/** One data set of bars; the chart draws no values on them. */
public class BarData {
    public final BarDataSet dataSet;
    public float barWidth = 0.85f;

    public BarData(BarDataSet dataSet) {
        this.dataSet = dataSet;
    }

    public void setBarWidth(float width) {
        barWidth = width;
    }

    public void setDrawValues(boolean enabled) {
    }

    public BarDataSet getDataSetByIndex(int index) {
        return dataSet;
    }

    public int getDataSetCount() {
        return dataSet == null ? 0 : 1;
    }
}
