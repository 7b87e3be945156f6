/*
 * Shows a list of Wi-Fi Direct peers as rows, each with a fixed icon, the peer's name and a text
 * label for its status. The adapter reads row count and row data straight from the list given to
 * its constructor, so that list is the shared state between the caller and the adapter.
 * initWifiP2pDeviceListAdapter must be called before the first getView, because the layout and
 * view ids it sets are otherwise 0. remove(String) finds a peer by address and deletes it through
 * ArrayAdapter.
 */
package com.lge.tv.nfcapps.p2p;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.wifi.p2p.WifiP2pDevice;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lge.tv.nfcapps.R;

import java.util.ArrayList;
import java.util.Iterator;

public class WifiP2pDeviceListAdapter extends ArrayAdapter<WifiP2pDevice> {
    private ArrayList<WifiP2pDevice> devices;
    private LayoutInflater inflater;
    private int layoutId;
    private int iconId;
    public int nameId;
    public int statusId;
    private String tag_uuid;
    private String target_uuid;

    public WifiP2pDeviceListAdapter(Context context, int textViewResourceId, ArrayList<WifiP2pDevice> objects, String target_uuid) {
        super(context, textViewResourceId, objects);
        // The caller's list object is kept as is, so changes the caller makes to it show up in
        // getCount and getView once the adapter is notified.
        this.devices = objects;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.target_uuid = target_uuid;
    }

    public void initWifiP2pDeviceListAdapter(int layoutId, int iconId, int nameId, int statusId) {
        this.layoutId = layoutId;
        this.iconId = iconId;
        this.nameId = nameId;
        this.statusId = statusId;
    }

    public int getCount() {
        return this.devices.size();
    }

    public long getItemId(int position) {
        return (long) position;
    }

    /**
     * Only the first peer whose deviceAddress equals the argument is removed. The return right
     * after super.remove also ends the loop before the iterator could see the list change. An
     * address with no match changes nothing.
     */
    public void remove(String deviceAddress) {
        Iterator<WifiP2pDevice> iterator = this.devices.iterator();
        while (iterator.hasNext()) {
            WifiP2pDevice device = iterator.next();
            if (device.deviceAddress.equals(deviceAddress)) {
                super.remove(device);
                return;
            }
        }
    }

    /**
     * The deviceAddress argument is not read. The list is redrawn and the bitmap is then recycled,
     * so the caller must not draw or reuse that bitmap after this call.
     */
    public void updateRendererIcon(String deviceAddress, Bitmap icon) {
        notifyDataSetChanged();
        if (icon != null) {
            icon.recycle();
        }
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = this.inflater.inflate(this.layoutId, parent, false);
        }
        ImageView img = (ImageView) convertView.findViewById(this.iconId);
        TextView txt = (TextView) convertView.findViewById(this.nameId);
        TextView status = (TextView) convertView.findViewById(this.statusId);
        Log.d("RenderListAdapter", "renderers.size() : " + this.devices.size() + ", position : " + position);
        // With an empty list the row's views are not set, so a recycled view keeps the icon and
        // text it showed before.
        if (this.devices.size() > 0) {
            img.setImageResource(R.drawable.ic_pushcontrol_default);
            txt.setText(this.devices.get(position).deviceName);
            status.setText(getDeviceStatus(this.devices.get(position).status));
        } else {
            Log.d("RenderListAdapter", "getView potition error");
        }
        return convertView;
    }

    /**
     * Turns a WifiP2pDevice status constant into a fixed English label. Any other value, for
     * example -1, gives "Unknown".
     */
    private static String getDeviceStatus(int deviceStatus) {
        switch (deviceStatus) {
            case WifiP2pDevice.CONNECTED:
                return "Connected";
            case WifiP2pDevice.INVITED:
                return "Invited";
            case WifiP2pDevice.FAILED:
                return "Failed";
            case WifiP2pDevice.AVAILABLE:
                return "Available";
            case WifiP2pDevice.UNAVAILABLE:
                return "Unavailable";
            default:
                return "Unknown";
        }
    }
}
