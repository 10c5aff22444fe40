package com.lemon.lemonhelper.helper.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lemon.lemonhelper.R;
import com.lemon.lemonhelper.helper.api.pojo.SlidingMenuInfo;

import java.util.List;
import java.util.Map;

/**
 * The sliding menu's groups, each with the items (icon and title) the map holds under its title.
 * A group without an entry in the map has no items.
 */
public class SlidingMenuAdapter extends BaseExpandableListAdapter {
    private final Context mContext;
    private final List<String> mGroupList;
    private final Map<String, List<SlidingMenuInfo>> mChildList;

    public SlidingMenuAdapter(Context context, List<String> groupList, Map<String, List<SlidingMenuInfo>> childList) {
        mContext = context;
        mGroupList = groupList;
        mChildList = childList;
    }

    private List<SlidingMenuInfo> children(int groupPosition) {
        return mChildList.get(mGroupList.get(groupPosition));
    }

    @Override
    public int getGroupCount() {
        return mGroupList.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        List<SlidingMenuInfo> children = children(groupPosition);
        return children == null ? 0 : children.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return mGroupList.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return children(groupPosition).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.slidingmenu_adapter_group, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.sliding_group_title)).setText(mGroupList.get(groupPosition));
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.slidingmenu_adapter_child, parent, false);
        }
        SlidingMenuInfo info = children(groupPosition).get(childPosition);
        ((ImageView) convertView.findViewById(R.id.sliding_child_icon)).setImageDrawable(info.getIcon());
        ((TextView) convertView.findViewById(R.id.sliding_child_title)).setText(info.getStrTitle());
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
