/*
 * Builds a list of installed, non-system apps whose package names match games cached as
 * recommendations, and lets the user launch each one. Every resume rebuilds the list: the cached
 * total and game entries give a set of package names, and the installed names gathered at creation
 * are filtered against that set. The filtered list is handed to UninstallAdapter, and each row's
 * button starts its app. A multi-select action mode, started by a row checkbox change, offers a
 * spinner to check or clear all rows and an icon that sends an uninstall prompt for each checked
 * row. These paths share the adapter's check array, mSpinnerItem and mActionMode.
 */
package com.lemon.lemonhelper.helper;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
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
import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class ApkStartFlipperActivity extends AppCompatActivity{
	/**
	 * Used only as the log tag in this class.
	 */
	public static final String TAG_TAB_POSITION_INT ="tab_position";
	/**
	 * The adapter is given this same list, so row positions, adapter check flags and indices here
	 * all line up.
	 */
	private ArrayList<UninstallBO> appList=new ArrayList<UninstallBO>();
	private UninstallAdapter mAdapter;
	private ListView mListView;
	private Spinner spinner;
	private ArrayAdapter<String> mSpinnerAdapter;
	/**
	 * Spinner labels by position: 0 shows the checked count, 1 checks all, 2 clears;
	 * onItemSelected depends on this order.
	 */
	private String[] mSpinnerItem=new String[3];
	// 多选的ActionMode
	private ActionMode mActionMode;
	    /**
	     * Opened by initial and closed in onResume right after its column indexes are read.
	     */
	    private Cursor mDateSortedCursor;
	 
     private int mColumnStatusId;
     private int mColumnPackageId;
     private DownloadManager mDownloadManager;
     private DownloadManager.Query baseQuery;
	    private ImageView im;
	  private  ACache mCache;
	  /**
	   * Read once in onCreate, so later resumes filter against the same snapshot of installed
	   * packages.
	   */
	  private List<String> listInstalledAPKNames =new ArrayList<String>();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_apkuninstall);
		Toolbar  mToolbar = (Toolbar)findViewById(R.id.localgame_toolbar);
        mToolbar.setNavigationIcon(R.drawable.arrow);
        mToolbar.setTitleTextColor(getResources().getColor(R.color.white));
        mToolbar.setTitle(R.string.action_localgame);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
			}
      
        });
		// 设置SystemBar的颜色
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			SystemBarTintManager tintManager = new SystemBarTintManager(this);
			tintManager.setStatusBarTintEnabled(true);
			tintManager.setStatusBarTintResource(R.color.primary);
		}
		 mListView = (ListView) findViewById(R.id.lv_uninstall);
		 // The divider height is in pixels.
		 mListView.setDividerHeight(10);
	     im = (ImageView)findViewById(R.id.iv_no_uninstall);
	     mCache = ACache.get(this);
	     
	 	listInstalledAPKNames = ServicesUtil.getInstalledPackagesNames(this);
	}

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        Log.i(TAG_TAB_POSITION_INT,"setUserVisibleHint");
        // Clearing first makes each resume rebuild the rows from scratch instead of appending to
        // the previous pass.
        appList.clear();
       getPackageManager().getInstalledPackages(0);
       // initial must run before the next lines because it opens mDateSortedCursor;
       // getColumnIndexOrThrow throws if either column is absent.
       initial(this);
    		   
           mColumnStatusId = mDateSortedCursor.getColumnIndexOrThrow("status");
           mColumnPackageId = mDateSortedCursor.getColumnIndexOrThrow("packagename");
           mDateSortedCursor.close();

       int GameTotal=0;
       // A missing or non-numeric total makes parseInt throw, the empty catch leaves GameTotal at
       // 0, and the list ends up empty with the placeholder shown.
       try{
    	   GameTotal= Integer.parseInt(mCache.getAsString("RecoTotal"));
      	}catch(Exception e)
      	{
      	}
       ArrayList<String> gamePackagename=new ArrayList<String>();
   		// Cached games are read as "gamebo0" through "gamebo" + (GameTotal - 1). For example, a
   		// total of 3 reads gamebo0, gamebo1 and gamebo2. An entry that has expired is skipped.
   		for(int i=0;i<GameTotal;i++){
   			GameBO mGameBO = (GameBO)mCache.getAsObject("gamebo"+i);
   			if(mGameBO!=null){
   				gamePackagename.add(mGameBO.getPackageName());
   			}
   		}
       
       // Each installed name is kept only if it is among the cached game packages; a package gone
       // since onCreate raises NameNotFoundException, which is logged and skipped.
       for (int i = 0; i < listInstalledAPKNames.size(); i++) {
           PackageInfo packageInfo = null;
           try {
               packageInfo = getPackageManager().getPackageInfo(listInstalledAPKNames.get(i), 0);
               if (packageInfo != null) {
                   if(gamePackagename.contains(packageInfo.packageName)){
                       String appName = packageInfo.applicationInfo.loadLabel(getPackageManager()).toString();
                       String packageName = packageInfo.packageName;
                       String versionName = packageInfo.versionName;
                       int versionCode = packageInfo.versionCode;
                       Drawable appIcon = packageInfo.applicationInfo.loadIcon(getPackageManager());
                       UninstallBO tmpInfo = new UninstallBO();
                       tmpInfo.setName(appName);
                       tmpInfo.setPackageName(packageName);
                       tmpInfo.setVersionName(versionName);
                       tmpInfo.setVersionCode(versionCode);
                       tmpInfo.setAppicon(appIcon);
                        // Only display the non-system app info
                       if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                          if(!appList.contains(tmpInfo)){ 	  
                           appList.add(tmpInfo);
                          }
                       }
                   }
               }
           } catch (PackageManager.NameNotFoundException e) {
               e.printStackTrace();
           }
       }
       
       
		// A new adapter is built on every resume, so all check flags start cleared again.
		initData();
    }
    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
    
    /**
     * Queries this app's downloads that are visible in the downloads UI and stores the cursor; the
     * caller is responsible for closing it.
     */
    private void initial(Context mContext) {
    	 mDownloadManager = new DownloadManager(mContext.getContentResolver(),
                 mContext.getPackageName());
    	 baseQuery = new DownloadManager.Query().setOnlyIncludeVisibleInDownloadsUi(true);
         mDateSortedCursor = mDownloadManager.query(baseQuery);
		
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			// The slide transition is applied after finish so the activity leaves with the
			// left-slide animation.
			overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}


	
	
	
	/**
	 * Binds appList to a fresh adapter, then shows either the list or the placeholder image; an
	 * empty list hides the list.
	 */
	private void initData() {
		mAdapter = new UninstallAdapter(ApkStartFlipperActivity.this, appList);
		
		mListView.setAdapter(mAdapter);
		if(mAdapter.getCount()==0){
			Log.i(TAG_TAB_POSITION_INT,"Count = 0 ");
			mListView.setVisibility(View.GONE);
		    im.setVisibility(View.VISIBLE);
		} else {
			mListView.setVisibility(View.VISIBLE);
			im.setVisibility(View.GONE);
		}
				    
	}

	/**
	 * Works only after initSpinnerData has created mSpinnerAdapter, which happens when the action
	 * mode is first created.
	 */
	private void refreshSpinner() {
		mSpinnerAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Checks positions 0 to getCount minus 1, so with 3 rows only flags 0, 1 and 2 are set, then
	 * redraws rows and spinner.
	 */
	public void allSelection() {
		System.out.println("K");
		for (int i = 0; i < mAdapter.getCount(); i++) {
			System.out.println("A");
			mAdapter.setItemChecked(i, true);
		}
		
		mAdapter.notifyDataSetChanged();
		refreshSpinner();
	}
	/**
	 * Unchecks only the flags set among the current rows, then redraws rows and spinner.
	 */
	public void clearSelection() {
		for (int i = 0; i < mAdapter.getCount(); i++) {
			if (mAdapter.getItemChecked()[i] == true) {
				mAdapter.setItemChecked(i, false);
			}
		}
		mAdapter.notifyDataSetChanged();
		refreshSpinner();
	}

	// 上拉框数据

	private void initSpinnerData() {
		// The adapter is backed by mSpinnerItem itself, so writing a new label into
		// mSpinnerItem[0] appears after notifyDataSetChanged.
		mSpinnerAdapter = new ArrayAdapter<String>(this,
				R.layout.actionbar_spinner, mSpinnerItem);
		mSpinnerAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		spinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {

				// Position 0 is the count label and does nothing, which also covers the selection
				// a spinner reports when it is first shown.
				if (position == 1) {// all
					allSelection();   

				} else if (position == 2) {// clean
					clearSelection();
				}
   
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
		spinner.setAdapter(mSpinnerAdapter);
	}
	

	// 多选过程
	private ActionMode.Callback ModeCallback = new ActionMode.Callback() {
		private ImageView iv_menu;
		private View mMultiSelectActionBarView;
		private TextView tv_selectedcount;
		private boolean allCheckMode;

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
       	System.out.println("onCreateActionMode");
			allCheckMode = false;
			getMenuInflater().inflate(R.menu.multi_select_menu, menu);
     
			// The custom bar view is inflated once and reused by later modes, so the spinner
			// lookup and icon listener are bound only the first time.
			if (mMultiSelectActionBarView == null) {
				mMultiSelectActionBarView = LayoutInflater.from(
						getApplicationContext()).inflate(
						R.layout.list_multi_select_actionbar, null);

				spinner = (Spinner) mMultiSelectActionBarView
						.findViewById(R.id.action_bar_spinner);
				iv_menu = (ImageView) mMultiSelectActionBarView
						.findViewById(R.id.iv_menu);

				iv_menu.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Finishing first clears mActionMode through onDestroyActionMode; the loop
						// then unchecks each checked row and starts one uninstall prompt per
						// package, matched to appList by index.
						mActionMode.finish();
						
						for(int i=0;i<mAdapter.getCount();i++){
								if(mAdapter.getItemChecked()[i]==true){
										mAdapter.setItemChecked(i, false);
										Uri packageURI = Uri.parse("package:"+appList.get(i).getPackageName());
										Intent uninstallIntent = new Intent(Intent.ACTION_DELETE,packageURI);
										startActivity(uninstallIntent);
								}    

						}

					}
				});
			}
			mode.setCustomView(mMultiSelectActionBarView);

			// The first label is the selected-count text plus the number, for example the label
			// followed by 2 when two flags are set.
			mSpinnerItem[0] = getResources().getString(R.string.lbl_haveselect)
					+ mAdapter.getCheckItemCount();    
			mSpinnerItem[1] = getResources().getString(R.string.lbl_allselect);
			mSpinnerItem[2] = getResources().getString(R.string.lbl_noselect);

			// Must follow setCustomView and the label writes, since the spinner comes from the
			// custom view and the adapter reads mSpinnerItem.
			initSpinnerData();

			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			return true;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// With the reference cleared, the next checkbox change starts a new mode instead of
			// only refreshing the count label.
			mActionMode = null;
		

		}

	};

	/**
	 * Holds a row's child views so recycled rows skip repeated findViewById lookups.
	 */
	static class ViewHolder {
		public CheckBox cb_choice;
		public ImageView iv_icon;
		public Button btn_uninstall;
		public TextView tv_version;
		public TextView tv_name;
		public TextView tv_totalsize;

	}
	class UninstallAdapter extends BaseAdapter {
		private Context mContext;
		private ArrayList<UninstallBO> mItem;
		private boolean mActionModeStarted;
		private boolean[] mbChecked;
		public UninstallAdapter(Context context, ArrayList<UninstallBO> item) {
			this.mContext = context;
			this.mItem = item;
			item.size();
			// Flags are a fixed array of 100 indexed by row position; setItemChecked and getView
			// index it directly, so a position of 100 or more throws
			// ArrayIndexOutOfBoundsException.
			mbChecked = new boolean[100];
			for (int i = 0; i < 100; i++) {
				mbChecked[i] = false;
			}
		}

		public boolean[] getItemChecked() {
			return mbChecked;
		}

		public void setItemChecked(int position, boolean check) {
			mbChecked[position] = check;
		}
		
		public void unCheckAll() {
			for (int i = 0; i < mbChecked.length; i++)
				mbChecked[i] = false;
		}

		public void checkAll() {
			for (int i = 0; i < mbChecked.length; i++)
				mbChecked[i] = true;
		}

		/**
		 * Scans all 100 slots, not only existing rows, so with 3 rows it returns true only after
		 * checkAll has set every slot.
		 */
		public boolean isAllChecked() {
			boolean checked = true;
			for (int i = 0; i < mbChecked.length; i++) {
				if (!mbChecked[i]) {
					checked = false;
					break;
				}
			}
			return checked;
		}
		
		/**
		 * Counts over the whole array: after allSelection on 3 rows it returns 3, after checkAll
		 * it returns 100.
		 */
		public int getCheckItemCount() {
			int count = 0;
			for (int i = 0; i < mbChecked.length; i++) {
				if (mbChecked[i])
					count ++;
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
			// A null convertView means a new row is inflated and its holder attached as the tag;
			// otherwise the recycled row's holder is reused.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(mContext).inflate(R.layout.list_uninstall, null);
				holder.cb_choice = (CheckBox) convertView.findViewById(R.id.cb_choice);
				holder.iv_icon = (ImageView) convertView.findViewById(R.id.iv_icon);
				holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
				
				holder.tv_version = (TextView) convertView.findViewById(R.id.tv_version);
				holder.btn_uninstall = (Button) convertView.findViewById(R.id.btn_uninstall);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			UninstallBO bo = mItem.get(position);
	   	 // The icon is set only when mobile image download is allowed or Wi-Fi is connected.
	   	 // Otherwise the row shows the placeholder.
	   	 if (ServicesUtil.isDownloadImagesOnMobile(mContext)
					|| ServicesUtil.isWifiConnected(mContext)) {
		    	        holder.iv_icon.setImageDrawable(bo.getAppicon());
			} else {
				holder.iv_icon.setImageResource(R.drawable.ic_loading);
			}
			holder.tv_name.setText(bo.getName());
		// Names over 20 characters show their first 19 plus an ellipsis, so a 25-character name
		// becomes 19 characters and the ellipsis, while a 20-character name shows in full.
		if(bo.getName().length()>20){
			holder.tv_name.setText(bo.getName().substring(0,19)+"\u2026");
		}else{
			holder.tv_name.setText(bo.getName());
		}
			holder.tv_version.setText(bo.getVersionName());
			holder.cb_choice.setChecked(mbChecked[position]);
			// The checkbox is hidden in every row, so its flag is still bound but it cannot be
			// tapped from the row.
			holder.cb_choice.setVisibility(View.GONE);
			holder.cb_choice.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					// The first change starts the action mode; while it stays open, later changes
					// refresh the count label instead.
					mbChecked[position] = isChecked;
					if (mActionMode != null) {
						mSpinnerItem[0] = getResources().getString(R.string.lbl_haveselect)
								+ getCheckItemCount();
						refreshSpinner();
					} else { 
						mActionMode = startActionMode(ModeCallback);
					}	
				    
				   
				}
			});

			holder.btn_uninstall.setText(mContext.getResources().getString(R.string.lbl_start));
			holder.btn_uninstall.setTextColor(mContext.getResources().getColor(R.color.black_overlay));
			holder.btn_uninstall.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
                  // Any open selection mode is closed before the launch so it does not remain over
                  // the list.
                  if(mActionMode!=null){
					mActionMode.finish();
                  }    
                // The launch intent comes from the package manager by package name, and is started
                // from the adapter's context.
                Intent intent = mContext.getPackageManager().getLaunchIntentForPackage(mItem.get(position).getPackageName());  
                mContext.startActivity(intent);
				}
			});
			return convertView;
		}
	}
}
