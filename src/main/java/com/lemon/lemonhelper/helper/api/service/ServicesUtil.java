/*
 * Static helpers for the app's game store client. They build request URLs on one shared
 * UrlParameters object, query the app's own download provider, launch the system installer and
 * uninstaller, load images only on Wi-Fi or when a setting allows it, and read boolean
 * preferences. Download state flows through initial(), which opens a fresh DownloadManager and a
 * cursor over downloads shown in the downloads UI and stores both in static fields; callers then
 * walk that cursor and close it. The update check needs getUpdategameIds to fill gameIds and
 * gameMaps from installed downloads before hasUpdate asks the server for newer versions.
 */
package com.lemon.lemonhelper.helper.api.service;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.lemon.lemonhelper.R;
import com.lemon.lemonhelper.helper.ApplicationMain;
import com.lemon.lemonhelper.helper.api.UrlParameters;
import com.lemon.lemonhelper.helper.debug.LogUtil;
import com.lemon.lemonhelper.providers.DownloadManager;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServicesUtil {
    /**
     * Appended to the external storage root to form the download folder path, so the leading slash
     * is required.
     */
    public final static String DEFAULT_APP_DOWNLOADS = "/lemonjoy_download";
    /**
     * MIME type that makes an ACTION_VIEW intent open the system package installer for the file.
     */
    public final static String APK_MIME_TYPE = "application/vnd.android.package-archive";
    /**
     * Holds the one player for the download-finished sound, so a new sound can stop and release
     * the previous one before starting.
     */
    private static MediaPlayer MEDIA_PLAYER = null;
    private static Bitmap mBitMap;

    /**
     * Package names grouped by download status; setDownloadStatusPackagesNames rebuilds the first
     * four lists, and the getters hand out these same list objects.
     */
    private static List<String> mDownCompleList = new ArrayList<String>();
    private static List<String> mDownFailedList = new ArrayList<String>();
    private static List<String> mDowningList = new ArrayList<String>();
    private static List<String> mDownDelList = new ArrayList<String>();
    private static List<String> mDownstopList = new ArrayList<String>();
    private static List<String> mInstalledList = new ArrayList<String>();
    /**
     * Cursor opened by initial() and read by whichever method called it; each reader moves it from
     * its current position.
     */
    private static Cursor mDateSortedCursor;
    private static UrlParameters mUrl = new UrlParameters();
    /**
     * Set by initial(); setInstall uses these two as they were left by the last initial() call.
     */
    private static DownloadManager mDownloadManager;
    private static DownloadManager.Query baseQuery;
    /**
     * Filled by getUpdategameIds: game ids of installed downloads and, per id, the version string
     * that hasUpdate parses as an int.
     */
    private static HashMap gameMaps = new HashMap<String,String>();
    private static ArrayList gameIds = new ArrayList<String>();
    /**
     * One reused Toast, so repeated messages replace the text on screen instead of queueing.
     */
    private static Toast mToast;
    /**
     * Result of the last hasUpdate call, reset to false at its start.
     */
    private static boolean has=false;

    /**
     * Every call refreshes the common values and a new timestamp on the shared mUrl, then sets
     * per-title fields. Nothing is reset here, so a field set for one title stays set for later
     * titles. lbl_about sets only count and page, so its method is whatever an earlier call left.
     * Ids with no case, and 0 (which falls through to default), get only the common values.
     */
    public static String getURLForGameTitle(int titleResourceId){
        mUrl.setAppkeyValue("00003");
        mUrl.setMessageFormatValue("json");
        mUrl.setLocaleValue("zh_CN");
        mUrl.setVersionValue("1.0");
        mUrl.setTimestampValue(String.valueOf(System.currentTimeMillis()));
        mUrl.setSourceValue("3");
        switch (titleResourceId) {
            case R.string.lbl_recommended_games :
                mUrl.setMethodValue("index.recommend");
                break;
            case R.string.lbl_about:
                mUrl.setCountValue("5");
                mUrl.setPageIndexValue("1");
                break;

            case R.string.lbl_game_categories:
                mUrl.setMethodValue("category.index");
                break;
            case R.string.lbl_ranking_games:
                mUrl.setMethodValue("game.billboard");
                mUrl.setPageIndexValue("1");
                mUrl.setCountValue("50");
                break;
            case R.string.lbl_CategoryRank:
                mUrl.setMethodValue("game.category");
                mUrl.setPageIndexValue("1");
                mUrl.setCountValue("10");
                mUrl.setranklistTypeValue("1");
                break;
            case R.string.lbl_download:
                mUrl.setMethodValue("game.download");
                break;
            case R.string.lbl_checkupdate:
                mUrl.setMethodValue("app.lastVersion");
                mUrl.setChannelValue("3");
                break;
            case R.string.lbl_needs_update:
                mUrl.setMethodValue("game.lastVersion");
                break;
            case 0:
                mUrl.setMethodValue("file.serves.url");
            default:
                break;
        }
        return mUrl.getfinalUrl();
    }



 /**
  * The URL builders below delegate straight to the shared mUrl, so they also carry whatever common
  * values getURLForGameTitle last set.
  */
 public static String getUrlbygameId(String gameId){
        return mUrl.getUrlBygameId(gameId);
    }
    public static boolean isChineseLocale() {
        // Compares only the country part of the default locale, case-insensitively, so zh_CN and
        // en_CN both count and zh_TW does not.
        return Locale.getDefault().getCountry().equalsIgnoreCase("CN");

    }
 public static String getdownloadurl(String gameId){
    return mUrl.getDownloadUrl(gameId);
    }
public static String getUpdateUrl(ArrayList<String> gameIds){
    return mUrl.getUpdateUrl(gameIds);
}
    public static String getUpdatePlatform(String CurrentVersion){
        return mUrl.getNewPlatform(CurrentVersion);
    }

    public static String getUrlbycategoryId(String categoryId){
        return mUrl.getUrlByCategoryId(categoryId);
    }
    /**
     * Create default download directory in external storage for downloading
     * APKs.
     *
     * @param context
     * @return returns the path to the app downloads directory in SDCARD.
     */
    public static File createDefaultDownloadDir(Context context) {
        // Path is the external storage root plus DEFAULT_APP_DOWNLOADS.
        File downloadDir = new File(Environment.getExternalStorageDirectory()
                .getAbsolutePath() + DEFAULT_APP_DOWNLOADS);

        // The media scan broadcast is sent only when the folder did not exist yet; the result of
        // mkdirs is not checked.
        if (!downloadDir.exists()) {
            downloadDir.mkdirs();
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                    Uri.fromFile(downloadDir));
            context.sendBroadcast(intent);
        }

        return downloadDir;
    }

    public static Bitmap getmBitMap() {
        return mBitMap;
    }

    public static void setmBitMap(Bitmap mBitMap) {
        ServicesUtil.mBitMap = mBitMap;
    }

    /**
     * @return the mDownCompleList
     */
    public static List<String> getmDownCompleList() {
        // These getters return the live static lists, so changes made by the caller show up for
        // every other user.
        return mDownCompleList;
    }

    /**
     * @return the mDowningList
     */
    public static List<String> getmDowningList() {
        return mDowningList;
    }

    /**
     * @return the mDownFailedList
     */
    public static List<String> getmDownFailedList() {
        return mDownFailedList;
    }

    /**
     * @return the mDownDelList
     */
    public static List<String> getmDownDelList() {
        return mDownDelList;
    }

    /**
     * @return the mDownstopList
     */
    public static List<String> getmDownstopList() {
        return mDownstopList;
    }




    /**
     * The method returns the default download directory path for downloading
     * APKs.
     *
     * @param context
     * @return absolute path of the download directory
     */
    public static String getDefaultDownloadDirectoryPath(Context context) {
        // Creates the folder as a side effect if it is missing.
        return createDefaultDownloadDir(context).getAbsolutePath();
    }

    /**
     * Calls intent to install the APK if setting was enabled.
     *
     * @param context
     * @param pathToAPK
     */
    public static void installUpdateAPK(Context context, String pathToAPK) {
        // Does nothing unless the auto-install preference is on; that preference defaults to
        // false.
        if (isAutoInstallEnabled(context)) {

            String savePathAPK = pathToAPK.replace("file:///", "");

            Intent intent = new Intent(Intent.ACTION_VIEW);
            File file = new File(savePathAPK);
            intent.setDataAndType(Uri.fromFile(file), APK_MIME_TYPE);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);

            // The package name is read from the APK after the installer is launched. It is
            // recorded in ApplicationMain.INSTALL_APK_INFO only when the archive parses, keyed by
            // package so the file can be found again later.
            String pkgName = getPackageNameForAPK(savePathAPK, context);
            if (pkgName != null)
                ApplicationMain.INSTALL_APK_INFO.put(pkgName, file);

        }
    }

    /**
     * The method calls the installer to install package
     *
     * @param context
     * @param pathToAPK
     */
    public static void installUpdateAPKForcefully(Context context,
                                                  String pathToAPK) {

        // Same as installUpdateAPK but without checking the auto-install preference.
        String savePathAPK = pathToAPK.replace("file:///", "");

        Intent intent = new Intent(Intent.ACTION_VIEW);
        File file = new File(savePathAPK);
        intent.setDataAndType(Uri.fromFile(file), APK_MIME_TYPE);

        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);

        String pkgName = getPackageNameForAPK(savePathAPK, context);
        if (pkgName != null)
            ApplicationMain.INSTALL_APK_INFO.put(pkgName, file);

    }

    /**
     * The method is used to get all installed packages from the device
     *
     * @param context
     * @return List of Installed PackageInfo
     */
    public static List<PackageInfo> getInstalledPackages(Context context) {
        // GET_META_DATA also fills in each package's manifest meta-data.
        return context.getPackageManager().getInstalledPackages(
                PackageManager.GET_META_DATA);
    }

    /**
     * The method is used to get all installed packages names from the device
     *
     * @param context
     * @return List of Installed packages names
     */
    public static List<String> getInstalledPackagesNames(Context context) {
        // Any failure while listing is printed and turns into an empty immutable list rather than
        // an exception.
        try {
            List<PackageInfo> pInfo = getInstalledPackages(context);
            List<String> packages = new ArrayList<String>(pInfo.size());
            for (int i = 0; i < pInfo.size(); i++) {
                packages.add(pInfo.get(i).packageName);
            }

            return packages;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return Collections.emptyList();
    }


    /**
     * @return the mInstalledList
     */
    public static List<String> getmInstalledList() {

        return mInstalledList;
    }

    //收起系统键盘
    public static void hideKeyBoard(Activity mContext){
        // Uses the decor view's window token, so it works whichever view in the activity holds
        // focus.
        InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);

            imm.hideSoftInputFromWindow(mContext.getWindow().getDecorView().getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
    }
    //设置下载的游戏当前状态的包名
    public static synchronized void setDownloadStatusPackagesNames(Context context) {
        // Opens a new cursor over visible downloads. Synchronized on the class, so two calls of
        // this method never interleave their clear-and-fill of the lists.
        initial(context);
        mDownCompleList.clear();
        mDownFailedList.clear();
        mDowningList.clear();
        mDownstopList.clear();

        final int mColumnStatusId = mDateSortedCursor
                .getColumnIndexOrThrow("status");
        final int mColumnPackageId = mDateSortedCursor
                .getColumnIndexOrThrow("packagename");

        while (mDateSortedCursor.moveToNext()) {
            final String status = mDateSortedCursor.getString(mColumnStatusId);
            final String mPackagename = mDateSortedCursor
                    .getString(mColumnPackageId);
            // Status is read as a string: rows with "8" go to the completed list, "16" to the
            // failed list, "4" to the stopped list, and anything else, including null, to the
            // downloading list.
            if ("8".equals(status)) {
                mDownCompleList.add(mPackagename);
            } else if ("16".equals(status)) {
                mDownFailedList.add(mPackagename);
            } else if ("4".equals(status)) {
                mDownstopList.add(mPackagename);
            } else {
                mDowningList.add(mPackagename);
            }
        }
        // Closes the cursor that initial() opened, so it cannot be read again until the next
        // initial().
        mDateSortedCursor.close();
    }

    /*
     * 直接安装本地路径apk
     */
    public static void setInstall(Context context, String uri, String packagename) {
        // With a package name, the APK's local_uri is looked up in the download table; without
        // one, the uri argument is used directly.
        Uri uri_ = null;
        LogUtil.i("VVVV", "Install");
        if (packagename != null) {
            // Requires mDownloadManager and baseQuery to be set already by an earlier initial()
            // call, for example through setDownloadStatusPackagesNames.
            mDateSortedCursor = mDownloadManager.query(baseQuery);

            final int mLocalUriColumnId = mDateSortedCursor
                    .getColumnIndexOrThrow("local_uri");
            final int mPacakgeColumnId = mDateSortedCursor
                    .getColumnIndexOrThrow("packagename");
            while (mDateSortedCursor.moveToNext()) {
                // Matches the first row whose package name is a suffix of the argument. For
                // example, a row holding "game" matches "pkg.game". With no match, uri_ stays
                // null.
                if (packagename.endsWith(mDateSortedCursor
                        .getString(mPacakgeColumnId))) {
                    uri_ = Uri.parse(mDateSortedCursor
                            .getString(mLocalUriColumnId));
                    break;
                }
            }
            mDateSortedCursor.close();
        } else {
            uri_ = Uri.parse(uri);
        }
        LogUtil.i("VVVV", "uri" + uri_);
        try {
            // Opens the file and closes it again as a probe. A missing file is ignored and the
            // installer is still launched.
            ParcelFileDescriptor pfdd = context.getContentResolver()
                    .openFileDescriptor(uri_, "r");
            pfdd.close();
        } catch (FileNotFoundException ex) {
        } catch (IOException e) {
            e.printStackTrace();
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri_, APK_MIME_TYPE);
        // The read-permission flag lets the installer open a content URI owned by this app's
        // provider.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(intent);
    }

    /**
     * Returns the names of all installed packages, exactly like getInstalledPackagesNames.
     */
    public static List<String> getDownloadingPackagesNames(Context context) {
        try {
            List<PackageInfo> pInfo = getInstalledPackages(context);
            List<String> packages = new ArrayList<String>(pInfo.size());
            for (int i = 0; i < pInfo.size(); i++) {
                packages.add(pInfo.get(i).packageName);
            }

            return packages;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return Collections.emptyList();
    }

    /**
     * Also returns all installed package names, with the same empty-list fallback.
     */
    public static List<String> getCollectedPackagesNames(Context context) {
        try {
            List<PackageInfo> pInfo = getInstalledPackages(context);
            List<String> packages = new ArrayList<String>(pInfo.size());
            for (int i = 0; i < pInfo.size(); i++) {
                packages.add(pInfo.get(i).packageName);
            }

            return packages;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return Collections.emptyList();
    }
    /**
     * Maps the package names of the APKs in the download folder to their files
     *
     * @param context
     * @return
     */
    public static Map<String, File> getPackageNameAndFileInDownloadedFolder(
            Context context) {
        // Each file is parsed as an APK. Files that do not parse give a null name and are skipped,
        // and if two files hold the same package, the one listed later replaces the earlier one.
        File downloadFolder = createDefaultDownloadDir(context);
        File[] files = downloadFolder.listFiles();
        Map<String, File> packages = new HashMap<String, File>(files.length);
        for (int i = 0; i < files.length; i++) {
            try {
                File file = files[i];
                String pkgName = getPackageNameForAPK(file.getAbsolutePath(),
                        context);
                if (pkgName != null) {
                    packages.put(pkgName, file);

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return packages;
    }

    /**
     * The method used to get the Package name of the APK
     *
     * @param pathToAPK
     * @param context
     * @return
     */
    public static String getPackageNameForAPK(String pathToAPK, Context context) {
        try {
            // getPackageArchiveInfo gives null for a file it cannot parse; the
            // NullPointerException that follows is caught below and the method returns null.
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageArchiveInfo(pathToAPK,
                            PackageManager.GET_META_DATA);
            return packageInfo.packageName;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;

    }

    /**
     * The method is used to obtain all packages from downloads folder which are
     * not installed.
     *
     * @param context
     * @return List of Files of apk which are not installed yet
     */
    public static List<File> getAllAPKPackageNamesNotInstalledInDeviceFromDownloadFolder(
            Context context) {
        // installed pkgs
        List<String> installed = getInstalledPackagesNames(context);
        // Package names found in the download folder start as candidates, and every installed name
        // is then removed from them.
        Map<String, File> pkgsInDwnFolder = getPackageNameAndFileInDownloadedFolder(context);
        Set<String> set = pkgsInDwnFolder.keySet();
        List<String> fromAPK = new ArrayList<String>(set);
        for (int i = 0; i < installed.size(); i++) {
            String pkgName = installed.get(i);
            if (fromAPK.contains(pkgName)) {
                fromAPK.remove(pkgName);
            }
        }

        // Maps the remaining package names back to their files, in the key order of the HashMap.
        List<File> resultFiles = new ArrayList<File>(fromAPK.size());
        for (int i = 0; i < fromAPK.size(); i++) {
            String key = fromAPK.get(i);
            resultFiles.add(pkgsInDwnFolder.get(key));
        }

        return resultFiles;
    }

    /**
     * The method that loads an image from the given path into the container
     *
     * @param context
     * @param url
     * @param placeHolderImageId
     * @param errorImgId
     * @param into
     * @param callback
     */
    public static void loadImage(Context context, String url,
                                 int placeHolderImageId, int errorImgId, ImageView into,
                                 Callback callback) {

        // Loads only when images are allowed on mobile data or the active network is Wi-Fi.
        // Otherwise the view keeps its current drawable and the callback is never called.
        if (isDownloadImagesOnMobile(context) || isWifiConnected(context)) {
            if (callback == null) {
                Picasso.with(context).load(Uri.parse(url))
                        .placeholder(placeHolderImageId).error(errorImgId)
                        .into(into);
            } else {
                Picasso.with(context).load(Uri.parse(url))
                        .placeholder(placeHolderImageId).error(errorImgId)
                        .into(into, callback);
            }

        }

    }

    /**
     * Pauses and resumes the global Universal Image Loader, for example while a list is flinging.
     */
    public static void stopImageLoad() {
        ImageLoader.getInstance().pause();

    }

    public static void notifyImageLoad() {
        ImageLoader.getInstance().resume();
    }

    public static void imageLoadGame(Context context,
                                     DisplayImageOptions options, String url, ImageView iv) {

        if (isDownloadImagesOnMobile(context) || isWifiConnected(context)) {
            // With null options, the loader uses the defaults from its global configuration.
            if (options != null) {
                ImageLoader.getInstance().displayImage(url, iv, options);
            } else {
                ImageLoader.getInstance().displayImage(url, iv);
            }

        }
    }

    public static void bannarLoadGame(Context context, String url, ImageView iv) {
        // RGB_565 uses 2 bytes per pixel instead of 4, and the loading icon also stands in for an
        // empty URL.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.ic_loading)
                .showImageForEmptyUri(R.drawable.ic_loading)
                .cacheOnDisk(true).cacheInMemory(true)
                .bitmapConfig(Bitmap.Config.RGB_565).build();
        if (isDownloadImagesOnMobile(context) || isWifiConnected(context)) {
            ImageLoader.getInstance().displayImage(url, iv, options);
        }
    }

    /**
     * Is used to uninstall the apk
     *
     * @param context
     * @param packageName
     */
    public static void uninstallAPK(Context context, String packageName) {
        try {
            Intent intent = new Intent(Intent.ACTION_DELETE);
            // A "package:" URI makes ACTION_DELETE show the system uninstall prompt for that
            // package. Failures such as no handling activity are only printed.
            intent.setData(Uri.parse("package:" + packageName));
            context.startActivity(intent);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void requestAllAPKInstalledFromAppStore(Context context,
                                                          JsonHttpResponseHandler responseHandler) {
        RequestParams params = new RequestParams();
        Set<String> set = new HashSet<String>();
        List<PackageInfo> pInfo = getInstalledPackages(context);
        for (int i = 0; i < pInfo.size(); i++) {
            try {
                // Each entry is "packageName|0.0.0", so the server sees every installed package at
                // version 0.0.0; the set drops duplicate names.
                set.add(pInfo.get(i).packageName + "|" + "0.0.0");
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        params.put("package[]", set);

        // Posts to the literal path "updateUrl" through the shared async client; the response or
        // error reaches responseHandler.
        ApplicationMain.getAsyncHttpClient().post(
                "updateUrl", params,
                responseHandler);
    }

    /**
     * These preference readers default to false when the key is unset, except
     * getBooleanSharefPred, which defaults to true.
     */
    public static boolean isDeleteAPKAfterInstallation(Context context) {
        SharedPreferences sharedPrefs = PreferenceManager
                .getDefaultSharedPreferences(context);
        return sharedPrefs.getBoolean(context.getString(R.string.key_delete_apk), false);
    }

    public static boolean isDownloadFinishSoundEnable(Context context) {
        SharedPreferences sharedPrefs = PreferenceManager
                .getDefaultSharedPreferences(context);
        return sharedPrefs.getBoolean(context.getString(R.string.key_sound_finish), false);
    }

    /**
     * Reads the same key_sound_finish key as isDownloadFinishSoundEnable, so the two always agree.
     */
    public static boolean isKeySoundListRefreshEnable(Context context) {
        SharedPreferences sharedPrefs = PreferenceManager
                .getDefaultSharedPreferences(context);
        return sharedPrefs.getBoolean(context.getString(R.string.key_sound_finish), false);
    }

    public static boolean getBooleanSharefPred(Context context, String key) {
        SharedPreferences sharedPrefs = PreferenceManager
                .getDefaultSharedPreferences(context);
        return sharedPrefs.getBoolean(key, true);
    }

    public static boolean isDownloadImagesOnMobile(Context context) {
        SharedPreferences sharedPrefs = PreferenceManager
                .getDefaultSharedPreferences(context);
        return sharedPrefs.getBoolean(context.getString(R.string.key_download_images), false);
    }

    public static boolean isAutoInstallEnabled(Context context) {
        SharedPreferences sharedPrefs = PreferenceManager
                .getDefaultSharedPreferences(context);
        return sharedPrefs.getBoolean(context.getString(R.string.key_auto_install_apk), false);

    }

    public static int convertToPx(int dp, Context context) {
        // Get the screen's density scale
        float scale = context.getResources().getDisplayMetrics().density;
        // Convert the dps to pixels, based on density scale
        return (int) (dp * scale + 0.5f);
    }

    public static String humanReadableByteCount(long bytes) {
        boolean si = false;
        // si is fixed to false, so units are powers of 1024 with prefixes K, M, G, T, P, E.
        int unit = si ? 1000 : 1024;

        // Values below 1024, including negative ones, print as plain bytes, for example "512 B".
        if (bytes < unit)
            return bytes + " B";

        // exp is the whole number of 1024 powers. For 1536 bytes, log(1536)/log(1024) is about
        // 1.06, so exp is 1, the prefix is K, and 1536/1024 prints as "1.5 KB", with the default
        // locale's decimal separator.
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + "";
        return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
    }

    /**
     * The method returns width and height as array
     *
     * @param context
     * @return width and height of the display in dp
     */
    public static float[] getDisplayWidthHeigthDP(Context context) {

        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // Pixels divided by density give dp: 1080x1920 at density 3 returns {360, 640}, width
        // first.
        float dpHeight = displayMetrics.heightPixels / displayMetrics.density;
        float dpWidth = displayMetrics.widthPixels / displayMetrics.density;

        return new float[]{dpWidth, dpHeight};
    }

    /**
     * The method to start sound on Download finished only if setting is enabled
     *
     * @param context
     */
    public static void playDownloadFinishedSound(final Context context) {
        try {
            if (isDownloadFinishSoundEnable(context)) {

                // Stops and releases any earlier sound so only one player is ever held.
                if (MEDIA_PLAYER != null) {
                    MEDIA_PLAYER.stop();
                    MEDIA_PLAYER.release();
                }

                // MediaPlayer.create returns null when the resource cannot be prepared, hence the
                // check before start.
                MEDIA_PLAYER = MediaPlayer.create(context,
                        R.raw.refreshing_sound);
                if (MEDIA_PLAYER != null) {
                    MEDIA_PLAYER.start();
                }
            }

        } catch (Exception e) {
            // On any error, the player is released and cleared so the next call starts fresh.
            if (MEDIA_PLAYER != null) {
                MEDIA_PLAYER.release();
                MEDIA_PLAYER = null;
            }
        }
    }


    public static void stopDownload(Context context) {
        // Walks every visible download and asks the manager to pause each one whose integer status
        // equals STATUS_RUNNING.
        initial(context);
        final int mColumnStatusId = mDateSortedCursor
                .getColumnIndexOrThrow("status");
        final int mColumnId = mDateSortedCursor
                .getColumnIndexOrThrow("_id");
        int i = 0;
        while (mDateSortedCursor.moveToNext()) {
            int status = mDateSortedCursor.getInt(mColumnStatusId);
            String id = mDateSortedCursor.getString(mColumnId);
            // 2: download running
            if (DownloadManager.STATUS_RUNNING == status) {
                mDownloadManager.pauseDownload(Long.valueOf(id));
            }
            i++;
        }
    }

    public static void clearDB(Context context) {
        // Removes every visible download row with a non-zero id. On an empty cursor, isAfterLast
        // is already true, so nothing is removed.
        initial(context);
        final int mColoumId = mDateSortedCursor.getColumnIndexOrThrow("_id");
        mDateSortedCursor.moveToFirst();
        while (!mDateSortedCursor.isAfterLast()) {
            final long mId = mDateSortedCursor.getLong(mColoumId);
            if (mId != 0) {
                mDownloadManager.remove(mId);
            }
            mDateSortedCursor.moveToNext();

        }
    }

    public static void showToast(Context context, String msg) {

        // The first caller's context creates the Toast; later calls only swap the text and show it
        // again.
        if (mToast == null) {
            mToast = Toast
                    .makeText(context, msg, Toast.LENGTH_SHORT);
        } else {
            mToast.setText(msg);
        }
        mToast.show();
    }
    private static void initial(Context context) {
        // Each call builds a new manager and query and replaces mDateSortedCursor, so a cursor
        // from an earlier call is no longer reachable through the field.
        mDownloadManager = new DownloadManager(context.getContentResolver(),
                context.getPackageName());
        if (mDownloadManager == null) {
            System.out.println("Mdownloadmanager==null");
        }
        baseQuery = new DownloadManager.Query()
                .setOnlyIncludeVisibleInDownloadsUi(true);
        if (baseQuery == null) {
            System.out.println("baseQuery==null");
        }
        mDateSortedCursor = mDownloadManager.query(baseQuery);
        if (mDateSortedCursor == null) {
            System.out.println("mDateSortedCursor==null");
        }

    }
    /**
     * Blocking network call, so it must run off the main thread, where Android refuses network
     * access. It returns false at once when gameIds is empty, so getUpdategameIds has to be called
     * first.
     */
    public static boolean hasUpdate(){

        has=false;
        if(gameIds.size()==0) return has;
        try {

            URL url = new URL(getUpdateUrl(gameIds));
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            // Only the connect timeout is set, at 5000 ms; reading the body has no timeout here.
            conn.setConnectTimeout(5000);
            if(conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream is =conn.getInputStream();
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                int len;
                byte buffer[] = new byte[1024];
                while((len=is.read(buffer))!=-1){
                    baos.write(buffer,0,len);
                }
                // The body is decoded with the platform default charset.
                String jsonString = baos.toString();
                baos.close();
                is.close();
                JSONObject jsonObject = new JSONObject(jsonString);
                // Only a status of "0" leads to the result array being read; any other status or a
                // non-200 response gives false.
                if("0".equals(jsonObject.optString("status"))){
                    try {
                        JSONArray array = jsonObject.getJSONArray("result");
                        int size = array.length();
                        for(int i=0;i<size;i++){
                            JSONObject json = array.getJSONObject(i);
                            String gameId = json.optString("gameId");
                            String gameVersion = json.optString("packageVersion");
                            // A game counts as updatable when its stored local version is lower
                            // than the server's, for example local "3" and server "5". A missing
                            // map entry or a non-numeric version throws, which ends the loop but
                            // keeps any true already found.
                            int localVersion = Integer.parseInt((String)gameMaps.get(gameId));
                            int serverVersion = Integer.parseInt(gameVersion);
                            if(localVersion<serverVersion){
                                has=true;
                            }

                        }

                    } catch (Exception e) {
                        System.out.println("hasUpdate:"+e);
                    }

                }else{
                    has=false;

                }
            }

        } catch (JSONException e) {
            has=false;
        }catch (IOException e) {
            has=false;
        }
        return has;
    }
    /**
     * Collects the ids and stored versions of visible downloads whose package is currently
     * installed; rows with a null gameId are skipped.
     */
    public static void getUpdategameIds(Context context){
        initial(context);
        gameIds.clear();
        int mGameColumId=0;
        int mPackagenameId=0;
        int mVersionId=0;
        if(mDateSortedCursor!=null){
            mGameColumId = mDateSortedCursor
                    .getColumnIndexOrThrow("gameId");
            mPackagenameId = mDateSortedCursor.getColumnIndexOrThrow("packagename");
            mVersionId = mDateSortedCursor.getColumnIndexOrThrow("version");
        }
        mDateSortedCursor.moveToFirst();
        while (!mDateSortedCursor.isAfterLast()) {
            if(mDateSortedCursor.getString(mGameColumId)!=null){
                String mPackageName = mDateSortedCursor.getString(mPackagenameId);
                String mVersion = mDateSortedCursor.getString(mVersionId);
                // The installed package list is fetched again for every row.
                if (getInstalledPackagesNames(context).contains(mPackageName)) {
                    gameIds.add(mDateSortedCursor.getString(mGameColumId));
                    // gameMaps is not cleared, so entries from earlier calls stay and are
                    // overwritten only when the same id comes back.
                    gameMaps.put(mDateSortedCursor.getString(mGameColumId),mVersion);
                }
            }
            mDateSortedCursor.moveToNext();

        }
        mDateSortedCursor.close();
    }

    public static  boolean isWifiConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo mNet = cm.getActiveNetworkInfo();
            // True only when the active network is Wi-Fi; mobile data, other types, or no active
            // network give false.
            if (mNet != null && mNet.getType() == ConnectivityManager.TYPE_WIFI) {
                return true;
            }
        }
        return false;
    }
}
