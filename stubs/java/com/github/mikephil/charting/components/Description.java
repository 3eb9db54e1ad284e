// Stand-in for the bar chart library FanSensorFragment uses (not served by the registries here):
// only the members the app calls, written from those callers.
package com.github.mikephil.charting.components;

public class Description {
    private String text = "";

    public void setText(String text) {
        this.text = text;
    }
}
