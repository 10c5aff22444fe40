package com.lemon.lemonhelper.helper.util;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.lemon.lemonhelper.helper.ApplicationMain;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

/**
 * Reports this device and the app to the portal: a form with the device id (IMEI, else
 * ANDROID_ID), the model, the Android version and the app's package, posted to url. Without a url
 * there is nowhere to report to, and nothing is sent.
 */
public class ApkReportTool {

    public static void report(RequestParams params, String url, TelephonyManager tm, Context context) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        String imei = tm.getDeviceId();
        params.put("imei", TextUtils.isEmpty(imei)
                ? Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID) : imei);
        params.put("model", Build.MODEL);
        params.put("sdk", String.valueOf(Build.VERSION.SDK_INT));
        params.put("package", context.getPackageName());
        ApplicationMain.getAsyncHttpClient().post(url, params, new AsyncHttpResponseHandler());
    }
}
