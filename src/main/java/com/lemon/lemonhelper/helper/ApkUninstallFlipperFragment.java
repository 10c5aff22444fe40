/*
 * Lists the installed, non-system apps whose package names appear among the game entries cached in
 * ACache, and lets the user uninstall each one from its list row. Every onResume rebuilds the
 * list. It reads the cached count and the per-index game objects, matches the installed package
 * names against them, builds UninstallBO items and binds them through UninstallAdapter. When
 * nothing matches, the list is hidden and a placeholder image is shown instead. Any action mode
 * held by the fragment is finished when the fragment stops being visible to the user.
 */
package com.lemon.lemonhelper.helper;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.lemon.lemonhelper.R;
import com.lemon.lemonhelper.helper.api.pojo.GameBO;
import com.lemon.lemonhelper.helper.api.pojo.UninstallBO;
import com.lemon.lemonhelper.helper.api.service.ServicesUtil;
import com.lemon.lemonhelper.helper.util.ACache;
import com.lemon.lemonhelper.providers.DownloadManager;

import java.util.ArrayList;
import java.util.List;

public class ApkUninstallFlipperFragment extends Fragment {
    /**
     * Argument key under which newInstance stores the tab position.
     */
    public static final String TAG_TAB_POSITION_INT = "tab_position";

    /**
     * Cleared and refilled on each onResume; the adapter holds this same list object rather than a
     * copy.
     */
    private ArrayList<UninstallBO> appList = new ArrayList<UninstallBO>();
    private ListView mListView;
    private Toolbar mToolbar;
    private UninstallAdapter mAdapter;
    private DownloadManager.Query baseQuery;
    private Cursor mDateSortedCursor;
    private int mColumnStatusId;
    private int mColumnPackageId;
    private DownloadManager mDownloadManager;
    private ImageView im;
    private ArrayAdapter<String> mSpinnerAdapter;
    private String[] mSpinnerItem = new String[3];
    private ActionMode mActionMode;
    private Spinner spinner;
    private ACache mCache;

    /**
     * Replaced on each onResume with the names returned by ServicesUtil.
     */
    private List<String> listInstalledAPKNames = new ArrayList<String>();

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Ends an open action mode as soon as the fragment is no longer shown to the user, as
        // happens when a pager moves to another tab.
        if (!isVisibleToUser && mActionMode != null) {
            mActionMode.finish();
        }
    }

    /**
     * The tab position goes into the arguments bundle rather than a field, because the framework
     * restores arguments when it recreates the fragment.
     */
    public static Fragment newInstance(int tabPosition) {
        ApkUninstallFlipperFragment fragment = new ApkUninstallFlipperFragment();

        Bundle bundle = new Bundle();
        bundle.putInt(TAG_TAB_POSITION_INT, tabPosition);
        fragment.setArguments(bundle);

        return fragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        Log.i("tab_position", "onCreateView");
        // The container is passed only for layout parameters; attachToRoot is false because the
        // framework adds the returned view itself.
        return inflater.inflate(R.layout.layout_apkuninstall, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.i("tab_position", "onViewCreated");
        // The views are looked up here because onResume, which runs after this, uses mListView and
        // im.
        mToolbar = (Toolbar) view.findViewById(R.id.localgame_toolbar);
        mToolbar.setVisibility(View.GONE);
        mListView = (ListView) view.findViewById(R.id.lv_uninstall);
        mListView.setDividerHeight(10);
        im = (ImageView) view.findViewById(R.id.iv_no_uninstall);
        // onResume reads the game count and the game entries from this cache.
        mCache = ACache.get(getActivity());
    }


    /**
     * Opens a cursor over the downloads that are visible in the downloads UI for this package. The
     * caller must close it.
     */
    private void initial(Context context) {
        mDownloadManager = new DownloadManager(context.getContentResolver(), context.getPackageName());
        baseQuery = new DownloadManager.Query().setOnlyIncludeVisibleInDownloadsUi(true);
        mDateSortedCursor = mDownloadManager.query(baseQuery);
    }

    @Override
    public void onResume() {
        super.onResume();

        listInstalledAPKNames = ServicesUtil.getInstalledPackagesNames(getActivity());
        appList.clear();
        getActivity().getPackageManager().getInstalledPackages(0);

        initial(getActivity());
        // getColumnIndexOrThrow throws IllegalArgumentException if a column is missing. The cursor
        // is closed right after, so only the two indexes are kept.
        mColumnPackageId = mDateSortedCursor.getColumnIndexOrThrow("packagename");
        mColumnStatusId = mDateSortedCursor.getColumnIndexOrThrow("status");
        mDateSortedCursor.close();

        // A missing or non-numeric "RecoTotal" value makes parseInt throw, and the catch falls
        // back to zero. For example, a null string gives zero, so no game entries are read.
        int GameCount = 0;
        try {
            GameCount = Integer.parseInt(mCache.getAsString("RecoTotal"));
        } catch (Exception e) {
            GameCount = 0;
        }

        GameBO mGameBO;
        ArrayList<String> gamePackagename = new ArrayList<String>();
        for (int i = 0; i < GameCount; i++) {
            // Entries are keyed by index. A count of 3 reads "gamebo0", "gamebo1" and "gamebo2".
            mGameBO = (GameBO) mCache.getAsObject("gamebo" + i);
            // An entry may have expired while the count remains.
            if (mGameBO != null) {
                gamePackagename.add(mGameBO.getPackageName());
            }
        }

        // Only list installed, non-system apps that are among the cached games
        for (int i = 0; i < listInstalledAPKNames.size(); i++) {
            PackageInfo packageInfo;
            try {
                // A package can be removed between listing and lookup. That case throws
                // NameNotFoundException, which is caught below, and the name is skipped.
                packageInfo = getActivity().getPackageManager()
                        .getPackageInfo(listInstalledAPKNames.get(i),
                                0);
                if (packageInfo != null) {
                    if (gamePackagename.contains(packageInfo.packageName)) {
                        UninstallBO tmpInfo = new UninstallBO();
                        tmpInfo.setName(packageInfo.applicationInfo.loadLabel(getActivity().getPackageManager()).toString());
                        tmpInfo.setPackageName(packageInfo.packageName);
                        tmpInfo.setVersionName(packageInfo.versionName);
                        tmpInfo.setVersionCode(packageInfo.versionCode);
                        tmpInfo.setAppicon(packageInfo.applicationInfo.loadIcon(getActivity().getPackageManager()));
                        // A zero FLAG_SYSTEM bit marks an app that is not part of the system
                        // image, so only those apps are offered for uninstall.
                        if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                            // Duplicates are judged by UninstallBO's equals method.
                            if (!appList.contains(tmpInfo)) {
                                appList.add(tmpInfo);
                            }
                        }

                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        // Runs only after appList is complete, so the adapter and the empty check both see the
        // final list.
        initData();
    }

    private void initData() {
        // A new adapter is built on each call, which also resets every checked flag to false.
        mAdapter = new UninstallAdapter(getActivity(), appList);
        mListView.setAdapter(mAdapter);

        // With no matching apps, the list is hidden and the placeholder image takes its place.
        if (mAdapter.getCount() == 0) {
            Log.i("tab_position", "Count = 0 ");
            mListView.setVisibility(View.GONE);
            im.setVisibility(View.VISIBLE);
        } else {
            mListView.setVisibility(View.VISIBLE);
            im.setVisibility(View.GONE);
        }
    }

    /**
     * Binds appList to rows. The checked flags live in a fixed array indexed by position, kept
     * apart from the list's size.
     */
    class UninstallAdapter extends BaseAdapter {
        private Context mContext;
        private ArrayList<UninstallBO> mItem;
        private boolean mbChecked[];
        private boolean mActionModeStarted;

        public UninstallAdapter(Context context, ArrayList<UninstallBO> item) {
            mContext = context;
            mItem = item;
            // The array always has 100 slots, so setItemChecked accepts only positions 0 to 99.
            mbChecked = new boolean[100];
            for (int i = 0; i < mbChecked.length; i++) {
                mbChecked[i] = false;
            }
        }

        public boolean[] getItemChecked() {
            return mbChecked;
        }

        public void setItemChecked(int position, boolean checked) {
            mbChecked[position] = checked;
        }

        public void unCheckAll() {
            for (int i = 0; i < mbChecked.length; i++) {
                mbChecked[i] = false;
            }
        }

        public void checkAll() {
            for (int i = 0; i < mbChecked.length; i++) {
                mbChecked[i] = true;
            }
        }

        /**
         * Scans all 100 slots, not just getCount() of them, so the result is true only when every
         * slot is set, for example right after checkAll.
         */
        public boolean isAllChecked() {
            boolean allChecked = true;
            for (int i = 0; i < mbChecked.length; i++) {
                if (mbChecked[i] == false) {
                    allChecked = false;
                    break;
                }
            }
            return allChecked;
        }

        /**
         * Counts set flags across all 100 slots, whatever the number of items.
         */
        public int getCheckItemCount() {
            int count = 0;
            for (int i = 0; i < mbChecked.length; i++) {
                if (mbChecked[i])
                    count++;
            }
            return count;
        }

        @Override
        public int getCount() {
            return mItem.size();
        }

        @Override
        public Object getItem(int position) {
            return mItem.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position serves as the id, so ids are not stable when the list changes.
            return position;
        }

        public boolean ismActionModeStarted() {
            return mActionModeStarted;
        }

        public void setmActionModeStarted(boolean mActionModeStarted) {
            this.mActionModeStarted = mActionModeStarted;
        }


        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;
            // A recycled row keeps its child views in the ViewHolder tag, so findViewById runs
            // only when a row is first inflated.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(mContext).inflate(R.layout.list_uninstall, null);
                holder.iv_icon = (ImageView) convertView.findViewById(R.id.iv_icon);
                holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
                holder.tv_version = (TextView) convertView.findViewById(R.id.tv_version);
                holder.btn_uninstall = (Button) convertView.findViewById(R.id.btn_uninstall);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final UninstallBO bo = mItem.get(position);
            // The app's icon is only shown when images may be shown on mobile data or Wi-Fi is
            // connected; otherwise the row shows the placeholder.
            if (ServicesUtil.isDownloadImagesOnMobile(mContext) || ServicesUtil.isWifiConnected(mContext)) {
                holder.iv_icon.setImageDrawable(bo.getAppicon());
            } else {
                holder.iv_icon.setImageResource(R.drawable.ic_loading);
            }

            // Names over 20 characters are cut to their first 19 plus an ellipsis. A 25-character
            // name shows 19 characters followed by "…", while a name of exactly 20 characters is
            // shown whole.
            if (bo.getName().length() > 20) {
                holder.tv_name.setText(bo.getName().substring(0, 19) + "…");
            } else {
                holder.tv_name.setText(bo.getName());
            }

            holder.tv_version.setText(bo.getVersionName());
            // The listener is set again on every bind because a recycled row may now stand for a
            // different position; the final position is captured for the click.
            holder.btn_uninstall.setOnClickListener(new Button.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // ACTION_DELETE with a "package:" URI asks the system to uninstall that
                    // package after the user confirms. When the user returns to this screen,
                    // onResume rebuilds the list.
                    Uri uri = Uri.parse("package:" + mItem.get(position).getPackageName());
                    Intent intent = new Intent(Intent.ACTION_DELETE, uri);
                    mContext.startActivity(intent);
                }
            });
            return convertView;
        }

    }

    /**
     * Caches a row's child views in its tag. getView fills only the icon, name, version and button
     * fields.
     */
    static class ViewHolder {
        public ImageView iv_icon;
        public TextView tv_name;
        public TextView tv_version;
        public Button btn_uninstall;
        public TextView tv_totalsize;
        public CheckBox cb_choice;
    }

}
