/*
 * A button that swaps its background among five drawables from its styled attributes, tracking a
 * selected flag itself. select, deselect and toggle switch between indexes 3 and 0. notAvailable
 * shows index 2 and sets black text. The two gray-scale methods pick index 4 or 1 when the button
 * is selected or unselected.
 */
package com.zaltefen.SolAndroid.CustomControls;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.Button;

import com.zaltefen.SolAndroid.R;

public class ToggleButton extends Button 
{
	/**
	 * Obtained in every constructor and kept for the view's lifetime, so the drawables can be read
	 * again on each state change.
	 */
	private TypedArray attrs;
	
	private boolean selected = false;
	private boolean available = false;
	
	public ToggleButton(Context context) 
	{
		super(context);
		this.attrs = context.obtainStyledAttributes(null, R.styleable.ToggleButton);
	}
	
	public ToggleButton(Context context, AttributeSet attrs) 
	{
	   super(context, attrs);
	   this.attrs = context.obtainStyledAttributes(attrs, R.styleable.ToggleButton);
	}
	
	public ToggleButton(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
		this.attrs = context.obtainStyledAttributes(attrs, R.styleable.ToggleButton, defStyle, 0);
	}
	
	public void deselect()
	{
		// Set the background
		setBackground(attrs.getDrawable(0));
		// Mark the button as 'deselected'
		selected = false;
		available = true;
	}
	
	public void select()
	{
		// Just set the background to 'selected'
		setBackground(attrs.getDrawable(3));
		// Mark the button as 'selected'
		selected = true;
		available = true;
	}
	
	public void notAvailable()
	{
		setBackground(attrs.getDrawable(2));
		setTextColor(Color.parseColor("#000000"));
		available = false;
	}
	
	public void toggle()
	{
		if (!selected)
			select();
		else
			deselect();
	}
	
	/**
	 * Answers from this class's own flag rather than the framework's selection state, so callers
	 * see the toggle state set by select and deselect.
	 */
	@Override
	public boolean isSelected()
	{
		return selected;
	}
	
	public void grayScaleModeEnabled()
	{
		if (isSelected())
			setBackground(attrs.getDrawable(4));
		else
			setBackground(attrs.getDrawable(1));
	}
	
	public void grayScaleModeDisabled()
	{
		if (isSelected())
			setBackground(attrs.getDrawable(3));
		else
			setBackground(attrs.getDrawable(0));
	}
}
