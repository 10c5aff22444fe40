/*
 * Stand-in for the SlidingMenu library (com.jeremyfeinstein.slidingmenu.lib.SlidingMenu), which
 * cannot be had here. Only the members MainActivity calls, done by the support library's
 * DrawerLayout: the activity's content becomes the drawer layout's main view and the menu layout
 * its drawer.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SlidingMenu extends DrawerLayout {
    public static final int LEFT = 0;
    public static final int TOUCHMODE_FULLSCREEN = 1;
    public static final int TOUCHMODE_NONE = 2;
    public static final int SLIDING_CONTENT = 1;

    private int gravity = GravityCompat.START;
    private int behindOffset;
    private View menu;

    public SlidingMenu(Context context) {
        super(context);
    }

    public void setMode(int mode) {
        gravity = mode == LEFT ? GravityCompat.START : GravityCompat.END;
    }

    /** TOUCHMODE_NONE keeps the user from swiping the menu open; toggle and showMenu still work. */
    public void setTouchModeAbove(int mode) {
        setDrawerLockMode(mode == TOUCHMODE_NONE ? LOCK_MODE_LOCKED_CLOSED : LOCK_MODE_UNLOCKED);
    }

    /** The width of content left showing beside the open menu. */
    public void setBehindOffset(int offset) {
        behindOffset = offset;
        if (menu != null) {
            menu.getLayoutParams().width = menuWidth();
        }
    }

    public void setFadeDegree(float degree) {
        setScrimColor(Color.argb((int) (degree * 255), 0, 0, 0));
    }

    /** Moves the activity's content into this layout and puts this layout in its place. */
    public void attachToActivity(Activity activity, int slideStyle) {
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        for (int i = 0; content.getChildCount() > 0; i++) {
            View child = content.getChildAt(0);
            content.removeViewAt(0);
            addView(child, i);
        }
        content.addView(this, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    public void setMenu(int layoutRes) {
        menu = LayoutInflater.from(getContext()).inflate(layoutRes, this, false);
        addView(menu, new DrawerLayout.LayoutParams(menuWidth(), ViewGroup.LayoutParams.MATCH_PARENT, gravity));
    }

    public void toggle() {
        if (isDrawerOpen(menu)) {
            closeDrawer(menu);
        } else {
            openDrawer(menu);
        }
    }

    public void showMenu() {
        openDrawer(menu);
    }

    private int menuWidth() {
        return getResources().getDisplayMetrics().widthPixels - behindOffset;
    }
}
