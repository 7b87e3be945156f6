/*
 * Draws rows for a list of scanned devices, reusing the item list and inflater of
 * IconTwoLineAdapter but with a pad-style layout and always-black text. It sets the row background
 * from a repeating four-position pattern. It picks the icon by reading
 * BasePie.discoveredDeviceUnitLst at the same position as the item, so that list must hold an
 * entry for every row shown.
 */
package com.lge.tv.nfcapps.Views;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lge.tv.nfcapps.Base.BasePie;
import com.lge.tv.nfcapps.R;

public class DeviceScanAdapter extends IconTwoLineAdapter{

	public DeviceScanAdapter(Context context) {
		super(context);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;

		if (v == null) {
			v = _inflater.inflate(R.layout.list_item_icon_two_line_pad, null);
		}

		IconTwoLineItem item = _items.get(position);
		
		// The position modulo 4 sets the background: 0 and 3 get the plain one, 1 the right
		// variant, 2 the left. For example, position 5 gives 1, so it gets the right variant, and
		// position 7 gives 3, so it is plain.
		if(position % 4 == 0 || position % 4 == 3){
			v.setBackgroundResource(R.drawable.b_bg_list);
		}else if(position % 4 == 1){
			v.setBackgroundResource(R.drawable.b_bg_list_over_r);
		}else if(position % 4 == 2){
			v.setBackgroundResource(R.drawable.b_bg_list_over_l);
		}
		
		ImageView icon = (ImageView) v.findViewById(R.id.item_icon);
		
		// TV devices get the TV pictogram instead of the item icon
    	if(BasePie.discoveredDeviceUnitLst.get(position).deviceType.equals("tv")){
    		icon.setImageResource(R.drawable.b_icon_list_tv);
    	}else{
    		icon.setImageDrawable(item._icon);
    	}

		TextView title = (TextView) v.findViewById(R.id.item_title);
		title.setText(item._title);
		// The color is set on every call because a recycled view may arrive with another color.
		title.setTextColor(Color.BLACK);
		
		TextView msg = (TextView) v.findViewById(R.id.item_msg);
		msg.setText(item._msg);
		msg.setTextColor(Color.BLACK);

		return v;
	}
}
