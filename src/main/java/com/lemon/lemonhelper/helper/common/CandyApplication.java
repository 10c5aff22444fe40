/*
 * Sets up process-wide state when the app starts. onCreate records the package name and the system
 * language, and starts a shared gamepad manager; all three are kept in static fields. initDir is a
 * separate call that builds cache paths for an external root folder, an image folder under it and
 * an internal database folder. When external storage is mounted, it creates those folders and
 * copies the bundled SQLite file from assets into the database folder, but only when that folder
 * is newly made. Other classes read the static path and device fields directly.
 */
package com.lemon.lemonhelper.helper.common;

import android.app.Application;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.belrorix.gamepad.GamePadManager;
import com.lemon.lemonhelper.helper.util.LemonHelperFile;

import java.io.File;
import java.util.Locale;

public class CandyApplication extends Application {
    public static String mCacheRootPath = "";
    public static String mCacheDatabasePath = "";
    public static String mCacheImagePath = "";
    public static String mPackageName = "";
    public static String GAME_SQLITE_NAME = "local.sqlite";
    public static GamePadManager mController = null;
    public static BluetoothSocket mBluetoothSocket = null;
    /**
     * Device type codes 0, 1 and 2; current_mode starts at 0, the same value as HID_DEVICE.
     */
    public static final int HID_DEVICE= 0;
    public static final int MOGA_DEVICE= 1;
    public static final int LEMON_DEVICE= 2;
    public int current_mode = 0;
    public static String mLanguage;
    @Override
    public void onCreate() {
        super.onCreate();
        mPackageName = getPackageName();
        // The manager is fetched with this application as context, and init is called once, right
        // after the instance is obtained.
        mController = GamePadManager.getInstance(this);
        mController.init();
        // Only the language code is kept, such as "en" or "zh", without the country.
        mLanguage = Locale.getDefault().getLanguage();
        System.out.println("language="+Locale.getDefault().getLanguage());
    }

    /**
     * True only when the state is MEDIA_MOUNTED, so a read-only mount counts as absent.
     */
    public static boolean sdCardIsExsit() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    public static void initDir(Context mContext,String mPackageName) {

        // The root path uses the static package name set in onCreate, not the mPackageName
        // parameter, so onCreate must have run first.
        mCacheRootPath = Environment.getExternalStorageDirectory() + File.separator + CandyApplication.mPackageName;
        // The database folder is a fixed internal path built from the parameter.
        mCacheDatabasePath = "/data/data" + File.separator + mPackageName + File.separator + "database";//默认的位置
        mCacheImagePath = mCacheRootPath + File.separator + "image";

        // When storage is not mounted nothing is created or copied, but the three path fields
        // above are still set.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {

            File filePath = new File(mCacheRootPath);//默认路径
            if (!filePath.exists() && !filePath.mkdirs()){
                Log.i("MainActivity", "failed to create directory");
            }

            File databasePath = new File(mCacheDatabasePath);
            // The asset database is copied only when this folder has just been created, so later
            // runs never overwrite the file already there.
            if (!databasePath.exists()) {
                if (!databasePath.mkdirs()){
                    Log.i("MainActivity", "failed to create directory");
                }
                LemonHelperFile.copyAssetsFile(mContext, GAME_SQLITE_NAME, mCacheDatabasePath);
            }
            File imagePath = new File(mCacheImagePath);
            if (!imagePath.exists() && !imagePath.mkdirs()){
                Log.i("MainActivity", "failed to create directory");
            }
        }
    }
}
