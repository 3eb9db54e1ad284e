// Stand-in for the circular range slider library SchedulerFragment uses (not served by the
// registries here): only the members the app calls, written from those callers.
package com.bozapro.circularsliderrange;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A ring with two thumbs and the arc from the start thumb clockwise to the end thumb. Positions run
 * from 0 to 720 around the ring (SchedulerFragment's two-minute steps). Dragging a thumb moves it
 * and reports its new position; disabled or with hidden thumbs it takes no drags.
 */
public class CircularSliderRange extends View {
    private static final double POSITIONS = 720;
    private static final float STROKE = 10f;

    public interface OnSliderRangeMovedListener {
        void onStartSliderMoved(double pos);

        void onEndSliderMoved(double pos);

        void onStartSliderEvent(ThumbEvent event);

        void onEndSliderEvent(ThumbEvent event);
    }

    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private OnSliderRangeMovedListener listener;
    private double start, end;
    private boolean thumbsShown = true;
    private int dragged;    // 0 none, 1 start thumb, 2 end thumb

    public CircularSliderRange(Context context, AttributeSet attrs) {
        super(context, attrs);
        for (Paint p : new Paint[]{ringPaint, arcPaint}) {
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(STROKE);
        }
        ringPaint.setColor(Color.parseColor("#37474F"));
        arcPaint.setColor(Color.WHITE);
        thumbPaint.setColor(Color.parseColor("#4DB6AC"));
    }

    public void setOnSliderRangeMovedListener(OnSliderRangeMovedListener listener) {
        this.listener = listener;
    }

    public void setStartAngle(double position) {
        start = position;
        invalidate();
    }

    public void setEndAngle(double position) {
        end = position;
        invalidate();
    }

    public void setArcColor(int color) {
        arcPaint.setColor(color);
        invalidate();
    }

    public void hideThumbs() {
        thumbsShown = false;
        invalidate();
    }

    public void showThumbs() {
        thumbsShown = true;
        invalidate();
    }

    private float radius() {
        return Math.min(getWidth(), getHeight()) / 2f - 2 * STROKE;
    }

    private float thumbX(double position) {
        return getWidth() / 2f + (float) (radius() * Math.cos(Math.toRadians(position / POSITIONS * 360)));
    }

    private float thumbY(double position) {
        return getHeight() / 2f + (float) (radius() * Math.sin(Math.toRadians(position / POSITIONS * 360)));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float r = radius();
        bounds.set(getWidth() / 2f - r, getHeight() / 2f - r, getWidth() / 2f + r, getHeight() / 2f + r);
        canvas.drawArc(bounds, 0, 360, false, ringPaint);
        float from = (float) (start / POSITIONS * 360), to = (float) (end / POSITIONS * 360);
        canvas.drawArc(bounds, from, ((to - from) % 360 + 360) % 360, false, arcPaint);
        if (thumbsShown) {
            canvas.drawCircle(thumbX(start), thumbY(start), 1.5f * STROKE, thumbPaint);
            canvas.drawCircle(thumbX(end), thumbY(end), 1.5f * STROKE, thumbPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || !thumbsShown || listener == null)
            return false;
        double angle = Math.toDegrees(Math.atan2(event.getY() - getHeight() / 2f, event.getX() - getWidth() / 2f));
        double position = (angle + 360) % 360 / 360 * POSITIONS;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragged = Math.hypot(event.getX() - thumbX(start), event.getY() - thumbY(start))
                        <= Math.hypot(event.getX() - thumbX(end), event.getY() - thumbY(end)) ? 1 : 2;
                if (dragged == 1)
                    listener.onStartSliderEvent(ThumbEvent.THUMB_PRESSED);
                else
                    listener.onEndSliderEvent(ThumbEvent.THUMB_PRESSED);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (dragged == 1) {
                    start = position;
                    listener.onStartSliderMoved(position);
                } else if (dragged == 2) {
                    end = position;
                    listener.onEndSliderMoved(position);
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragged == 1)
                    listener.onStartSliderEvent(ThumbEvent.THUMB_RELEASED);
                else if (dragged == 2)
                    listener.onEndSliderEvent(ThumbEvent.THUMB_RELEASED);
                dragged = 0;
                return true;
        }
        return false;
    }
}
