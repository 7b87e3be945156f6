/*
 * Animation and drawable helpers for views.
 */
package Util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;

public class UiUtil {

	/**
	 * Endless turn around the view's centre, one turn every given number of seconds.
	 */
	public static Animation getRotateAnimation(int seconds) {
		// The pivot is at half the view's own width and height, so the view turns about its
		// centre.
		RotateAnimation animation = new RotateAnimation(0, 360,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		// getRotateAnimation(1) gives 1000 ms per turn. With linear speed and infinite repeat, the
		// spin never eases and never stops until it is cleared.
		animation.setDuration(seconds * 1000);
		animation.setInterpolator(new LinearInterpolator());
		animation.setRepeatCount(Animation.INFINITE);
		return animation;
	}

	public static Drawable getDrawableFromResId(Context context, int resId) {
		// Uses the caller's context, while getDrawableFromBitmap takes its resources from
		// ContextUtil.CONTEXT.
		return context.getResources().getDrawable(resId);
	}

	/**
	 * A null bitmap gives null.
	 */
	public static Drawable getDrawableFromBitmap(Bitmap bitmap) {
		if (bitmap == null) return null;
		return new BitmapDrawable(ContextUtil.CONTEXT.getResources(), bitmap);
	}
}
