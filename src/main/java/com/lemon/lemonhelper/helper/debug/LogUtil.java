package com.lemon.lemonhelper.helper.debug;

import android.util.Log;

import com.lemon.lemonhelper.helper.ApplicationMain;

/**
 * Debug log: writes to the Android log only while ApplicationMain.isDebug is set.
 */
public class LogUtil {
    public static void i(String tag, String msg) {
        if (ApplicationMain.isDebug) {
            Log.i(tag, msg);
        }
    }
}
