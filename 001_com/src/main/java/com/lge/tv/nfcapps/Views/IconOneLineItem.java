/*
 * Holds one single-line row's id, icon and title, passing a resource id or bitmap to UiUtil to get
 * a Drawable (resource ids resolved with ContextUtil.CONTEXT).
 */
package com.lge.tv.nfcapps.Views;

import Util.ContextUtil;
import Util.UiUtil;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

public class IconOneLineItem {
	int _id = 0;
	Drawable _icon;
	CharSequence _title;
	
	public IconOneLineItem(int id, int icon, CharSequence title)
	{
		_id = id;
		
		_icon = UiUtil.getDrawableFromResId(ContextUtil.CONTEXT, icon);
		_title = title;
	}

	public IconOneLineItem(int id, Bitmap icon, CharSequence title)
	{
		_id = id;
		
		_icon = UiUtil.getDrawableFromBitmap(icon);
		_title = title;
	}
	
	public IconOneLineItem(int id, Drawable icon, CharSequence title)
	{
		_id = id;
		
		_icon = icon;
		_title = title;
	}
}
