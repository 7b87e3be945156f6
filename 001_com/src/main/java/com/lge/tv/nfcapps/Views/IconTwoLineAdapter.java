/*
 * Backs a list of two-line rows, each with an icon, a title, a message and a connection-type
 * badge, from an in-memory item list that subclasses read directly. Items enter through four
 * addItem forms: a bitmap or drawable with text, a Wi-Fi Direct peer whose name and address fill
 * the text, or a text-only notice. Each form sets the id to the count before insertion. getView
 * chooses the badge by whether an item holds a peer, then applies either normal or text-only
 * styling.
 */
package com.lge.tv.nfcapps.Views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.wifi.p2p.WifiP2pDevice;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lge.tv.nfcapps.R;

import java.util.ArrayList;

public class IconTwoLineAdapter extends BaseAdapter {
	protected LayoutInflater _inflater;
	/**
	 * Protected so that subclasses such as DeviceScanAdapter can index items directly in their own
	 * getView.
	 */
	protected ArrayList<IconTwoLineItem> _items = new ArrayList<IconTwoLineItem>();
	protected Context _context;	
	
	public IconTwoLineAdapter(Context context) {
		this._context = context;
		this._inflater = LayoutInflater.from(context);
	}

	public void addItem(Bitmap icon, String title, String msg) {
		IconTwoLineItem item = new IconTwoLineItem(getCount(), icon, title, msg);
		_items.add(item);
	}

	public void addItem(Drawable icon, String title, String msg) {
		IconTwoLineItem item = new IconTwoLineItem(getCount(), icon, title, msg);
		_items.add(item);
	}

	public void addItem(Drawable icon, WifiP2pDevice p2pDevice, String msg) {
		IconTwoLineItem item = new IconTwoLineItem(getCount(), icon, p2pDevice, msg);
		_items.add(item);
	}	
	
	public void addItem(String itemElement, String msg) {
		// Uses the constructor that sets the text-only flag, so the item has no icon and later
		// renders in the red notice style.
		IconTwoLineItem item = new IconTwoLineItem(getCount(), itemElement, msg, true);
		_items.add(item);
	}

	public void setItemIcon(int position, Drawable icon) {
		_items.get(position)._icon = icon;

		notifyDataSetChanged();
	}

	public void clear() {
		_items.clear();
		// Unlike addItem, clearing notifies at once, so the list empties on screen without a
		// further call.
		notifyDataSetChanged();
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
		return _items.get(position)._id;
	}

	/**
	 * For peer items this is the device name taken from the WifiP2pDevice.
	 */
	public CharSequence getTitle(int position) {
		return _items.get(position)._title;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;

		if (v == null) {
			v = _inflater.inflate(R.layout.list_item_icon_two_line, null);
		}

		IconTwoLineItem item = _items.get(position);

		ImageView icon = (ImageView) v.findViewById(R.id.item_icon);
		
		TextView title = (TextView) v.findViewById(R.id.item_title);
		title.setText(item._title); 
		// A TextView runs marquee scrolling only while selected, so long titles scroll if the
		// layout enables marquee.
		title.setSelected(true);

		TextView msg = (TextView) v.findViewById(R.id.item_msg);
		msg.setText(item._msg);

		Drawable connect_type = null;
		ImageView connet = (ImageView) v.findViewById(R.id.item_type);

		// Items without a peer get the Wi-Fi badge and peer items get the Wi-Fi Direct one.
		// Text-only items resolve the Wi-Fi badge too, but it is cleared below.
		if(item.p2pDevice == null)
			connect_type = _context.getResources().getDrawable(R.drawable.wifi_icon);
		else
			connect_type = _context.getResources().getDrawable(R.drawable.wifi_direct_icon);

		// Text-only items show no image and their message in red, left-aligned. A recycled row
		// drops what its former item showed.
		if(!item.flagOnlyText) {
			icon.setImageDrawable(item._icon);
			connet.setImageDrawable(connect_type);
			// The message takes the title's color list so both lines match; this also undoes the
			// red left by a text-only item on a reused row.
			msg.setTextColor(title.getTextColors());
			msg.setGravity(Gravity.NO_GRAVITY);
		} else {
			icon.setImageDrawable(null);
			connet.setImageDrawable(null);
			msg.setTextColor(Color.parseColor("#FF0000"));
			msg.setGravity(Gravity.LEFT);
		}

		return v;
	}
}
