/*
 * Stand-in for zhy's percent-support PercentRelativeLayout (com.zhy.android.percent.support),
 * which cannot be had here: the layouts that use it get a plain RelativeLayout.
 */
package com.zhy.android.percent.support;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class PercentRelativeLayout extends RelativeLayout {

    public PercentRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
