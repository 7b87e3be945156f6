/*
 * Backs a list whose rows each show one icon and one title, held in an in-memory list read by
 * position. Each addItem form wraps its icon in an IconOneLineItem whose id is the count before
 * insertion. getView inflates a row only when no view is offered for reuse, then refills both
 * widgets.
 */
package com.lge.tv.nfcapps.Views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lge.tv.nfcapps.R;

import java.util.ArrayList;

public class IconOneLineAdapter extends BaseAdapter{
	private LayoutInflater _inflater;
	ArrayList<IconOneLineItem> _items = new ArrayList<IconOneLineItem>();
	
	public IconOneLineAdapter(Context context)
	{
		_inflater = LayoutInflater.from(context);
	}
	
	public void addItem(int icon, CharSequence title)
	{
		// The id is the size before adding, so the first item gets 0 and the second gets 1. After
		// clear the count drops to 0, so ids start again at 0.
		IconOneLineItem item = new IconOneLineItem(getCount(), icon, title);
		_items.add(item);
	}
	
	public void addItem(Drawable icon, CharSequence title)
	{
		IconOneLineItem item = new IconOneLineItem(getCount(), icon, title);
		_items.add(item);
	}
	
	public void addItem(Bitmap icon, CharSequence title)
	{
		IconOneLineItem item = new IconOneLineItem(getCount(), icon, title);
		_items.add(item);
	}
	
	public void setItemIcon(int position, Drawable icon)
	{
		_items.get(position)._icon = icon;
		
		// Of the mutators here, only this one signals the list to redraw; addItem and clear leave
		// that to the caller.
		notifyDataSetChanged();
	}
	
	public void clear()
	{
		_items.clear();
	}

	@Override
	public int getCount() {
		return _items.size();
	}

	@Override
	public Object getItem(int position) {
		return _items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Returns the stored insertion id, not the position. After clear and re-adding, the two
		// coincide again.
		return _items.get(position)._id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		
		if (v == null) {
			v = _inflater.inflate(R.layout.list_item_icon_one_line, null);
		}

		ImageView icon = (ImageView)v.findViewById(R.id.item_icon);
		// The icon and title are set on every call, so a reused row never keeps its former item's
		// content.
		icon.setImageDrawable(_items.get(position)._icon);
		
		TextView title = (TextView)v.findViewById(R.id.item_title);
		title.setText(_items.get(position)._title);

		return v;
	}
}
