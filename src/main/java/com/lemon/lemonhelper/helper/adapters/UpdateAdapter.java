/*
 * Fills a ListView with games that have a newer version. Each row shows an icon, a shortened name,
 * update notes and an update button. The button's look comes from two ServicesUtil lists: packages
 * whose downloads finished, stored by setList, and packages now downloading. Pressing the button
 * requests the game's details by id, parses them into a GameBO and passes it to
 * ReadApkInfo.getDownloadUrl, dimming the button's background. setList and setChecked must run
 * before getView or getCheckItemCount, because lists and mChecked start as null.
 */
package com.lemon.lemonhelper.helper.adapters;

import android.content.Context;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.lemon.lemonhelper.R;
import com.lemon.lemonhelper.helper.ApplicationMain;
import com.lemon.lemonhelper.helper.api.HeldJsonHttpResponseHandler;
import com.lemon.lemonhelper.helper.api.pojo.GameBO;
import com.lemon.lemonhelper.helper.api.pojo.GameUpdateBO;
import com.lemon.lemonhelper.helper.api.service.ServicesUtil;
import com.lemon.lemonhelper.helper.debug.LogUtil;
import com.lemon.lemonhelper.providers.downloads.DownloadItem;
import com.lemon.lemonhelper.providers.downloads.ReadApkInfo;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateAdapter extends BaseAdapter {
    public static final String TAG = "UpdateAdapter";
    private Context mContext;
    private int mResource;
    private ArrayList<GameUpdateBO> mItems;
    private List<String> lists;
    /**
     * Holds one flag per item, in the same order as mItems; setChecked sizes it, so it must be
     * rebuilt whenever mItems changes size.
     */
    private boolean[] mChecked;

    private ArrayList<GameBO> mBO;

    private ActionMode mActionMode;
    private boolean mActionModeStarted;
    private DownloadItem.DownloadSelectListener downloadSelect;

    public UpdateAdapter(Context context, int resource,
                         ArrayList<GameUpdateBO> items, DownloadItem.DownloadSelectListener downloadSelect) {
        super();
        this.mContext = context;
        mResource = resource;
        mItems = items;
        this.downloadSelect = downloadSelect;
    }

    /**
     * Counts the true entries; e.g. flags {true, false, true} give 2.
     */
    public int getCheckItemCount() {
        int count = 0;
        for (int i = 0; i < mChecked.length; i++)
            if (mChecked[i])
                count++;
        return count;
    }

    public void setList() {
        lists = ServicesUtil.getmDownCompleList();
    }

    public boolean[] getItemChecked() {
        return mChecked;
    }

    /**
     * The array bounds are the only check: a position at or past the size set by the last
     * setChecked throws ArrayIndexOutOfBoundsException.
     */
    public void setItemChecked(int position, boolean stat) {
        mChecked[position] = stat;
    }

    public void setChecked() {
        int i;
        int len = mItems.size();
        // A new array replaces the old one, so every earlier selection is cleared; the loop only
        // restates Java's default of false.
        mChecked = new boolean[len];
        for (i = 0; i < len; i++)
            mChecked[i] = false;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Always inflate a fresh row so no button state is carried over from a recycled view
        if (true) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(mContext).inflate(mResource, null);
            holder.mChoiceCb = (CheckBox) convertView.findViewById(R.id.update_cb);
            holder.mIconIv = (ImageView) convertView.findViewById(R.id.icon_iv);
            holder.mNameTv = (TextView) convertView.findViewById(R.id.name_tv);
            holder.mVersionTv = (TextView) convertView.findViewById(R.id.version_tv);
            holder.mUpdateBtn = (Button) convertView.findViewById(R.id.update_bt);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();

        }

        GameUpdateBO bo = mItems.get(position);

        LogUtil.i(TAG, "" + mItems.size());


        // The icon is set only on Wi-Fi or when isDownloadImagesOnMobile returns true; otherwise
        // the new row keeps whatever the layout's ImageView shows.
        if (ServicesUtil.isDownloadImagesOnMobile(mContext) || ServicesUtil.isWifiConnected(mContext)) {
            holder.mIconIv.setImageDrawable(bo.getIcon());
        }

        // Names over 20 characters keep their first 19 plus an ellipsis; e.g. a 25-character name
        // shows as 19 characters and the ellipsis, 20 in all.
        if (bo.getGameName().length() > 20) {
            holder.mNameTv.setText(bo.getGameName().substring(0, 19) + "…");
        } else {
            holder.mNameTv.setText(bo.getGameName());
        }


        holder.mVersionTv.setText("更新内容如下：" + "\n" + bo.getUpdateWords() + "\n");


        // The row's GameUpdateBO is stored on the button's tag, so the click listener reads the
        // item from the view it receives instead of from position.
        holder.mUpdateBtn.setTag(bo);

        // Counts the finished-download entries that match this package name, with both sides
        // trimmed. The button keeps the look set by the layout only when the count is exactly one
        // and the package is not downloading.
        int size = lists.size();
        int completeCount = 0;
        String name = bo.getPackageName().trim();
        try {
            for (int i = 0; i < size; i++) {
                if (lists.get(i).trim().equals(name)) {
                    completeCount = completeCount + 1;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        boolean download = ServicesUtil.getmDowningList().contains(name);

        LogUtil.i(TAG, "download =" + download);

        LogUtil.i(TAG, "download j=" + completeCount);


        // An active download, or zero or several completed entries, gives the needs-update label
        // on the lemon background at full opacity; e.g. a package listed twice as complete (count
        // 2) still gets this label.
        if (download || completeCount != 1) {
            holder.mUpdateBtn.setText(mContext.getResources().getString(R.string.lbl_needs_update));
            holder.mUpdateBtn.setTextColor(mContext.getResources().getColor(R.color.black_overlay));
            holder.mUpdateBtn.setBackgroundColor(mContext.getResources().getColor(R.color.lemon_color));
            holder.mUpdateBtn.getBackground().setAlpha(255);
        }

        holder.mUpdateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                GameUpdateBO bo = (GameUpdateBO) v.getTag();

                ApplicationMain.getAsyncHttpClient().get(ServicesUtil.getUrlbygameId(bo.getGameId()), new HeldJsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        GameBO gameBO = new GameBO();
                        // The details must parse first: a JSONException or ParseException skips
                        // both the button change and the download call, and is only printed.
                        try {
                            gameBO.JsonToBO(response.getJSONObject("result"), response);
                            ((Button) v).setText("更新中...");
                            ((Button) v).setTextColor(mContext.getResources().getColor(R.color.black_overlay));
                            ((Button) v).setBackgroundColor(mContext.getResources().getColor(R.color.lemon_color));
                            ((Button) v).getBackground().setAlpha(100);
                            ReadApkInfo.getDownloadUrl(gameBO, mContext, null);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(Throwable e, JSONObject errorResponse) {
                        super.onFailure(e, errorResponse);
                        System.out.println(TAG + "更新失败");
                    }
                });
            }
        });
        return convertView;
    }

    /**
     * Static, so it holds no reference to the adapter; it only caches the child views that getView
     * looks up.
     */
    static class ViewHolder {
        public CheckBox mChoiceCb;
        public ImageView mIconIv;
        public TextView mNameTv;
        public TextView mVersionTv;
        public Button mUpdateBtn;
    }

}
