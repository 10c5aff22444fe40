/*
 * Stand-in for Android-PullToRefresh's SoundPullEventListener
 * (com.handmark.pulltorefresh.library.extras), which cannot be had here: plays the raw sound added
 * for a pull state with MediaPlayer when the list reaches that state.
 */
package com.handmark.pulltorefresh.library.extras;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.View;

import com.handmark.pulltorefresh.library.PullToRefreshBase;

import java.util.HashMap;
import java.util.Map;

public class SoundPullEventListener<V extends View> implements PullToRefreshBase.OnPullEventListener<V> {
    private final Context context;
    private final Map<PullToRefreshBase.State, Integer> sounds = new HashMap<PullToRefreshBase.State, Integer>();

    public SoundPullEventListener(Context context) {
        this.context = context;
    }

    public void addSoundEvent(PullToRefreshBase.State state, int rawRes) {
        sounds.put(state, rawRes);
    }

    @Override
    public void onPullEvent(PullToRefreshBase<V> refreshView, PullToRefreshBase.State state) {
        Integer rawRes = sounds.get(state);
        // Each event gets its own player, which is released when it completes. A sound already
        // playing is not stopped, unlike the library, which stops and releases the previous player
        // before starting the next one.
        MediaPlayer player = rawRes == null ? null : MediaPlayer.create(context, rawRes);
        if (player != null) {
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mp.release();
                }
            });
            player.start();
        }
    }
}
