/*
 * Stand-in for Android-PullToRefresh's PullToRefreshBase (com.handmark.pulltorefresh.library),
 * which cannot be had here. Only the members the app calls, done by the support library's
 * SwipeRefreshLayout around the refreshable view: letting go of a pull past its threshold fires the
 * refresh listener, onRefreshComplete hides the spinner, and the pull events reach the pull
 * listener.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

public abstract class PullToRefreshBase<T extends View> extends SwipeRefreshLayout {

    public enum State {
        PULL_TO_REFRESH, REFRESHING
    }

    public interface OnRefreshListener<V extends View> {
        void onRefresh(PullToRefreshBase<V> refreshView);
    }

    public interface OnRefreshListener2<V extends View> {
        void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

        void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
    }

    public interface OnPullEventListener<V extends View> {
        void onPullEvent(PullToRefreshBase<V> refreshView, State state);
    }

    private final T refreshableView;
    private OnRefreshListener<T> refreshListener;
    private OnRefreshListener2<T> refreshListener2;
    private OnPullEventListener<T> pullEventListener;

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        refreshableView = createRefreshableView(context, attrs);
        addView(refreshableView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    public T getRefreshableView() {
        return refreshableView;
    }

    public void onRefreshComplete() {
        setRefreshing(false);
    }

    public void setOnRefreshListener(OnRefreshListener<T> listener) {
        refreshListener = listener;
    }

    public void setOnRefreshListener(OnRefreshListener2<T> listener) {
        refreshListener2 = listener;
    }

    public void setOnPullEventListener(OnPullEventListener<T> listener) {
        pullEventListener = listener;
    }

    /** The layout starts taking the touch events when a pull begins. */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean pulling = super.onInterceptTouchEvent(ev);
        if (pulling && !isRefreshing()) {
            pullEvent(State.PULL_TO_REFRESH);
        }
        return pulling;
    }

    /** Letting go past the threshold turns the spinner on: the list is refreshing from then on. */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean wasRefreshing = isRefreshing();
        boolean handled = super.onTouchEvent(ev);
        if (!wasRefreshing && isRefreshing()) {
            pullEvent(State.REFRESHING);
            if (refreshListener != null) {
                refreshListener.onRefresh(this);
            }
            if (refreshListener2 != null) {
                refreshListener2.onPullDownToRefresh(this);
            }
        }
        return handled;
    }

    private void pullEvent(State state) {
        if (pullEventListener != null) {
            pullEventListener.onPullEvent(this, state);
        }
    }
}
