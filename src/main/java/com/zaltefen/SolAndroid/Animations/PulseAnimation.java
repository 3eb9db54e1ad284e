/*
 * Fades between two alpha values and back again, forever, and keeps the last alpha applied once
 * the animation stops.
 */
package com.zaltefen.SolAndroid.Animations;

import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

public class PulseAnimation extends AlphaAnimation
{
	public PulseAnimation(float startAlpha, float endAlpha, long duration) 
	{
		super(startAlpha, endAlpha);
		
		setDuration(duration);
        setStartOffset(0);
        setRepeatMode(Animation.REVERSE);
        setRepeatCount(Animation.INFINITE);
        setFillAfter(true);
	}
}
