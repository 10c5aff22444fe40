package com.lemon.lemonhelper.helper;

import android.content.Context;
import android.graphics.Bitmap;

import com.lemon.lemonhelper.BuildConfig;
import com.lemon.lemonhelper.helper.api.pojo.GameBO;
import com.lemon.lemonhelper.helper.api.service.ServicesUtil;
import com.lemon.lemonhelper.helper.common.CandyApplication;
import com.lemon.lemonhelper.helper.util.ACache;
import com.lemon.lemonhelper.helper.util.ACacheKey;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.ResponseHandlerInterface;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import org.apache.http.Header;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The app's Application. CandyApplication's onCreate makes the gamepad manager (mController);
 * this adds the shared HTTP client, the image options and the file host's base URL.
 */
public class ApplicationMain extends CandyApplication {
    public static Context appContext;
    public static boolean isDebug = BuildConfig.DEBUG;
    /** Base URL of the portal's file host (icons, screenshots, packages), ending in "/". */
    public static String FileUrl;
    public static DisplayImageOptions options;
    /** Package name to the APK file handed to the installer. */
    public static final Map<String, File> INSTALL_APK_INFO = new HashMap<String, File>();
    public static final List<GameBO> DOWNLOAD_LIST = new ArrayList<GameBO>();
    private static AsyncHttpClient mAsyncHttpClient;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        options = new DisplayImageOptions.Builder()
                .cacheOnDisk(true).cacheInMemory(true)
                .bitmapConfig(Bitmap.Config.RGB_565).build();
        ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(this)
                .defaultDisplayImageOptions(options).build());
        // the file host's base: last run's until the portal's file.serves.url answers
        FileUrl = ACache.get(this).getAsString(ACacheKey.FILE);
        getAsyncHttpClient().get(ServicesUtil.getURLForGameTitle(0), fileServesHandler);
    }

    /** Held here: the client's responder keeps only a weak reference to its handler. */
    private final JsonHttpResponseHandler fileServesHandler = new JsonHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            if ("0".equals(response.optString("status"))) {
                FileUrl = response.optString("result");
                ACache.get(appContext).put(ACacheKey.FILE, FileUrl);
            }
        }
    };

    public static AsyncHttpClient getAsyncHttpClient() {
        if (mAsyncHttpClient == null) {
            mAsyncHttpClient = new AsyncHttpClient() {
                // The client has one context for all requests, where overlapping requests would
                // read each other's connection; each request gets its own on top of it.
                @Override
                protected RequestHandle sendRequest(DefaultHttpClient client, HttpContext httpContext,
                        HttpUriRequest uriRequest, String contentType, ResponseHandlerInterface responseHandler,
                        Context context) {
                    return super.sendRequest(client, new BasicHttpContext(httpContext), uriRequest, contentType,
                            responseHandler, context);
                }
            };
        }
        return mAsyncHttpClient;
    }

    public static String getFileUrl() {
        return FileUrl;
    }

    /** The directory downloads are saved in: lemonjoy_download on external storage. */
    public static void createSDCardDir() {
        ServicesUtil.createDefaultDownloadDir(appContext);
    }
}
