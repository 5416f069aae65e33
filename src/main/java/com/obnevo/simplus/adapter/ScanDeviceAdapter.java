package com.obnevo.simplus.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obnevo.simplus.R;
import com.obnevo.simplus.data.DeviceIdentity;

import java.util.List;

/**
 * Base list adapter that shows one row per scanned device, with its name and a signal icon chosen
 * from the device's reading.
 */
public class ScanDeviceAdapter extends BaseAdapter {
    private List<DeviceIdentity> devices;
    private LayoutInflater inflater;

    public ScanDeviceAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    public void setDevices(List<DeviceIdentity> list) {
        devices = list;
        notifyDataSetChanged();
    }

    private int[] rssiIcons = new int[]{R.mipmap.scan_device_rssi_0, R.mipmap.scan_device_rssi_1, R.mipmap.scan_device_rssi_2,
            R.mipmap.scan_device_rssi_3, R.mipmap.scan_device_rssi_4, R.mipmap.scan_device_rssi_5};

    /**
     * Pairs of {upper bound, level}, ordered from the highest bound down; the icon index returned
     * never exceeds 5, so it always fits rssiIcons.
     */
    private static final int[][] rssiThresholds = new int[][]{
            {20, 5}, {-40, 4}, {-60, 3}, {-79, 2}, {-89, 1}, {-100, 0},
    };

    /**
     * Walks from the weakest bound upward and returns the level of the first bound the reading
     * falls below. Example: -70 is not below -100, -89 or -79, but is below -60, so it gives 3.
     * Readings under -100 give 0, and readings of 20 or more also give 0 because no bound is above
     * them.
     */
    public int toSignalLevel(int rssi) {
        int level = 0;
        for(int index=rssiThresholds.length-1; index>=0; index--) {
            if(rssi>=rssiThresholds[index][0]) {
                continue;
            }
            level = rssiThresholds[index][1];
            break;
        }
        return level;
    }

    @Override
    public int getCount() {
        return devices != null ? devices.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return devices != null && position < devices.size() ? devices.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated on every call and convertView is never reused, so each scroll
        // builds fresh views.
        convertView = inflater.inflate(R.layout.cell_scan_default, null);
        ViewHolder holder = findViews(convertView);
        if(devices!=null && position<devices.size()){
            DeviceIdentity identity = devices.get(position);
            holder.nameText.setText(identity.getDeviceName());
            int level = toSignalLevel(identity.getRssi());
            holder.rssiImage.setImageResource(rssiIcons[level]);
        }
        return convertView;
    }

    private ViewHolder findViews(View convertView){
        ViewHolder holder = new ViewHolder();
        holder.rssiImage = (ImageView) convertView.findViewById(R.id.rssi_imageview);
        holder.nameText = (TextView) convertView.findViewById(R.id.device_name_textview);
        return holder;
    }
    private class ViewHolder{
        public ImageView rssiImage;                // 信号强度
        public TextView nameText;                // 设备名称
    }
}
