/*
 * Binds game rows in an endless list: each row shows the icon, name, size and download count, and
 * an action button whose label shows the game's state. That state comes from package-name lists,
 * which setDownStatus refreshes from ServicesUtil. Each click is dispatched by the button's
 * current text. Download and continue point mPollGame at the game, build a fresh mHandler on the
 * clicking thread and post the shared runnable, which re-queries the downloads and reports a
 * percentage to the row's progress bar every half second. setCursor must run before any cursor
 * column is read, because it rewrites the column index fields that the poll and handleItemClick
 * share. cacheInBackground stops appending at once, so the endless part never loads more pages.
 */
package com.lemon.lemonhelper.helper.adapters;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.daimajia.numberprogressbar.NumberProgressBar;
import com.lemon.lemonhelper.R;
import com.lemon.lemonhelper.helper.ApplicationMain;
import com.lemon.lemonhelper.helper.api.pojo.GameBO;
import com.lemon.lemonhelper.helper.api.pojo.PojoParent;
import com.lemon.lemonhelper.helper.api.service.ServicesUtil;
import com.lemon.lemonhelper.helper.debug.LogUtil;
import com.lemon.lemonhelper.providers.DownloadManager;
import com.lemon.lemonhelper.providers.downloads.ReadApkInfo;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class GameAdapter extends EndlessAdapter implements Serializable{

    private static final String Tag = "GameAdapter";

    /**
     * Replaced on every download or continue click, so only the most recent click's handler drives
     * the poll.
     */
    private Handler mHandler;
    private Context mContext;
    /**
     * The same list the constructor wraps in the ArrayAdapter, so positions index both alike.
     */
    private List<? extends PojoParent> mObjects;
    private int mResource;
    private String GameIconUrl;
    private RotateAnimation rotate = null;
    private View pendingView = null;
    private GameLoadCallBack gameLoadCallBackInf;
    private String url;
    /**
     * Package names of installed apps; a match here outranks every download state when a row's
     * button is chosen.
     */
    private List<String> listInstalledAPKNames = new ArrayList<>();

    private DownloadManager mDownloadManager;

    private Cursor mCursor;
    private long _id;
    private int mStatusColumnId;
    private int mIdColumnId;
    private int mTitleColumnId;

    /**
     * These three lists hold package names, read from ServicesUtil by setDownStatus; getView tests
     * them in order: complete, downloading, then stopped.
     */
    private List<String> mDownloadCompleList = new ArrayList<>();
    private List<String> mDownloadingList = new ArrayList<>();
    private List<String> mDownloadFailedList = new ArrayList<>();

    private List<String> mDownloadstopList = new ArrayList<>();
    private DisplayImageOptions mOption;

    private File mDownloadDir;

    //用来取得进度的属性
    private int mTotalsizeColumnId;
    private int mCurrentsizeColumnId;
    private long mTotalSize;
    private long mCurrentSize;
    // The game whose download row the poll reads.
    private String mPollGame;

    private Toast toast = null;
    /**
     * This thread is never started. The handlers below post it, so run() executes on the handler's
     * looper. Each run queries the downloads again and sends one progress message. The handler
     * posts it again half a second later while the value is under 100, which makes a polling loop.
     */
    Thread thread = new Thread(new Runnable() {
        @Override
        public void run() {

            mCursor = setCursor(mCursor);
            Message msg = new Message();

            // Scans from the last row backwards and stops at the first row of mPollGame where both
            // sizes are above zero. An empty cursor, or no such row, leaves arg1 at 0, and that is
            // still sent.
            mCursor.moveToLast();
            // Each pass reads both size columns from the current row before deciding whether to
            // step back one row.
            while(!mCursor.isBeforeFirst()){
                mTotalSize =mCursor.getLong(mTotalsizeColumnId);
                mCurrentSize=mCursor.getLong(mCurrentsizeColumnId);
                System.out.println("mTotalSize:"+mTotalSize+","+"mCurrentSize"+mCurrentSize);
                if(mTotalSize>0&&mCurrentSize>0&&mPollGame.equals(mCursor.getString(mTitleColumnId))){
                    msg.arg1 = getProgressValue(mCurrentSize,mTotalSize);
                    break;
                }
                else {
                    mCursor.moveToPrevious();
                }

            }
            System.out.println("GameAdapter Progress:"+msg.arg1);
            // 100 is sent too: the handler then hides the bar and stops posting the poll again.
            if(msg.arg1<=100) {
                mHandler.sendMessage(msg);

            }else{
                // Only reached when the percentage is above 100, which needs bytes so far to
                // exceed the total size.
                mHandler.removeCallbacks(thread);
            }
        }
    });

    /**
     * The wrapped ArrayAdapter is built over the same objects list, and getView reads items
     * through it.
     */
    public GameAdapter(Context context, int resource,List<? extends PojoParent> objects,GameLoadCallBack gameLoadCallBackInf,String url,DisplayImageOptions option){

        super(new ArrayAdapter(context,resource,objects),context);
        mContext = context;
        mResource = resource;
        mObjects = objects;
        this.gameLoadCallBackInf = gameLoadCallBackInf;
        this.url = url;
        mOption = option;
        // One full turn about the view's centre every 600 ms, repeated without end, used by
        // startProgressAnimation.
        rotate = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setDuration(600);
        rotate.setRepeatMode(Animation.RESTART);
        rotate.setRepeatCount(Animation.INFINITE);
        // Loads the installed and download-state lists at once, so the first getView already has
        // button states to choose from.
        setDownStatus();
        mDownloadDir = new File(Environment.getExternalStorageDirectory(),"NewLemonDownload");
    }
    /**
     * Replaces the whole installed-package list; the next setDownStatus call overwrites it again.
     */
    public void setlistInstalledApk(List<String> listNames){

        listInstalledAPKNames = listNames ;
    }
    @Override
    public View getView(final int position, View convertView, ViewGroup parent){
        ViewHolder holder ;

        // The holder stores the row's views in its tag, so a recycled row skips the lookups.
        if(convertView== null){
            holder = new ViewHolder();
            convertView = LayoutInflater.from(mContext).inflate(mResource,null);
            holder.icon = (ImageView) convertView.findViewById(R.id.iv_icon);
            holder.name = (TextView)convertView.findViewById(R.id.tv_name);
            holder.numProgressbar =(NumberProgressBar)convertView.findViewById(R.id.download_pb);
            holder.size = (TextView)convertView.findViewById(R.id.tv_size);
            holder.actionDownload = (Button)convertView.findViewById(R.id.tv_submit);
            holder.downloads = (TextView)convertView.findViewById(R.id.tv_downloads);

            convertView.setTag(holder);
        }
        else {
            holder = (ViewHolder) convertView.getTag();
        }

        try{
            GameBO bo = (GameBO)getWrapperAdapter().getItem(position);
            // The icon URL is the application file base URL followed by the item's thumbnail path;
            // both missing and failed loads show ic_loading.
            GameIconUrl = ApplicationMain.getFileUrl()+((GameBO) mObjects.get(position)).getThumbnailUrl();
            ServicesUtil.loadImage(mContext, GameIconUrl, R.drawable.ic_loading, R.drawable.ic_loading, holder.icon, null);
            holder.name.setText(bo.getGameName());
            // The size string is parsed as a float, cut to an int and multiplied by 1024 to give
            // the byte count that is formatted: "2048.7" becomes 2048, then 2097152.
            Float ftotalsize = Float.valueOf(bo.getPackageSize());
            long ltotalsize = ftotalsize.intValue()*1024;
            holder.size.setText(ServicesUtil.humanReadableByteCount(ltotalsize));
            holder.downloads.setText(downCounts(bo.getDownCount())+mContext.getResources().getString(R.string.lbl_people_downloaded) +"  |");

            String mpackageName = bo.getPackageName();
            // The first match wins: launch if installed, install if downloaded, a dimmed disabled
            // downloading label if downloading or stopped, and otherwise an enabled download
            // button.
            if (listInstalledAPKNames.contains(mpackageName)){
                holder.actionDownload.setText(mContext.getResources().getString(R.string.lbl_launch));
                holder.actionDownload.setEnabled(true);
                holder.actionDownload.setBackgroundColor(mContext.getResources().getColor(R.color.rdo_back));
                holder.actionDownload.getBackground().setAlpha(255);
                holder.actionDownload.setTextColor(mContext.getResources().getColor(R.color.black_overlay));
            }else if(mDownloadCompleList.contains(mpackageName)){
                holder.actionDownload.setText(mContext.getResources().getString(R.string.install_txt));
                holder.actionDownload.setEnabled(true);
                holder.actionDownload.getBackground().setAlpha(255);
                holder.actionDownload.setBackgroundColor(mContext.getResources().getColor(R.color.bg_connect_blue));
                holder.actionDownload.setTextColor(mContext.getResources().getColor(R.color.black_overlay));
            }
            else if(mDownloadingList.contains(mpackageName)){
                holder.actionDownload.setEnabled(false);
                holder.actionDownload.setText(mContext.getResources().getString(R.string.lbl_downloading));
                holder.actionDownload.setBackgroundColor(mContext.getResources().getColor(R.color.lemon_color));
                holder.actionDownload.setTextColor(mContext.getResources().getColor(R.color.black_overlay));
                holder.actionDownload.getBackground().setAlpha(100);
            }
            else if(mDownloadstopList.contains(mpackageName)){
                holder.actionDownload.setEnabled(false);
                holder.actionDownload.setText(mContext.getResources().getString(R.string.lbl_downloading));
                holder.actionDownload.setBackgroundColor(mContext.getResources().getColor(R.color.lemon_color));
                holder.actionDownload.setTextColor(mContext.getResources().getColor(R.color.black_overlay));
                holder.actionDownload.getBackground().setAlpha(100);
            }
            else{
                holder.actionDownload.setEnabled(true);
                holder.actionDownload.getBackground().setAlpha(255);
                holder.actionDownload.setText(mContext.getResources().getString(R.string.lbl_download));
                holder.actionDownload.setBackgroundColor(mContext.getResources().getColor(R.color.lemon_color));
                holder.actionDownload.setTextColor(mContext.getResources().getColor(R.color.black_overlay));
            }

        }
        catch(Exception ex){

        }

        // Final copies let the listener and handlers reach this row's button and bar after getView
        // returns.
        final Button downloadBt = holder.actionDownload;
        final NumberProgressBar downloadpb = holder.numProgressbar;
        holder.actionDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The label is the state, so the texts set in getView and onItemClickedProxy
                // decide which branch runs.
                if(((Button) v).getText().equals(mContext.getResources().getString(R.string.lbl_download))) {
                    onItemClickedProxy(position,downloadBt);
                    // Refreshes the column indexes and sets the game to poll before the first
                    // post, because the runnable reads both.
                    mCursor = setCursor(mCursor);
                    mPollGame = ((GameBO) mObjects.get(position)).getGameName();
                    // A new Handler binds to the looper of the clicking thread, so the runnable
                    // and the progress updates run there.
                    mHandler = new Handler(){
                        @Override
                        public void handleMessage(Message msg) {
                            System.out.println("进入了mHanlder");
                            // Below 100 the bar moves and the poll is posted again in 500 ms. At
                            // 100 or more the bar is hidden and any queued run is dropped.
                            if(msg.arg1<100){
                                downloadpb.setProgress(msg.arg1);
                                mHandler.postDelayed(thread, 500);
                            }else {
                                downloadpb.setVisibility(View.GONE);
                                mHandler.removeCallbacks(thread);
                            }

                        }
                    };
                    mHandler.post(thread);

                }
                else if(((Button) v).getText().equals(mContext.getResources().getString(R.string.lbl_launch))){
                    onDownloadedItemClicked(position);
                }
                else if(((Button) v).getText().equals(mContext.getResources().getString(R.string.install_txt))){
                    // Passes the package name and a null second argument to
                    // ServicesUtil.setInstall.
                    ServicesUtil.setInstall(mContext,null,((GameBO) mObjects.get(position)).getPackageName());

                }
                else if(((Button) v).getText().equals(mContext.getResources().getString(R.string.lbl_stop))){
                    //开启暂停下载
                    downloadBt.setText(R.string.lbl_continue);
                    // handleItemClick pauses the running download for this game; removing
                    // callbacks then stops the poll posting again.
                    handleItemClick(mCursor, position);
                    mHandler.removeCallbacks(thread);
                }
                else if(((Button) v).getText().equals(mContext.getResources().getString(R.string.lbl_continue))){
                    //开启继续下载
                    downloadBt.setText(R.string.lbl_stop);
                    // Resumes the paused download and then restarts polling exactly as the
                    // download branch does.
                    handleItemClick(mCursor,position);
                    mCursor = setCursor(mCursor);
                    mPollGame = ((GameBO) mObjects.get(position)).getGameName();

                    mHandler = new Handler(){
                        @Override
                        public void handleMessage(Message msg) {
                            if(msg.arg1<100){
                                downloadpb.setProgress(msg.arg1);
                                mHandler.postDelayed(thread, 500);
                            }else {
                                downloadpb.setVisibility(View.GONE);
                                mHandler.removeCallbacks(thread);
                            }

                        }
                    };
                    mHandler.post(thread);
                }
            }
        });

        // The bound convertView is passed to the EndlessAdapter's getView, and its result is what
        // the list shows.
        return super.getView(position, convertView, parent);
    }

    /**
     * One Toast is kept and only its text changes, so quick repeats update the message on screen
     * instead of queuing new toasts.
     */
    private void showToast(String msg){
        if(toast == null)
        {
            toast = Toast.makeText(mContext.getApplicationContext(), msg,Toast.LENGTH_SHORT);
        }
        else
        {
            toast.setText(msg);

        }
        toast.show();
    }
    /**
     * Reads every downloads row whose title equals this game's name and acts on its status:
     * pending or running is paused, paused is resumed, failed is restarted, and any other status
     * is left alone. The status lists are refreshed after each matching row, and the cursor is
     * closed at the end.
     */
    private void handleItemClick(Cursor cursor,int position) {
        // setCursor closes the cursor passed in and returns a new one; that new one is the cursor
        // closed at the end of this method.
        Cursor downloads = setCursor(cursor);
        String mGamename = ((GameBO)getWrapperAdapter().getItem(position)).getGameName();
        downloads.moveToFirst();
        while(!downloads.isAfterLast()){
            String title = downloads.getString(mTitleColumnId);
            _id =  downloads.getInt(mIdColumnId);
            if(mGamename.equals(title)){
                switch (downloads.getInt(mStatusColumnId)) {
                    case DownloadManager.STATUS_PENDING:
                    case DownloadManager.STATUS_RUNNING:
                        //暂停下载
                        mDownloadManager.pauseDownload(_id);
                        break;
                    case DownloadManager.STATUS_PAUSED:
                        //继续下载
                        mDownloadManager.resumeDownload(_id);
                        break;
                    case DownloadManager.STATUS_FAILED:
                        //重新开始下载
                        mDownloadManager.restartDownload(_id);
                        break;
                    default:
                        break;
                }
                setDownStatus();
            }
            downloads.moveToNext();
        }
        downloads.close();
    }
    /**
     * Percentage of bytes done, truncated: 512000 of 2048000 gives 25. A total of -1 gives 0, and
     * the poll only calls this with both sizes above zero.
     */
    public int getProgressValue(long currentBytes,long totalBytes){
        if(totalBytes==-1)
            return 0;
        else
            return (int) ((currentBytes * 100) / totalBytes);
    }

    /**
     * The argument, the cursor this one replaces, is closed. Each call builds a new
     * DownloadManager and rewrites the column index fields that every other cursor reader uses, so
     * call this before reading columns. If the query returns null, the old indexes stay.
     */
    public Cursor setCursor(Cursor cursor){
        if(cursor!=null) cursor.close();
        mDownloadManager = new DownloadManager(mContext.getContentResolver(),
                mContext.getPackageName());
        mDownloadManager.setAccessAllDownloads(true);
        DownloadManager.Query baseQuery = new DownloadManager.Query()
                .setOnlyIncludeVisibleInDownloadsUi(true);
        Cursor downloads=mDownloadManager.query(baseQuery);
        if(downloads!=null) {
            // getColumnIndexOrThrow throws IllegalArgumentException if a column is absent from the
            // result.
            mIdColumnId = downloads.getColumnIndexOrThrow("_id");
            mStatusColumnId = downloads.getColumnIndexOrThrow("status");
            mTitleColumnId = downloads.getColumnIndexOrThrow("title");
            mTotalsizeColumnId = downloads.getColumnIndexOrThrow("total_size");
            mCurrentsizeColumnId = downloads.getColumnIndexOrThrow("bytes_so_far");
            System.out.println("mCursor"+mIdColumnId+","+mStatusColumnId+","+mTitleColumnId);
            System.out.println("mCursor有多少个："+downloads.getCount());
        }
       return downloads;
    }
    @Override
    protected View getPendingView(ViewGroup parent){
        LogUtil.i("EndlessAdapter", "childer");
        View row = LayoutInflater.from(parent.getContext()).inflate(R.layout.row, null);
        pendingView = row.findViewById(android.R.id.text1);
        pendingView.setVisibility(View.GONE);

        pendingView = row.findViewById(R.id.throbber);
        pendingView.setVisibility(View.GONE);
        startProgressAnimation();
        return row;
    }

    @Override
    protected boolean cacheInBackground() throws Exception {
        LogUtil.i("GameAdapter", "cacheInBackground");
        stopAppending();
        return true;

    }

    @Override
    protected void appendCachedData() {
        LogUtil.i("GameAdapter", "appendCachedData");
    }

    public static interface GameLoadCallBack{

        void loadData(String type,String url);
    }
    /**
     * Only GameBO items are handled. The button is disabled, labelled downloading and dimmed to
     * alpha 100 before ReadApkInfo gets the item and this adapter. Exceptions are printed, and the
     * button stays in its downloading look.
     */
    public void onItemClickedProxy(int position,Button downloadBt){
        Object obj = getItem(position);
        if(obj instanceof GameBO){
            GameBO clickedBO = (GameBO)getItem(position);
            try {
                downloadBt.setEnabled(false);
                downloadBt.setText(mContext.getResources().getString(R.string.lbl_downloading));
                downloadBt.setTextColor(mContext.getResources().getColor(R.color.black_overlay));
                downloadBt.getBackground().setAlpha(100);
                ReadApkInfo.getDownloadUrl(clickedBO,mContext, GameAdapter.this);

            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    }

    /**
     * Launches the installed game through the package manager's launch intent; exceptions from
     * starting it are caught and printed.
     */
    private void onDownloadedItemClicked(int position){
        GameBO clickedBO = (GameBO)getItem(position);
        try {
            Intent intent = mContext.getPackageManager().getLaunchIntentForPackage(clickedBO.getPackageName());
            mContext.startActivity(intent);
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Does nothing until getPendingView has set pendingView.
     */
    void startProgressAnimation() {
        if (pendingView != null) {
            pendingView.startAnimation(rotate);
        }
    }

    /**
     * The wrapped adapter is the ArrayAdapter built in the constructor, so the unchecked cast
     * holds.
     */
    public ArrayAdapter<PojoParent>  getWrapperAdapter(){
        return (ArrayAdapter<PojoParent>)getWrappedAdapter();
    }

    static class ViewHolder{
        ImageView icon;
        TextView name;
        TextView size;
        TextView description;
        Button actionDownload;
        NumberProgressBar numProgressbar;
        TextView downloads;
    }

    /**
     * ServicesUtil first works out the download-state package lists, then the getters read them
     * back; the installed list is reloaded too.
     */
    private void setDownStatus(){
        ServicesUtil.setDownloadStatusPackagesNames(mContext);
        listInstalledAPKNames = ServicesUtil.getInstalledPackagesNames(mContext);
        mDownloadCompleList=ServicesUtil.getmDownCompleList();
        mDownloadingList=ServicesUtil.getmDowningList();
        mDownloadstopList=ServicesUtil.getmDownstopList();
    }

    /**
     * Under 1000 gives "<1000". From 1000 to 9999 the thousands digit is kept, so 4567 gives
     * "4000+". At 10000 and above the count is shown in units of ten thousand, so 123456 gives
     * "12万+". A non-numeric count throws NumberFormatException, which getView catches.
     */
    private String downCounts(String counts){

        int downcounts = Integer.parseInt(counts);
        if(downcounts<1000){
            return "<1000";
        }
        else if (1000<=downcounts&&downcounts<10000){
                return downcounts/1000+"000+";
        }
        else {
            return downcounts/10000+"万+";
        }

    }
}
