/*
 * A SurfaceView with nothing added. The AttributeSet constructor is the one layout inflation
 * calls.
 */
package com.lge.tv.nfcapps.share.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

/**
 * The surface the video player draws on.
 */
public class ViewVideoSurface extends SurfaceView {

	public ViewVideoSurface(Context context) {
		super(context);
	}

	public ViewVideoSurface(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
