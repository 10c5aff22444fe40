/*
 * Main screen of the app: a three-tab pager of game pages with a left sliding menu, a red-dot
 * indicator and a self-update flow. onCreate builds the sliding menu, stores the signature and
 * version in preferences, wires the pager and tabs, and schedules an update check on first launch
 * or when DateUtils reports that the interval has passed. CheckUpdate fetches JSON on a worker
 * thread, fills the shared mUpdataInfo and posts a result code to mUpdateHandler, which shows a
 * toast or the update dialog. Accepting the dialog downloads the APK, verifies its package name
 * and signature set against the installed app, then opens the installer. onResume re-registers
 * broadcast receivers and restarts the red-dot check, which reads ServicesUtil download lists and
 * the static hasUpdate flag.
 */
package com.lemon.lemonhelper.helper;

import android.app.DownloadManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.AlertDialogWrapper;
import com.astuetz.PagerSlidingTabStrip;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.lemon.lemonhelper.R;
import com.lemon.lemonhelper.helper.adapters.SlidingMenuAdapter;
import com.lemon.lemonhelper.helper.api.pojo.SlidingMenuInfo;
import com.lemon.lemonhelper.helper.api.service.ServicesUtil;
import com.lemon.lemonhelper.helper.api.service.UpdateService;
import com.lemon.lemonhelper.helper.data.UpdataInfo;
import com.lemon.lemonhelper.helper.util.ApkReportTool;
import com.lemon.lemonhelper.helper.util.DateUtils;
import com.lemon.lemonhelper.helper.util.LemonHelperFile;
import com.lemon.lemonhelper.providers.downloads.DownloadService;
import com.lemon.lemonhelper.providers.downloads.ReadApkInfo;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.umeng.analytics.MobclickAgent;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.json.JSONObject;

/**
 * Lifecycle callbacks, listeners and worker threads all share this activity's fields, so several
 * of them must be set up in a fixed order.
 */
public class MainActivity extends AppCompatActivity {
    private static final String TAG = "MainActivity";

    /**
     * onResume registers UpdateUIBroadcastReceiver for this action, and it copies the broadcast's
     * "show" extra into hasUpdate.
     */
    public static final String ACTION_UPDATEUI = "action.UPDATEUI";
    public static String hintString = "";
    /**
     * Written on the main thread by UpdateUIBroadcastReceiver and read by the red-dot check in
     * setRedDot. It is static, so the value outlives a single activity instance.
     */
    public static boolean hasUpdate = false;  // 检测更新用到

    /**
     * Tip messages for the download progress dialog; downloadUpdataPackage shows one at a random
     * index each time.
     */
    private static String[] updateText = new String[]{"\u5173\u4e8e\u6211\u4eec\u9875\u9762\u6709\u60ca\u559c\u5662<(\uffe3\ufe36\uffe3)>",
            "\u63d0\u4ea4Bug\u90ae\u4ef6\u6709\u60ca\u559c\u5662(\uff5e\uffe3\u25bd\uffe3)\uff5e",
            "\u7ed9\u6211\u4eec\u63d0\u4ea4\u6e38\u620f\u6709\u60ca\u559c\u5662(\uffe3\ufe36\uffe3)\u2197",
            "\u5173\u6ce8\u6211\u4eec\u7684\u5fae\u4fe1\u53f7\u3001QQ\u7fa4\u3001\u8bba\u575b\uff0c\u968f\u65f6\u968f\u5730\u83b7\u5f97\u60ca\u559c\n<(\uffe3\ufe36\uffe3)\u2197[GO!]",
            "\u542c\u8bf4\u73a9\u6e38\u620f\u6b23\u67e0\u6aac\u624b\u67c4\u548c\u6b23\u67e0\u6aac\u6e38\u620f\u52a9\u624b\u66f4\u914d\u5662\u256e(\u256f\u25bd\u2570)\u256d",
            "\u65b0\u7248\u7684\u6b23\u67e0\u6aac\u6e38\u620f\u52a9\u624b\u6b63\u5728\u7814\u53d1\u4e2d\uff0c\u66f4\u591a\u60ca\u559c\u5c06\u4f1a\u7b2c\u4e00\u65f6\u95f4\u63a8\u9001\u7ed9\u5927\u5bb6(\u3065\uffe33\uffe3)\u3065\u256d\u2764\uff5e"};

    // 检查更新
    private static final int NO_UPDATE = 1;
    /**
     * Values of msg.what for mUpdateHandler. NO_UPDATE, UPDATE_CLIENT and ERROR_GET_UPDATEINFO
     * come from the CheckUpdate thread, and ERROR_DOWN comes from the download thread.
     */
    private static final int UPDATE_CLIENT = 2;
    private static final int UPDATE_PROGRESSBAR = 3;
    private static final int ERROR_DOWN = 4;
    private static final int ERROR_GET_UPDATEINFO = 5;
    /**
     * Last update-check outcome; 0 means no check has finished yet. ERROR_DOWN does not change it.
     */
    private int mUpdateResult = 0;
    private Thread mUpdateThread;


    /**
     * Created and registered by downloadItemClickedBroadCastReceiver on every resume. The previous
     * instance is unregistered before replacement, and the last one is unregistered in onDestroy.
     */
    private BroadcastReceiver downloadBroadReceiver;

    private SlidingMenu mSlidingMenu;
    private LinearLayout mUserll;
    private LinearLayout mNonell;
    private ImageView mUserIv;
    private ImageView mRightIv;
    private TextView tv_login;
    private TextView tv_register;

    /**
     * mGroupList holds the group titles from R.array.group_menu, and mChildList maps a group title
     * to its rows; initChannelMenu puts an entry only for the first group.
     */
    private ExpandableListView mSlidingmenuExpandlv;
    private SlidingMenuAdapter mAdapter;
    private ArrayList<String> mGroupList;
    private HashMap<String, List<SlidingMenuInfo>> mChildList;
    private ImageView mSlidinglogo;
    private Menu menu;

    private MyPagerAdapter adapter;
    private ViewPager pager;
    private PagerSlidingTabStrip tabs;
    private ImageView reddot;


    /**
     * Static single Toast: showToast reuses it, so a new message replaces the text on screen
     * instead of queueing behind the previous one.
     */
    private static Toast mToast;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initChannelMenu runs before the tab listener is attached, so mSlidingMenu is already
        // non-null when onPageSelected first uses it.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // 设置滑动菜单控件
        initChannelMenu();
        // 保存应用签名和版本信息
        registerAppInfo();

        mUserIv = (ImageView) findViewById(R.id.iv_icon);
        tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
        pager = (ViewPager) findViewById(R.id.pager);
        adapter = new MyPagerAdapter(getSupportFragmentManager());
        reddot = (ImageView) findViewById(R.id.red_dot);
        mSlidinglogo = (ImageView) findViewById(R.id.id_sliding_logo);

        // 4.4以上状态栏的颜色跟toolbar一样
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            SystemBarTintManager tintManager = new SystemBarTintManager(this);
            tintManager.setStatusBarTintEnabled(true);
            tintManager.setStatusBarTintResource(R.color.primary);
        }

        // 设置Action Bar
        Toolbar mToolbar = (Toolbar) findViewById(R.id.main_toolbar);
        // Taps on this navigation icon arrive in onOptionsItemSelected as android.R.id.home, which
        // opens the sliding menu.
        mToolbar.setNavigationIcon(R.drawable.actionbar_slidingmenu);
        mToolbar.setTitle(R.string.app_name);
        mToolbar.setTitleTextColor(getResources().getColor(R.color.white));
        setSupportActionBar(mToolbar);

        tabs.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // 只有第一页允许全屏滑出菜单
                if (position == 0) {
                    mSlidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
                } else {
                    mSlidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // 初始化图片下载管理器
        initImageLoad();
        pager.setAdapter(adapter);
        // The limit of 5 is larger than the three pages, so once created all three fragments stay
        // alive while the user switches tabs.
        pager.setOffscreenPageLimit(5);
        // Converts 8 dp to pixels for the gap between pages; on a display with density 2.0 that is
        // 16 px.
        final int pageMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
        pager.setPageMargin(pageMargin);
        tabs.setViewPager(pager);

        // 设置默认路径
        ServicesUtil.createDefaultDownloadDir(this);

        // 读取版本号
        try {
            int versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (Exception e) {
            Log.e("UpdaterDemoActivity", "An impossible exception", e);
        }

        TelephonyManager mTm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        ApkReportTool.report(new RequestParams(), "", mTm, this);

        // 第一次自动检测更新
        if (DateUtils.isFirst()) {
            autoUpdate();
            DateUtils.saveDate();
        } else {
            // 以后按日期间隔自动检测更新
            if (DateUtils.DateToDate()) {
                autoUpdate();
                DateUtils.saveDate();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(MainActivity.this);
        // 广播保存更新UI
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_UPDATEUI);
        if (updateBroadReceiver != null) {
            this.unregisterReceiver(updateBroadReceiver);
        }
        updateBroadReceiver = new UpdateUIBroadcastReceiver();
        this.registerReceiver(updateBroadReceiver, filter);

        // 开启Service
        Intent intent = new Intent(this, UpdateService.class);
        // Called on every resume. Android delivers a repeated startService to the running instance
        // instead of creating a second one.
        startService(intent);

        // Refreshes the ServicesUtil lists and starts a new red-dot check each time the screen
        // returns.
        setRedDot();
        getSupportActionBar().setTitle(getResources().getString(R.string.app_name));
        downloadItemClickedBroadCastReceiver();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the MobclickAgent.onResume call so the analytics session is closed while the
        // screen is hidden.
        MobclickAgent.onPause(MainActivity.this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both receivers are unregistered here because onResume leaves the latest pair registered.
        if (downloadBroadReceiver != null) {
            this.unregisterReceiver(downloadBroadReceiver);
        }
        if (updateBroadReceiver != null) {
            this.unregisterReceiver(updateBroadReceiver);
        }
    }

    /**
     * 图片下载管理器初始化
     */
    public void initImageLoad() {
        // Loader threads run two steps below normal priority, and the memory cache keeps one size
        // per image. Disk cache files are named by MD5 of the URI. LIFO order loads the most
        // recently requested images first.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .denyCacheImageMultipleSizesInMemory()
                .discCacheFileNameGenerator(new Md5FileNameGenerator())
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .build();
        // Initialize ImageLoader with configuration.
        ImageLoader.getInstance().init(config);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        // Kept so other code can reach the inflated options menu.
        this.menu = menu;
        return true;
    }

    /**
     * Holds the red-dot runnable; mHandler posts it back to itself after every message.
     */
    private Thread mThread;
    // 根据下载和更新状态显示或隐藏红点
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.arg1) {
                case 0:
                    reddot.setVisibility(View.GONE);
                    break;
                case 1:
                    // The fade is set up only when the dot goes from hidden to shown, so repeated
                    // "show" messages don't restart it. 1000 ms with 7 reverse repeats gives eight
                    // one-second passes, alternating fade in and fade out, about 8 s in all.
                    if (reddot.getVisibility() == View.GONE) {
                        reddot.setVisibility(View.VISIBLE);
                        AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
                        alphaAnimation.setDuration(1000);
                        alphaAnimation.setRepeatCount(7);
                        alphaAnimation.setRepeatMode(Animation.REVERSE);
                        reddot.setAnimation(alphaAnimation);
                    }
                    break;
                default:
                    break;
            }
            // A Thread is also a Runnable, so posting mThread runs its run() on the main thread.
            // That run() sends a new message, which lands here again, so the check keeps repeating
            // for as long as the handler runs.
            mHandler.post(mThread);
        }
    };

    /**
     * Reloads the update-game ids and download-status package names in ServicesUtil, then starts
     * the thread whose result picks the dot state.
     */
    private void setRedDot() {
        ServicesUtil.getUpdategameIds(this);
        ServicesUtil.setDownloadStatusPackagesNames(this);

        mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // arg1 is 0 only when there are no active downloads, no stopped downloads and no
                // pending update; otherwise it is 1.
                Message msg = new Message();
                // Other threads rebuild the lists in place, so they are read while no rebuild runs.
                synchronized (ServicesUtil.class) {
                    if (ServicesUtil.getmDowningList().size() == 0 && ServicesUtil.getmDownstopList().size() == 0 && !hasUpdate) {
                        msg.arg1 = 0;
                    } else {
                        msg.arg1 = 1;
                    }
                }
                mHandler.sendMessage(msg);
            }
        });
        mThread.start();
    }

    // 获得版本信息
    public String getVersion() {
        String versionname = "";
        try {
            PackageManager manager = this.getPackageManager();
            PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
            versionname = info.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return versionname;
    }


    /**
     * SlidingMenu和ExpandableListView的实现
     */
    private void initChannelMenu() {
        // 实例化菜单
        mSlidingMenu = new SlidingMenu(this);
        // Left-hand menu that can first be opened by dragging anywhere on the content;
        // onPageSelected changes the drag mode per page later.
        mSlidingMenu.setMode(SlidingMenu.LEFT);// 设置左滑菜单
        // 设置触摸屏幕滑出菜单
        mSlidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);  // 触摸模式

        DisplayMetrics mDisplayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(mDisplayMetrics);
        int screenWidth = mDisplayMetrics.widthPixels;
        // behindOffset is the width of content left visible while the menu is open. On a 1080 px
        // wide screen that is 648 px, so the menu panel takes 432 px.
        int offset = (int) (screenWidth * 0.6);
        mSlidingMenu.setBehindOffset(offset);
        // 设置淡入淡出的效果，参数的取值范围为 0.0f ~ 1.0f.
        mSlidingMenu.setFadeDegree(0.35f); // 值越大淡入的越明显
        // SLIDING_CONTENT slides only the content area, not the whole window.
        mSlidingMenu.attachToActivity(MainActivity.this, SlidingMenu.SLIDING_CONTENT);
        mSlidingMenu.setMenu(R.layout.activity_slidingmenu);
        // 初始化ExpandableListView;
        mSlidingmenuExpandlv = (ExpandableListView) mSlidingMenu.findViewById(R.id.slidingmenu_expandlv);
        mGroupList = new ArrayList<String>();
        mChildList = new HashMap<String, List<SlidingMenuInfo>>();

        for (int i = 0; i < getResources().getStringArray(R.array.group_menu).length; i++) {
            mGroupList.add(getResources().getStringArray(R.array.group_menu)[i]);
        }

        // 各个分区
        List<SlidingMenuInfo> zoneChild = new ArrayList<SlidingMenuInfo>();
        List<SlidingMenuInfo> settingChild = new ArrayList<SlidingMenuInfo>();
        List<SlidingMenuInfo> otherChild = new ArrayList<SlidingMenuInfo>();
        List<SlidingMenuInfo> slidingMenuInfos = new ArrayList<SlidingMenuInfo>();

        // Each loop pairs a title with the icon at the same index. Every icon array must have at
        // least as many entries as its string array, or the lookup throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < getResources().getStringArray(R.array.zone_child_menu).length; i++) {
            SlidingMenuInfo slidingMenuInfo = new SlidingMenuInfo();
            slidingMenuInfo.setIcon(getResources().getDrawable(zonechildIcon[i]));
            slidingMenuInfo.setStrTitle(getResources().getStringArray(R.array.zone_child_menu)[i]);
            zoneChild.add(slidingMenuInfo);
        }

        // 设置与帮助
        for (int i = 0; i < getResources().getStringArray(R.array.setting_child_menu).length; i++) {
            SlidingMenuInfo slidingMenuInfo = new SlidingMenuInfo();
            slidingMenuInfo.setIcon(getResources().getDrawable(settingchildIcon[i]));
            slidingMenuInfo.setStrTitle(getResources().getStringArray(R.array.setting_child_menu)[i]);
            settingChild.add(slidingMenuInfo);
        }

        // 其他
        for (int i = 0; i < getResources().getStringArray(R.array.other_child_menu).length; i++) {
            SlidingMenuInfo slidingMenuInfo = new SlidingMenuInfo();
            slidingMenuInfo.setIcon(getResources().getDrawable(otherchildIcon[i]));
            slidingMenuInfo.setStrTitle(getResources().getStringArray(R.array.other_child_menu)[i]);
            otherChild.add(slidingMenuInfo);
        }

        // Builds the rows that are shown. R.array.slidingmenu may hold at most the 8 entries of
        // the slidingmenu icon array.
        for (int i = 0; i < getResources().getStringArray(R.array.slidingmenu).length; i++) {
            SlidingMenuInfo slidingMenuInfo = new SlidingMenuInfo();
            slidingMenuInfo.setIcon(getResources().getDrawable(slidingmenu[i]));
            slidingMenuInfo.setStrTitle(getResources().getStringArray(R.array.slidingmenu)[i]);
            slidingMenuInfos.add(slidingMenuInfo);
        }
        // Only the first group title gets children, so this list is the menu's visible content.
        mChildList.put(mGroupList.get(0), slidingMenuInfos);

        // 给ExpandableListView填充内容
        mAdapter = new SlidingMenuAdapter(MainActivity.this, mGroupList, mChildList);

        mSlidingmenuExpandlv.setAdapter(mAdapter);

        // 设置分组点击事件（此时禁止收展开，为始终展开）
        mSlidingmenuExpandlv.setOnGroupClickListener(mOnGroupClickListener);
        // Only index 0 is expanded. Because mOnGroupClickListener consumes group taps, that group
        // stays open.
        for (int i = 0; i < 3; i++) {
            if (i == 0)
                mSlidingmenuExpandlv.expandGroup(i);
        }

        // item点击事件
        mSlidingmenuExpandlv.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

            @Override
            public boolean onChildClick(ExpandableListView parent, View v,
                                        int groupPosition, int childPosition, long id) {
                // Only childPosition decides the action, and the group is ignored. The order
                // follows the slidingmenu icon array: local game, settings, about, update, help,
                // feedback, connect device. Position 7 (share) matches no case and does nothing.
                switch (childPosition) {
                    case 0:
                        startActivity(new Intent(getApplicationContext(), ApkStartFlipperActivity.class));
                        break;
                    case 1:
                        startActivity(new Intent(getApplicationContext(), PreActivity.class));
                        break;
                    case 2:
                        startActivity(new Intent(getApplicationContext(), AboutUsBetaActivity.class));
                        break;

                    case 3:
                        try {
                            // CheckUpdate only starts a worker thread, so this toast shows at
                            // once. The later result toast replaces its text through the shared
                            // mToast.
                            CheckUpdate();
                            showToast("正在获取新版本");
                        } catch (Exception e) {
                            showToast("出现未知错误");
                            System.out.println("mUpdateThread.interrupt");
                        }
                        break;
                    case 4:
                        startActivity(new Intent(getApplicationContext(), HelperAcitivity.class));
                        break;
                    case 5:
                        startActivity(new Intent(getApplicationContext(), FeedbackActivity.class));
                        break;
                    case 6:
                        startActivity(new Intent(getApplicationContext(), ConnectActivity.class));
                        break;
                }
                // Returning false leaves the click unconsumed, so the list's default handling
                // still runs.
                return false;
            }
        });

        // The right-side image in the menu layout closes or opens the menu.
        mRightIv = (ImageView) mSlidingMenu.findViewById(R.id.iv_right);

        mRightIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSlidingMenu.toggle();
            }
        });
    }


    // icon图标
    int[] zonechildIcon = new int[]{R.drawable.iv_downloadmanage,
            R.drawable.bt_local_game};

    int[] settingchildIcon = new int[]{R.drawable.iv_setting,
            R.drawable.iv_connectdevice};

    int[] otherchildIcon = new int[]{R.drawable.iv_share,
            R.drawable.iv_aboutus, R.drawable.iv_feedback,
            R.drawable.iv_help};

    /**
     * Parallel to R.array.slidingmenu. The order lines up with the child-click switch: index 3 is
     * the update icon and case 3 calls CheckUpdate.
     */
    int[] slidingmenu = new int[]{R.drawable.bt_local_game, R.drawable.iv_setting,
            R.drawable.iv_aboutus, R.drawable.iv_update,
            R.drawable.iv_help, R.drawable.iv_feedback,
            R.drawable.iv_connectdevice, R.drawable.iv_share};

    /**
     * Set only inside CheckUpdate. The download thread also posts to it; that works because the
     * update dialog opens only from an UPDATE_CLIENT message, which means CheckUpdate has already
     * run.
     */
    private android.os.Handler mUpdateHandler;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The navigation icon opens the menu, and the action_handle item opens ApkManagerActivity.
        // Both cases still fall through to super.
        switch (item.getItemId()) {
            case android.R.id.home:
                mSlidingMenu.showMenu();
                break;
            case R.id.action_handle:
                startActivity(new Intent(this, ApkManagerActivity.class));
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The Handler is created on the main thread, so after 5000 ms CheckUpdate runs there too, and
     * the handler it creates is bound to the main looper.
     */
    private void autoUpdate() {
        android.os.Handler handler = new android.os.Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                CheckUpdate();
            }
        }, 5000);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    long secondTime = System.currentTimeMillis();
                    if (secondTime - firstTime > 2000) {
                        Toast.makeText(MainActivity.this,
                                getResources().getString(R.string.lbl_exit), Toast.LENGTH_SHORT).show();
                        firstTime = secondTime;
                        return true;
                    } else {
                        System.out.println("关闭服务");
                        Intent intent = new Intent();
                        intent.setClass(this, DownloadService.class);
                        stopService(intent);
                        intent.setClass(this, UpdateService.class);
                        stopService(intent);
                        // Stops both services and clears notifications before the process goes
                        // away.
                        ReadApkInfo.getCancelNotific(this);
                        this.finish();
                        // Killing its own process ends every thread of the app, including the
                        // update and red-dot workers.
                        int pid = android.os.Process.myPid();
                        android.os.Process.killProcess(pid);
                    }
                }
                break;
            default:
                return super.onKeyDown(keyCode, event);
        }
        // The back key has been consumed, so super never sees it.
        return true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * 配置改变时执行
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Main-thread handler used by drawableCallback for drawable frame scheduling.
     */
    private final Handler handler = new Handler();
    private Drawable oldBackground = null;

    /**
     * Routes a drawable's invalidations to the action bar background. Frame callbacks are posted
     * at the time the drawable requests, on the main thread.
     */
    private Drawable.Callback drawableCallback = new Drawable.Callback() {
        @Override
        public void invalidateDrawable(Drawable who) {
            getSupportActionBar().setBackgroundDrawable(who);
        }

        @Override
        public void scheduleDrawable(Drawable who, Runnable what, long when) {
            handler.postAtTime(what, when);
        }

        @Override
        public void unscheduleDrawable(Drawable who, Runnable what) {
            handler.removeCallbacks(what);
        }
    };

    /**
     * Time in ms of the last back press that showed the exit toast; onKeyDown compares against it.
     */
    private long firstTime = 0;

    /**
     * One shared instance: getUpdataInfo fills it on the check thread, and the dialog and download
     * thread read it later. The result message is sent only after the fields are set.
     */
    private UpdataInfo mUpdataInfo = new UpdataInfo();
    private BroadcastReceiver updateBroadReceiver;


    /**
     * 注册下载完成和下载通知点击的广播
     */
    private void downloadItemClickedBroadCastReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        filter.addAction(DownloadManager.ACTION_NOTIFICATION_CLICKED);
        if (downloadBroadReceiver != null) {
            this.unregisterReceiver(downloadBroadReceiver);
        }
        downloadBroadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action.equals(DownloadManager.ACTION_NOTIFICATION_CLICKED)) {
                    // 下载通知点击：回到主界面并打开下载状态页
                    Intent callIntent = new Intent(MainActivity.this, MainActivity.class);
                    callIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    PendingIntent callPendingIntent = PendingIntent.getActivity(MainActivity.this, 0, callIntent, 0);
                    try {
                        callPendingIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        e.printStackTrace();
                    }
                    startActivity(new Intent(getApplicationContext(), DownloadStatusActivity.class).setFlags(
                            Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_CLEAR_TOP));
                } else if (action.equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
                    // A finished download only plays a sound here; the receiver takes no other
                    // action.
                    ServicesUtil.playDownloadFinishedSound(getApplicationContext());
                }
            }
        };
        registerReceiver(downloadBroadReceiver, filter);
    }

    /**
     * Reads the "show" boolean from the broadcast extras; a missing key gives false, which clears
     * hasUpdate.
     */
    private class UpdateUIBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            hasUpdate = intent.getExtras().getBoolean("show");
        }

    }


    /**
     * 设置沉浸状态栏
     *
     * @param on
     */
    private void setTranslucentStatus(boolean on) {
        // Sets or clears the translucent-status flag on the window and applies the updated
        // attributes.
        Window win = getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        if (on) {
            winParams.flags |= bits;
        } else {
            winParams.flags &= ~bits;
        }
        win.setAttributes(winParams);
    }

    /**
     * 保存应用签名和版本信息
     */
    protected void registerAppInfo() {
        // 添加签名
        try {
            // GET_SIGNATURES makes PackageManager fill packageInfo.signatures.
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            //这里包含了所有的签名信息
            if (packageInfo != null) {
                Signature[] signatures = packageInfo.signatures;
                StringBuilder builder = new StringBuilder();
                //通过循环遍历来拼装
                if (signatures.length > 0) {
                    for (Signature sign : signatures) {
                        // Each signature adds its hex character form; several signatures are
                        // joined with no separator.
                        builder.append(sign.toCharsString());
                    }
                }
                if (builder != null) {
                    LemonHelperFile.addPreferences(this, "signature", builder.toString());
                    Log.v("registerAppInfo", "app sign :" + builder.toString());
                }
            }
        } catch (PackageManager.NameNotFoundException ex) {
            ex.printStackTrace();
        }


        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            // getVersionCode later reads this value back from the "00002" key.
            LemonHelperFile.addIntPreferences(this, "00002", packageInfo.versionCode);
            Log.v("registerAppInfo", "versionCode: " + packageInfo.versionCode);
            LemonHelperFile.addPreferences(this, "versionName", packageInfo.versionName);
            Log.v("registerAppInfo", "versionName: " + packageInfo.versionName);
        } catch (PackageManager.NameNotFoundException ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Each call replaces mUpdateThread and mUpdateHandler. The handler is bound to the calling
     * thread's looper, and both callers run on the main thread.
     */
    private void CheckUpdate() {

        mUpdateThread = new Thread() {
            public void run() {
                try {

                    PackageInfo mInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                    // The installed versionCode, as a string, is passed to
                    // ServicesUtil.getUpdatePlatform to build the request URL.
                    String patternPlatform = mInfo.versionCode + "";
                    String UpdateUrl = ServicesUtil.getUpdatePlatform(patternPlatform);
                    URL url = new URL(UpdateUrl);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();//连接网络
                    conn.setConnectTimeout(5000);//连接超时时间5秒
                    try {
                        // The finally block disconnects even when reading or JSON parsing throws.
                        getUpdataInfo(conn.getInputStream());
                    } finally {
                        conn.disconnect();
                    }
                    Log.v("MainActivityversion", mUpdataInfo.getVersion() + " : " + getVersionCode());
                    Log.v("MainActivityversionname", mUpdataInfo.getVersionname() + " : " + getVersionCode());
                    Message msg = new Message();

                    // Compares as integers. Server "15" against local 14 gives UPDATE_CLIENT, and
                    // "14" gives NO_UPDATE. A non-numeric value throws NumberFormatException and
                    // ends in ERROR_GET_UPDATEINFO.
                    if (Integer.parseInt(mUpdataInfo.getVersion()) <= getVersionCode()) {
                        Log.v(TAG, "版本号相同无需升级");
                        msg.what = NO_UPDATE;
                    } else {
                        Log.v(TAG, "版本号不同，提示用户升级");
                        msg.what = UPDATE_CLIENT;
                    }

                    mUpdateHandler.sendMessage(msg);

                } catch (Exception e) {
                    Message msg = new Message();
                    msg.what = ERROR_GET_UPDATEINFO;
                    mUpdateHandler.sendMessage(msg);
                    e.printStackTrace();
                }
            }

        };

        // Assigned before mUpdateThread.start(), so the thread always sees this handler when it
        // sends its result.
        mUpdateHandler = new android.os.Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case NO_UPDATE:
                        mUpdateResult = NO_UPDATE;
                        showToast("\u60a8\u7684\u6b23\u67e0\u6aac\u6e38\u620f\u52a9\u624b\u5df2\u662f\u6700\u65b0\u7248");
                        break;
                    case UPDATE_CLIENT:
                        mUpdateResult = UPDATE_CLIENT;
                        showUpdateDialog();
                        break;
                    case ERROR_DOWN:
                        showToast(getResources().getString(R.string.lbl_download_failed));
                        break;
                    case ERROR_GET_UPDATEINFO:
                        mUpdateResult = ERROR_GET_UPDATEINFO;
                        showToast("出错啦，请检查您的网络状况");
                        break;
                    default:
                        break;
                }
            }
        };

        mUpdateThread.start();
    }

    private void showUpdateDialog() {
        // Not cancelable, so the user has to pick a button; the message shows the server's
        // packageWords.
        AlertDialogWrapper.Builder builder = new AlertDialogWrapper.Builder(this);
        builder.setIcon(R.drawable.ic_launcher);
        builder.setCancelable(false);
        builder.setTitle(getResources().getString(R.string.lbl_checked_update));
        builder.setMessage(getResources().getString(R.string.lbl_checked_newversion)
                + "\n更新内容如下：\n" + mUpdataInfo.getPackageWords() + "\n是否下载更新?");
        builder.setPositiveButton(getResources().getString(R.string.lbl_update_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                downloadUpdataPackage();
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.lbl_update_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();   // 创建并立即显示对话框
    }

    /**
     * 安装新更新包
     *
     * @param file
     */
    protected void installUpdataApp(File file) {
        // Asks the system installer to open the file through a file URI with the APK MIME type.
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        startActivity(intent);
    }

    /**
     * 从URL下载更新
     * 下载时随机显示tips
     */
    protected void downloadUpdataPackage() {
        Random mRandom = new Random();
        ProgressDialog pd;    //进度条对话框
        pd = new ProgressDialog(this);
        // 设置进度条更新样式
        pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        pd.setProgressDrawable(getResources().getDrawable(R.drawable.progressbar));
        // nextInt(updateText.length) picks an index from 0 to length-1, so any tip can appear.
        pd.setMessage(updateText[mRandom.nextInt(updateText.length)]);
        pd.show();
        // Cancelling the dialog only hides it; the download thread keeps running.
        pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                showToast("切换到后台更新...");
            }

        });
        // Downloads, waits 2 s, then checks the archive before installing. A mismatched package is
        // deleted and becomes an exception, so it follows the same ERROR_DOWN path as a failed
        // download.
        new Thread() {
            public void run() {
                try {
                    File file = getFileFromServer(mUpdataInfo.getUrl(), pd);
                    sleep(2000);
                    // A null file (storage not mounted) skips the signature check.
                    if (file != null && !hasSameSignature(file)) {
                        file.delete();
                        throw new IOException("Update package signature does not match");
                    }
                    installUpdataApp(file);
                    pd.dismiss(); //结束掉进度条对话框
                } catch (Exception e) {
                    Log.v(TAG, "Downloading updata package error!");
                    Message msg = new Message();
                    msg.what = ERROR_DOWN;
                    mUpdateHandler.sendMessage(msg);
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * 从服务器下载最新更新文件到本地
     *
     * @param path 包下载路径
     * @param pd   下载进度
     * @return
     * @throws Exception
     */
    public File getFileFromServer(String path, ProgressDialog pd) throws Exception {
        // 如果相等的话表示当前的sdcard挂载在手机上并且是可用的
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            // path is the packageAddr from the update JSON, appended to the base from
            // ApplicationMain.getFileUrl().
            String finalPath = ApplicationMain.getFileUrl() + path;
            URL url = new URL(finalPath);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(5000);
            // 设置进度条最大值为文件大小
            pd.setMax(conn.getContentLength());
            // Fixed name under external storage, so each download overwrites the previous package.
            File file = new File(Environment.getExternalStorageDirectory() + "/lemonjoy_download", "lemonhelper.apk");
            FileOutputStream fos = new FileOutputStream(file);
            InputStream is = conn.getInputStream();
            BufferedInputStream bis = new BufferedInputStream(is);
            byte[] buffer = new byte[1024];
            int len;
            int total = 0;
            // Copies in 1 KB chunks and reports the running byte count. For a 3000-byte body the
            // progress goes 1024, 2048, 3000.
            while ((len = bis.read(buffer)) != -1) {
                fos.write(buffer, 0, len);
                total += len;
                pd.setProgress(total); // 设置当前进度
            }
            fos.close();
            bis.close();
            is.close();
            return file;
        } else {
            showToast("请检查SD卡是否正确");
            // Returns null when external storage is not mounted.
            return null;
        }
    }

    /**
     * 检查下载的安装包与当前应用的包名和签名是否一致
     */
    private boolean hasSameSignature(File file) {
        // Returns false if the archive can't be parsed, has no signatures, or has another package
        // name. Otherwise it compares signature sets, so order and duplicates don't matter.
        // Installed {A} against archive {A, B} gives false.
        PackageManager pm = getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        if (archive == null || archive.signatures == null || archive.signatures.length == 0
                || !getPackageName().equals(archive.packageName)) {
            return false;
        }
        try {
            PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            if (installed.signatures == null || installed.signatures.length == 0) {
                return false;
            }
            Set<String> installedSigns = new HashSet<String>();
            for (Signature sign : installed.signatures) {
                installedSigns.add(sign.toCharsString());
            }
            Set<String> archiveSigns = new HashSet<String>();
            for (Signature sign : archive.signatures) {
                archiveSigns.add(sign.toCharsString());
            }
            return installedSigns.equals(archiveSigns);
        } catch (PackageManager.NameNotFoundException ex) {
            return false;
        }
    }

    /**
     * 获取当前客户端版本号（优先读取本地存储的versionCode）
     */
    private int getVersionCode() throws Exception {
        // A stored 0 counts as unset and falls back to PackageManager. registerAppInfo writes the
        // key on every onCreate, so both sources normally agree.
        int versionCode = LemonHelperFile.getIntPreferences(this, "00002");
        if (versionCode == 0) {
            versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        }
        System.out.println("getVersionCode: " + versionCode);
        return versionCode;
    }

    /**
     * 解析服务器返回的json版本信息
     */
    public UpdataInfo getUpdataInfo(InputStream is) throws Exception {
        // Expects {"result":{...}} with packageVersion, packageVersionName, packageAddr and
        // packageWords. A missing key throws JSONException, which the caller turns into
        // ERROR_GET_UPDATEINFO.
        String jsonStr = inputStream2String(is);
        JSONObject jsonObject = new JSONObject(jsonStr);
        JSONObject result = jsonObject.getJSONObject("result");

        mUpdataInfo.setVersion(result.getString("packageVersion"));
        mUpdataInfo.setVersionname(result.getString("packageVersionName"));
        mUpdataInfo.setUrl(result.getString("packageAddr"));
        mUpdataInfo.setPackageWords(result.getString("packageWords"));
        System.out.println("getUpdateInfo:  " + mUpdataInfo.getVersion());
        System.out.println("getUpdateInfo:  " + mUpdataInfo.getVersionname());

        return mUpdataInfo;

    }

    /**
     * Reads 4096-byte chunks until end of stream and decodes each chunk with the platform default
     * charset. An empty stream returns "".
     */
    public String inputStream2String(InputStream in) throws IOException {
        StringBuffer out = new StringBuffer();
        byte[] b = new byte[4096];
        for (int n; (n = in.read(b)) != -1; ) {
            out.append(new String(b, 0, n));
        }
        return out.toString();
    }

    public class MyPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Page titles; the array length sets the page count and indexes the titles.
         */
        private final int[] TITLES = {R.string.lbl_recommended_games, R.string.lbl_ranking_games, R.string.lbl_game_categories};

        public MyPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getString(TITLES[position]);
        }

        @Override
        public int getCount() {
            return TITLES.length;
        }

        @Override
        public Fragment getItem(int position) {
            // Page 0 is ViewMainFragment, 1 is ViewFlipperFragment (given its position) and 2 is
            // GameCategoriesFragment. getCount caps positions at 2, so the null branch is not
            // reached.
            return position == 0 ? ViewMainFragment.newInstance(TITLES[position]) : position == 1 ? ViewFlipperFragment.newInstance(position, TITLES[position]) : position == 2 ? GameCategoriesFragment.newInstance(TITLES[position]) : null;

        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
        }
    }

    /**
     * ExpandableListView分组点击事件
     */
    private ExpandableListView.OnGroupClickListener mOnGroupClickListener = new ExpandableListView.OnGroupClickListener() {
        @Override
        public boolean onGroupClick(ExpandableListView parent, View v,
                                    int groupPosition, long id) {
            // 禁止点击事件
            return true;
        }
    };

    /**
     * The first call creates the shared Toast, and later calls only change its text, so messages
     * replace one another.
     */
    private void showToast(String msg) {
        if (mToast == null) {
            mToast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
        } else {
            mToast.setText(msg);
        }
        mToast.show();
    }
}
