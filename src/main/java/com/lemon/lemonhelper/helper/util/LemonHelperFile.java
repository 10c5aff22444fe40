/*
 * Static helpers for external storage checks, copying bundled assets to disk, and reading or
 * writing the default SharedPreferences. copyAssetsDir walks an asset folder and hands each entry
 * that opens as a file to copyAssetsFile. It recurses into the other entries, so the destination
 * mirrors the asset tree. Each preference helper opens its own editor and calls commit, which
 * writes synchronously, so the change is on disk when the call returns.
 */
package com.lemon.lemonhelper.helper.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.StatFs;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

public class LemonHelperFile {

	public static boolean sdCardIsExsit() {
		 return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}

	/**
	 * Returns free external space in whole megabytes, or 0 when storage is not mounted. Example:
	 * 262144 available blocks of 4096 bytes make 1073741824 bytes, which two divisions by 1024
	 * turn into 1024 MB.
	 */
	public static long SDCardAvailableSize() {
		long aSize = 0;
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			//取得sdcard文件路径
			File pathFile = Environment.getExternalStorageDirectory();
			StatFs sfs = new StatFs(pathFile.getPath());
			//获取单个数据块的大小(Byte)
			long nBlocSize = sfs.getBlockSize();
			//获取可用数据块的个数
			long nAvailaBlock = sfs.getAvailableBlocks();
			// Multiplying two longs keeps large sizes from overflowing int. Integer division
			// truncates, so under 1 MB reports as 0.
			aSize = nAvailaBlock * nBlocSize / 1024 / 1024;//单位MB
		}

		return aSize;
	}

    /**
     * Reads a whole asset into a string. Returns an empty string when the asset cannot be opened
     * or read.
     */
    public static String readAssetsFile(Context mContext, String sAssetsFileName){
    	String sResult = "";

        try {
            InputStream inputStream = mContext.getAssets().open(sAssetsFileName);
            // The buffer is sized from available(), which is taken here as the whole asset length.
            int nSize = inputStream.available();
            byte[] buffer = new byte[nSize];
            inputStream.read(buffer);
            inputStream.close();
            // The asset text must be GB2312-encoded for characters outside ASCII to decode as
            // written.
            sResult = new String(buffer, "GB2312");
        } catch (IOException e) {
            e.printStackTrace();
        }

        return sResult;
    }

    /**
     * Copies an asset to sDestPath joined with the same relative name, returning true only after
     * every byte has been written. The destination folder must already exist, since no directories
     * are made here.
     */
    public static boolean copyAssetsFile(Context mContext, String sAssetsFileName, String sDestPath) {
    	boolean bResult = false;

    	try {
            InputStream inputStream = mContext.getAssets().open(sAssetsFileName);
            // An existing file at the destination is overwritten.
            FileOutputStream output = new FileOutputStream(sDestPath + File.separator + sAssetsFileName);
            byte[] buf = new byte[10240];
            int nLen = 0;
            // Copies in 10 KB chunks until read stops returning data.
            while ( (nLen=inputStream.read(buf)) > 0){
            	output.write(buf, 0, nLen);
            }
            output.close();
            inputStream.close();
            bResult = true;
        }catch (IOException e) {
            e.printStackTrace();
            bResult = false;
        }

    	return bResult;
    }


    /**
     * Copies an asset folder into sTargetFolder and keeps its path. For example, folder "a"
     * holding "a/x" and "a/b/y" yields target/a/x and target/a/b/y.
     */
    public static void copyAssetsDir(Context mContext, String sAssetsDir, String sTargetFolder)
    {
        try
        {
            File f = new File(sTargetFolder + File.separator + sAssetsDir);
            // Creates target/sAssetsDir so that copyAssetsFile can write its files into it.
            if(!f.exists() && !f.isDirectory())
                f.mkdirs();

            String[] fileNames = mContext.getAssets().list(sAssetsDir);
            for(String fileName : fileNames)
            {
            	String sAssetsName = sAssetsDir + File.separator + fileName;

                //能打开的是文件, 否则按目录递归复制
                try
                {
                	// Opening succeeds only for files; a folder throws, and the catch turns that
                	// into a recursive call. IOExceptions during the copy itself are caught inside
                	// copyAssetsFile, so they do not reach this fallback.
                	mContext.getAssets().open(sAssetsName).close();
                	copyAssetsFile(mContext, sAssetsName, sTargetFolder);
                } catch (Exception e)
                {
                    copyAssetsDir(mContext, sAssetsName, sTargetFolder);
                }
            }
        } catch (IOException e)
        {
            e.printStackTrace();
        }
    }

	/**
	 * Writes each map entry as a string in one commit; a null map still commits an empty edit.
	 */
	public static void addPreferences(Context context, Map<String, String> map){
		SharedPreferences mPerferences = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor mEditor = mPerferences.edit();

		if (map != null) {
			for (Map.Entry<String, String> entry : map.entrySet()) {
				mEditor.putString(entry.getKey(), entry.getValue());
			}
		}

		mEditor.commit();
	}

	/**
	 * 添加键值对数据
	 *
	 * @param context
	 * @param key
	 * @param value
	 */
	public static void addPreferences(Context context, String key, String value){
		SharedPreferences mPerferences = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor mEditor = mPerferences.edit();

		mEditor.putString(key, value);
		mEditor.commit();
	}

	/**
	 * 添加键值对数据
	 *
	 * @param context
	 * @param key
	 * @param value
	 */
	public static void addIntPreferences(Context context, String key, int value){
		SharedPreferences mPerferences = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor mEditor = mPerferences.edit();
		mEditor.putInt(key, value);
		mEditor.commit();
	}

	/**
	 * 读取键对应的字符串数据
	 *
	 * @param mContext
	 * @param key
	 * @return
	 */
	public static String getPreferences(Context mContext, String key) {
		SharedPreferences mPerferences = PreferenceManager
				.getDefaultSharedPreferences(mContext);

		// Returns null when the key is absent.
		return mPerferences.getString(key, null);
	}

	/**
	 * 读取键对应的整型数据
	 *
	 * @param mContext
	 * @param key
	 * @return
	 */
	public static int getIntPreferences(Context mContext, String key) {
		SharedPreferences mPerferences = PreferenceManager
				.getDefaultSharedPreferences(mContext);

		// Returns 0 when the key is absent, so a stored 0 and a missing key look the same.
		return mPerferences.getInt(key, 0);
	}

	public static void cleanPreferences(Context context){
		SharedPreferences mPerferences = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor mEditor = mPerferences.edit();

		// Removes every key in the app's default preferences file, not only keys written through
		// this class.
		mEditor.clear();
		mEditor.commit();
	}

	public static void removePreferences(Context context, String key){
		SharedPreferences mPerferences = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor mEditor = mPerferences.edit();

		// Removing a key that is not present changes nothing.
		mEditor.remove(key);
		mEditor.commit();
	}
}
