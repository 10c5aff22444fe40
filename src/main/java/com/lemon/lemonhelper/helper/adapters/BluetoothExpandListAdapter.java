/*
 * Supplies an ExpandableListView with Bluetooth devices grouped under string titles:
 * mGroupDataList fixes the group order and mChildDataList maps each title to that group's
 * BluetoothData rows. Every lookup of a child goes through its group's title, so the list and the
 * map must stay in step. Group rows show only the title. Child rows show the device name and
 * address, plus a state label and name colour chosen from the device's connection state. Both
 * collections are kept as the references passed in, not copied, so later changes by the caller
 * appear on the next redraw.
 */
package com.lemon.lemonhelper.helper.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lemon.lemonhelper.R;
import com.lemon.lemonhelper.helper.common.Constants;
import com.lemon.lemonhelper.helper.data.BluetoothData;

import java.util.List;
import java.util.Map;

public class BluetoothExpandListAdapter extends BaseExpandableListAdapter {  
    private Context mContext;

    //group列表数据
    private List<String> mGroupDataList;
    //每个列表中的数据
    private Map<String,List<BluetoothData>> mChildDataList;

    /**
     * Stores the caller's list and map directly; neither is copied or checked for null.
     */
    public BluetoothExpandListAdapter(Context context,List<String> groupDataList, Map<String, List<BluetoothData>> childDataList) {
        mContext = context;
        mGroupDataList = groupDataList;
        this.mChildDataList = childDataList;
    }
    /**
     * 获取组的个数
     */
    @Override
    public int getGroupCount() {
        return mGroupDataList.size();
    }

    /**
     * 获取每个item的个数
     */
    @Override
    public int getChildrenCount(int groupPosition) {
        // Resolves the position to a title and then to that title's list, so every group title
        // needs an entry in mChildDataList; with no entry, get returns null and the size call
        // fails.
        return mChildDataList.get(mGroupDataList.get(groupPosition)).size();
    }

    /**
     * 获取group的每一项的数据
     */
    @Override
    public Object getGroup(int groupPosition) {
        return mGroupDataList.get(groupPosition);
    }

    /**
     * 获取个item的数据
     */
    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Same two-step lookup as getChildrenCount: position to title, title to list, then index
        // into that list.
        return mChildDataList.get(mGroupDataList.get(groupPosition)).get(childPosition);
    }

    /**
     * 每个group添加id（为每个group添加一个id）
     * groupPosition就充当此方法的返回值
     */
    @Override
    public long getGroupId(int groupPosition) {
        // Ids are plain positions, so group 2 always has id 2 whatever title sits there.
        return groupPosition;
    }

    /**
     * 为每个item添加id（为每个item添加一个id）
     */
    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }


    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {
        String title = mGroupDataList.get(groupPosition);
        // Only a missing convertView is inflated; a recycled group row is reused and just gets its
        // title text replaced.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(
                    R.layout.list_bluetoothdevice_group, null);
        }
        TextView textview=(TextView)convertView.findViewById(R.id.group_title_txt);
        textview.setText(title);
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {
        // The holder caches the four child views in the row's tag, so recycled rows skip the
        // findViewById calls.
        ViewHolder holder=null;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(mContext).inflate(
                    R.layout.list_bluetoothdevice_child, null);
            holder.device_img = (ImageView) convertView.findViewById(R.id.device_img);
            holder.devicename_txt = (TextView) convertView.findViewById(R.id.devicename_txt);
            holder.devicestate_txt=(TextView)convertView.findViewById(R.id.devicestate_txt);
            holder.deviceaddress_txt = (TextView) convertView.findViewById(R.id.deviceaddress_txt);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Goes through getChild, so it uses the same title-keyed lookup as getChildrenCount.
        BluetoothData deviceinfo=(BluetoothData)getChild(groupPosition,childPosition);
        holder.devicename_txt.setText(deviceinfo.getBluetoothdevice().getName());
        // Disconnected shows the name in black with an empty state label, paired shows black with
        // the paired label, and connected uses the highlight colour with the connected label.
        if(deviceinfo.getState()==Constants.BLUETOOTH_DISCONNECTED) {

            holder.devicename_txt.setTextColor(mContext.getResources().getColor(R.color.black));
            holder.devicestate_txt.setText("");
        }
        else if(deviceinfo.getState()==Constants.BLUETOOTH_PAIRED) {

            holder.devicename_txt.setTextColor(mContext.getResources().getColor(R.color.black));
            holder.devicestate_txt.setText(mContext.getResources().getString(R.string.paireddevices));
        }
        else if(deviceinfo.getState()==Constants.BLUETOOTH_CONNECTED){

            holder.devicename_txt.setTextColor(mContext.getResources().getColor(R.color.rdo_back_pressed));
            holder.devicestate_txt.setText(mContext.getResources().getString(R.string.connected_bluetooth));
        }
        holder.deviceaddress_txt.setText(deviceinfo.getBluetoothdevice().getAddress());
        return convertView;
    }

    private class ViewHolder{
        public ImageView device_img;
        public TextView devicename_txt;
        public TextView devicestate_txt;
        public TextView deviceaddress_txt;
    }
    /**
     * 当选择子节点的时候，调用该方法
     */
    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Returning true lets ExpandableListView deliver child clicks to its click listeners.
        return true;
    }

}
