package com.lemon.lemonhelper.helper.adapters;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

/**
 * Shows the rows of a wrapped adapter and, while appending is on, one pending row after them
 * (getPendingView). When the pending row comes into view, cacheInBackground fetches more: on a
 * worker thread when running in the background, after which appendCachedData adds it on the main
 * thread; otherwise on the main thread once the row is laid out, and the app calls onDataReady
 * when its own load is in. A false answer or an exception that onException does not excuse stops
 * appending.
 * Subclasses bind their data rows themselves and then call super.getView, which hands back the row
 * it is given; the wrapped adapter makes a row only when none is given.
 */
public abstract class EndlessAdapter extends BaseAdapter {
    private static final String TAG = "EndlessAdapter";

    private final ListAdapter wrapped;
    private final Handler handler;
    private boolean keepOnAppending = true;
    private boolean runInBackground = true;
    private View pendingView;

    public EndlessAdapter(ListAdapter wrapped, Context context) {
        this.wrapped = wrapped;
        handler = new Handler(context.getMainLooper());
        // Changes made through the wrapped adapter reach the list showing this one.
        wrapped.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                notifyDataSetInvalidated();
            }
        });
    }

    protected abstract boolean cacheInBackground() throws Exception;

    protected abstract void appendCachedData();

    protected abstract View getPendingView(ViewGroup parent);

    /** Whether appending goes on after e; by default it stops. */
    protected boolean onException(View pendingView, Exception e) {
        Log.e(TAG, "Exception in cacheInBackground()", e);
        return false;
    }

    protected ListAdapter getWrappedAdapter() {
        return wrapped;
    }

    public void setRunInBackground(boolean runInBackground) {
        this.runInBackground = runInBackground;
    }

    public void stopAppending() {
        setKeepOnAppending(false);
    }

    public void restartAppending() {
        setKeepOnAppending(true);
    }

    /** The data fetched for the pending row is in: it is appended and the pending row is fetched for anew. */
    public void onDataReady() {
        pendingView = null;
        appendCachedData();
        notifyDataSetChanged();
    }

    private void setKeepOnAppending(boolean keep) {
        if (keepOnAppending != keep) {
            keepOnAppending = keep;
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return wrapped.getCount() + (keepOnAppending ? 1 : 0);
    }

    @Override
    public Object getItem(int position) {
        return position < wrapped.getCount() ? wrapped.getItem(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position < wrapped.getCount() ? wrapped.getItemId(position) : -1;
    }

    @Override
    public int getViewTypeCount() {
        return wrapped.getViewTypeCount();
    }

    @Override
    public int getItemViewType(int position) {
        return position < wrapped.getCount() ? wrapped.getItemViewType(position) : IGNORE_ITEM_VIEW_TYPE;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return position < wrapped.getCount() && wrapped.isEnabled(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (position < wrapped.getCount()) {
            return convertView != null ? convertView : wrapped.getView(position, null, parent);
        }
        if (pendingView == null) {
            pendingView = getPendingView(parent);
            if (runInBackground) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        final Object result = fetch();
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                cached(result);
                                onDataReady();
                            }
                        });
                    }
                }).start();
            } else {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        cached(fetch());
                    }
                });
            }
        }
        return pendingView;
    }

    /** What cacheInBackground answered, or what it threw. */
    private Object fetch() {
        try {
            return cacheInBackground();
        } catch (Exception e) {
            return e;
        }
    }

    private void cached(Object result) {
        boolean more = result instanceof Exception ? onException(pendingView, (Exception) result) : (Boolean) result;
        if (!more) {
            stopAppending();
        }
    }
}
