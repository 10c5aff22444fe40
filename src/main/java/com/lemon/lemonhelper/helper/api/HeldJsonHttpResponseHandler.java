package com.lemon.lemonhelper.helper.api;

import com.loopj.android.http.JsonHttpResponseHandler;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * A JsonHttpResponseHandler that is held until its request finishes. The HTTP client reaches its
 * handler only through a weak reference, so a handler that nothing else holds could be collected
 * and its reply dropped.
 */
public class HeldJsonHttpResponseHandler extends JsonHttpResponseHandler {
    private static final Set<HeldJsonHttpResponseHandler> WAITING =
            Collections.synchronizedSet(new HashSet<HeldJsonHttpResponseHandler>());

    public HeldJsonHttpResponseHandler() {
        WAITING.add(this);
    }

    @Override
    public void onFinish() {
        WAITING.remove(this);
    }
}
