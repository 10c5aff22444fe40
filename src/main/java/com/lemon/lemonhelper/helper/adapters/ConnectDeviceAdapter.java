package com.lemon.lemonhelper.helper.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lemon.lemonhelper.R;
import com.lemon.lemonhelper.helper.ConnectDeviceActivity;
import com.lemon.lemonhelper.helper.data.ConnectDeviceInfo;

import java.util.List;

/**
 * The gamepads of ConnectDeviceActivity, one row each (the layout of the list's header): the name,
 * then the Bluetooth address and the state.
 */
public class ConnectDeviceAdapter extends BaseAdapter {
    private final Context mContext;
    private final List<ConnectDeviceInfo> mDevices;

    public ConnectDeviceAdapter(Context context, List<ConnectDeviceInfo> devices) {
        mContext = context;
        mDevices = devices;
    }

    @Override
    public int getCount() {
        return mDevices.size();
    }

    @Override
    public Object getItem(int position) {
        return mDevices.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.listitem_device, parent, false);
            ((ImageView) convertView.findViewById(R.id.iv_icon)).setImageResource(R.drawable.iv_connectdevice);
        }
        ConnectDeviceInfo device = mDevices.get(position);
        ((TextView) convertView.findViewById(R.id.tv_name)).setText(device.getName());
        ((TextView) convertView.findViewById(R.id.tv_prompt)).setText(device.getMac() + "  " + stateText(device.getState()));
        return convertView;
    }

    private String stateText(int state) {
        switch (state) {
            case ConnectDeviceActivity.BLUETOOTH_CONNECTED:
                return mContext.getString(R.string.connected_bluetooth);
            case ConnectDeviceActivity.BLUETOOTH_PAIRED:
                return mContext.getString(R.string.paireddevices);
            default:
                return mContext.getString(R.string.disconnected_bluetooth);
        }
    }
}
