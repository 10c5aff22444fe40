/*
 * Stand-in for Umeng's analytics agent (com.umeng.analytics.MobclickAgent): analytics is not
 * rebuilt here, so the session calls the activities make do nothing.
 */
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {

    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }
}
