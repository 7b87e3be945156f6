/*
 * A Button that stores extra state for a key control: a key value, the time of the last send, two
 * pressed flags and a hit rectangle. The accessors only store and return values. isInbound tests a
 * point against the rectangle given to setBound. All edges start at 0 until setBound runs.
 */
package com.lge.tv.nfcapps.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class ViewInfo extends Button
{
	public static int RELEASED = 0;
	public static int PRESSED = 1;
	
	long lastSentTime;
	boolean isValideButton = true;
	boolean isPressedState = false;
	boolean tempPressedState = false;
	
	/**
	 * Stays -1 until setKeyValue is called.
	 */
	int keyValue = -1;

	int rectLeft;
	int rectRight;
	int rectTop;
	int rectBottom;
	
	public ViewInfo(Context context)
	{
		super(context);
	}
	
	public ViewInfo(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	public ViewInfo(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}
	
	public long getLastSentTime()
	{
		return lastSentTime;
	}
	
	public void setLastSentTime(long time)
	{
		lastSentTime = time;
	}
	
	public int getKeyValue()
	{
		return keyValue;
	}
	
	public void setKeyValue(int value)
	{
		keyValue = value;
	}
	
	public boolean getIsPressedState()
	{
		return isPressedState;
	}
	
	public void setState(boolean value)
	{
		isPressedState = value;
	}
	
	public boolean getTempPressedState()
	{
		return tempPressedState;
	}
	
	public void setTempPressedState(boolean value)
	{
		tempPressedState = value;
	}
	
	public int getRectLeft()
	{
		return rectLeft;
	}
	
	public int getRectRight()
	{
		return rectRight;
	}
	
	public int getRectTop()
	{
		return rectTop;
	}
	
	public int getRectBottom()
	{
		return rectBottom;
	}
	
	public void setInvalidButton()
	{
		isValideButton = false;
	}

	/**
	 * Takes arguments in the order left, right, top, bottom, not the left, top, right, bottom
	 * order of an Android Rect.
	 */
	public void setBound(int left, int right, int top, int bottom)
	{
		rectLeft = left;
		rectRight = right;
		rectTop = top;
		rectBottom = bottom;
	}
	
	public boolean isInbound(float x, float y)
	{
		// Every edge is inclusive. With bounds 0, 100, 0, 50, the point (100, 50) is inside and
		// (100.5, 50) is not. Before setBound only (0, 0) matches.
		return (rectLeft <= x) && (rectRight >= x) && (rectTop <= y) && (rectBottom >= y);
	}
}
