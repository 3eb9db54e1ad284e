/*
 * Draws a round slider and turns touches into a progress value from 0 to max. onDraw derives the
 * arc sweep and the pointer position from progress. onTouchEvent reports start and stop to the
 * listener and calls moveTo, which turns the touch angle back into progress using the same
 * clockwise-from-top angle. setProgress clamps the value and notifies with fromUser false, while
 * moveTo notifies with true.
 */
package com.zaltefen.SolAndroid.CustomControls;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.zaltefen.SolAndroid.R;

/**
 * Round slider: a circle, the progress arc from the top clockwise, and a pointer at its end.
 * Dragging the pointer moves the progress (0 to maxProgress from the layout) and tells the
 * listener; with touch disabled, touches are ignored.
 */
public class CircularSeekBar extends View
{
	public interface OnCircularSeekBarChangeListener
	{
		void onProgressChanged(CircularSeekBar circularSeekBar, int progress, boolean fromUser);

		void onStopTrackingTouch(CircularSeekBar seekBar);

		void onStartTrackingTouch(CircularSeekBar seekBar);
	}

	/**
	 * Width of the circle and progress strokes; it also sets the pointer radius and the margin
	 * used in onDraw.
	 */
	private static final float STROKE = 8f;

	private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint pointerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF bounds = new RectF();

	/**
	 * Replaced by the maxProgress attribute when the layout gives one.
	 */
	private int max = 100;
	private int progress;
	private boolean touchEnabled = true;
	private OnCircularSeekBarChangeListener listener;

	public CircularSeekBar(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CircularSeekBar);
		max = a.getInt(R.styleable.CircularSeekBar_maxProgress, max);
		a.recycle();
		// Only the circle and the arc are strokes; the pointer keeps the default fill.
		for (Paint p : new Paint[]{circlePaint, progressPaint})
		{
			p.setStyle(Paint.Style.STROKE);
			p.setStrokeWidth(STROKE);
		}
		circlePaint.setColor(Color.parseColor("#455A64"));
		progressPaint.setColor(Color.parseColor("#4DB6AC"));
		pointerPaint.setColor(Color.parseColor("#4DB6AC"));
	}

	public void setOnSeekBarChangeListener(OnCircularSeekBarChangeListener listener)
	{
		this.listener = listener;
	}

	public int getProgress()
	{
		return progress;
	}

	public void setProgress(int value)
	{
		// With max 100, 130 becomes 100 and -5 becomes 0.
		progress = Math.max(0, Math.min(max, value));
		invalidate();
		if (listener != null)
			listener.onProgressChanged(this, progress, false);
	}

	public void setIsTouchEnabled(boolean enabled)
	{
		touchEnabled = enabled;
	}

	public void setCircleColor(int color)
	{
		circlePaint.setColor(color);
		// Alpha is set after setColor, because setColor replaces the alpha as well.
		circlePaint.setAlpha(90);
		invalidate();
	}

	public void setCircleProgressColor(int color)
	{
		progressPaint.setColor(color);
		invalidate();
	}

	public void setPointerHaloColor(int color)
	{
		pointerPaint.setColor(color);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		// Leaves a margin of two strokes, so the pointer, 1.5 strokes in radius, stays inside the
		// view.
		float r = Math.min(getWidth(), getHeight()) / 2f - 2 * STROKE;
		float cx = getWidth() / 2f, cy = getHeight() / 2f;
		bounds.set(cx - r, cy - r, cx + r, cy + r);
		float sweep = 360f * progress / max;
		canvas.drawArc(bounds, 0, 360, false, circlePaint);
		// Canvas angles start at three o'clock, so -90 starts the arc at the top.
		canvas.drawArc(bounds, -90, sweep, false, progressPaint);
		// Progress 25 of 100 gives sweep 90 and angle 0, which puts the pointer right of the
		// centre.
		double a = Math.toRadians(sweep - 90);
		canvas.drawCircle(cx + (float) (r * Math.cos(a)), cy + (float) (r * Math.sin(a)), 1.5f * STROKE, pointerPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Returning false lets the parent handle the gesture.
		if (!touchEnabled || !isEnabled())
			return false;
		switch (event.getActionMasked())
		{
			case MotionEvent.ACTION_DOWN:
				if (listener != null)
					listener.onStartTrackingTouch(this);
				moveTo(event);
				return true;
			case MotionEvent.ACTION_MOVE:
				moveTo(event);
				return true;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// The listener hears the stop before the last onProgressChanged from the release
				// point.
				if (listener != null)
					listener.onStopTrackingTouch(this);
				moveTo(event);
				return true;
		}
		return false;
	}

	// Progress from the touch angle, clockwise from the top; the view's rotation is already taken
	// out of the event's coordinates
	private void moveTo(MotionEvent event)
	{
		// atan2 of (dx, -dy) measures clockwise from the top; a touch straight right of centre
		// gives 90 degrees, which is progress 25 with max 100.
		double angle = Math.toDegrees(Math.atan2(event.getX() - getWidth() / 2f, getHeight() / 2f - event.getY()));
		if (angle < 0)
			angle += 360;
		// Angles lie in [0, 360), so progress runs from 0 to max; rounding makes angles just short
		// of the top give max.
		progress = (int) Math.round(angle / 360 * max);
		invalidate();
		if (listener != null)
			listener.onProgressChanged(this, progress, true);
	}
}
