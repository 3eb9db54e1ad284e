// Stand-in for the bar chart library FanSensorFragment uses (not served by the registries here):
// only the members the app calls, written from those callers.
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {
    public enum AxisDependency { LEFT, RIGHT }
}
