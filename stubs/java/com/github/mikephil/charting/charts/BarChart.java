// Stand-in for the bar chart library FanSensorFragment uses (not served by the registries here):
// only the members the app calls, written from those callers.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.listener.ChartTouchListener;
import com.github.mikephil.charting.listener.OnChartGestureListener;
import com.github.mikephil.charting.utils.MPPointF;

/**
 * Draws the visible x range of the bars, scaled to the highest bar, the highlighted one in the
 * highlight colour. Dragging scrolls the range and reports onChartTranslate.
 */
public class BarChart extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis(), axisRight = new YAxis();
    private final Legend legend = new Legend();
    private Description description;
    private String noDataText = "No chart data available.";
    private boolean touchEnabled = true, dragEnabled = true;
    private float offsetLeft, offsetTop, offsetRight, offsetBottom;
    private OnChartGestureListener gestureListener;
    private BarData data;
    private float lowestX, visibleRange = Float.NaN, minRange = 0f, maxRange = Float.MAX_VALUE;
    private float highlightedX = Float.NaN, lastTouchX;

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextSize(12 * getResources().getDisplayMetrics().density);
    }

    public void setNoDataText(String text) {
        noDataText = text;
    }

    public void setDescription(Description description) {
        this.description = description;
    }

    public void setTouchEnabled(boolean enabled) {
        touchEnabled = enabled;
    }

    public void setDragEnabled(boolean enabled) {
        dragEnabled = enabled;
    }

    /**
     * The four setters below and setHighlightPerTapEnabled have empty bodies, so scaling, pinch
     * zoom, values above the bars and tap highlighting are all ignored. MPAndroidChart applies
     * each of these settings.
     */
    public void setScaleXEnabled(boolean enabled) {
    }

    public void setScaleYEnabled(boolean enabled) {
    }

    public void setPinchZoom(boolean enabled) {
    }

    public void setDrawValueAboveBar(boolean enabled) {
    }

    public void setHighlightPerTapEnabled(boolean enabled) {
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public Legend getLegend() {
        return legend;
    }

    public void setViewPortOffsets(float left, float top, float right, float bottom) {
        offsetLeft = left;
        offsetTop = top;
        offsetRight = right;
        offsetBottom = bottom;
    }

    public void setOnChartGestureListener(OnChartGestureListener listener) {
        gestureListener = listener;
    }

    public void setData(BarData data) {
        this.data = data;
        if (Float.isNaN(visibleRange))
            visibleRange = maxX() - minX() + 1;
        clampRange();
    }

    public BarData getData() {
        return data;
    }

    public void setVisibleXRangeMinimum(float range) {
        minRange = range;
        clampRange();
    }

    public void setVisibleXRangeMaximum(float range) {
        maxRange = range;
        clampRange();
    }

    /**
     * The move happens at once, even before layout, and the y value and axis are ignored.
     * MPAndroidChart posts the move as a viewport job and also centres the y value.
     */
    public void centerViewTo(float x, float y, YAxis.AxisDependency axis) {
        lowestX = x - visibleRange / 2;
        clampScroll();
        invalidate();
    }

    /**
     * In MPAndroidChart, a data set index outside the data sets clears the highlight. This stub
     * ignores the index and y, and it always highlights the bar at x.
     */
    public void highlightValue(float x, float y, int dataSetIndex) {
        highlightedX = x;
        invalidate();
    }

    /** The bar nearest to a point of the view, or null with no bars. */
    public Entry getEntryByTouchPoint(float x, float y) {
        if (data == null)
            return null;
        return data.dataSet.getEntryForXValue(lowestX + (x - offsetLeft) / contentWidth() * visibleRange, y);
    }

    public MPPointF getCenterOffsets() {
        return new MPPointF(offsetLeft + contentWidth() / 2, offsetTop + contentHeight() / 2);
    }

    private float contentWidth() {
        return Math.max(1, getWidth() - offsetLeft - offsetRight);
    }

    private float contentHeight() {
        return Math.max(1, getHeight() - offsetTop - offsetBottom);
    }

    private float minX() {
        return data.dataSet.entries.isEmpty() ? 0 : data.dataSet.entries.get(0).getX();
    }

    private float maxX() {
        return data.dataSet.entries.isEmpty() ? 0 : data.dataSet.entries.get(data.dataSet.entries.size() - 1).getX();
    }

    private void clampRange() {
        if (!Float.isNaN(visibleRange))
            visibleRange = Math.max(minRange, Math.min(maxRange, visibleRange));
        clampScroll();
    }

    private void clampScroll() {
        if (data == null || Float.isNaN(visibleRange))
            return;
        lowestX = Math.max(minX() - 0.5f, Math.min(maxX() + 0.5f - visibleRange, lowestX));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (data == null || data.dataSet.entries.isEmpty()) {
            paint.setColor(Color.WHITE);
            // MPAndroidChart centres the no-data text in the chart. This stub draws it from the
            // left offset, at mid-height.
            canvas.drawText(noDataText, offsetLeft, getHeight() / 2f, paint);
            return;
        }
        float yMax = 1;
        for (BarEntry e : data.dataSet.entries)
            yMax = Math.max(yMax, e.getY());
        float unit = contentWidth() / visibleRange;
        for (BarEntry e : data.dataSet.entries) {
            if (e.getX() < lowestX - 1 || e.getX() > lowestX + visibleRange + 1)
                continue;
            float left = offsetLeft + (e.getX() - lowestX - data.barWidth / 2) * unit;
            float top = offsetTop + contentHeight() * (1 - e.getY() / yMax);
            paint.setColor(e.getX() == highlightedX ? data.dataSet.highLightColor : data.dataSet.color);
            canvas.drawRect(left, top, left + data.barWidth * unit, offsetTop + contentHeight(), paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!touchEnabled || !dragEnabled || data == null)
            return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastTouchX = event.getX();
                if (gestureListener != null)
                    gestureListener.onChartGestureStart(event, ChartTouchListener.ChartGesture.NONE);
                return true;
            case MotionEvent.ACTION_MOVE:
                float dX = event.getX() - lastTouchX;
                lastTouchX = event.getX();
                lowestX -= dX / contentWidth() * visibleRange;
                clampScroll();
                invalidate();
                if (gestureListener != null)
                    gestureListener.onChartTranslate(event, dX, 0);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // MPAndroidChart reports the last gesture performed, which is not always DRAG.
                // This stub reports DRAG even for a touch that never moved.
                if (gestureListener != null)
                    gestureListener.onChartGestureEnd(event, ChartTouchListener.ChartGesture.DRAG);
                return true;
        }
        return false;
    }
}
