/*
 * Static helpers that start game downloads through the app's DownloadManager and clear their
 * notifications. getDownloadUrl asks a service for a game's package info. On status "0" it caches
 * the package name, builds a file URL and hands it to startDownload. startDownload sends a GET
 * through the shared async client, and only sendResponseMessage acts on the reply: it reopens the
 * download query and enqueues a Request carrying the game's metadata. getCancelNotific walks the
 * visible downloads and cancels one notification per row. All methods share the static fields, so
 * initial must run before the manager or cursor is used.
 */
package com.lemon.lemonhelper.providers.downloads;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.lemon.lemonhelper.helper.ApplicationMain;
import com.lemon.lemonhelper.helper.adapters.EndlessAdapter;
import com.lemon.lemonhelper.helper.api.HeldJsonHttpResponseHandler;
import com.lemon.lemonhelper.helper.api.pojo.GameBO;
import com.lemon.lemonhelper.helper.api.pojo.GameDownloadBO;
import com.lemon.lemonhelper.helper.api.service.GameDownload;
import com.lemon.lemonhelper.helper.api.service.ServicesUtil;
import com.lemon.lemonhelper.helper.util.ACache;
import com.lemon.lemonhelper.providers.DownloadManager;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.ResponseHandlerInterface;

import java.io.IOException;
import java.net.URI;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.conn.ConnectionReleaseTrigger;
import org.json.JSONObject;

public class ReadApkInfo {
	private static int mColumnId;
	private static DownloadManager mDownloadManager;
	/**
	 * Replaced on every initial call; each caller closes it after use.
	 */
	private static Cursor mDateSortedCursor;
	private static DownloadManager.Query baseQuery;
	private static SystemFacade mSystemFacade;
	private static ACache mCache;

	/**
	 * Builds a new manager and a query limited to downloads visible in the downloads UI, then
	 * opens the cursor, overwriting the previous shared values.
	 */
	private static void initial(Context context) {
		mDownloadManager = new DownloadManager(context.getContentResolver(),
				context.getPackageName());
		baseQuery = new DownloadManager.Query().setOnlyIncludeVisibleInDownloadsUi(true);
		mDateSortedCursor = mDownloadManager.query(baseQuery);
	}

	public static void getCancelNotific(Activity activity) {

		// Created once from the first activity passed in and reused on later calls.
		if (mSystemFacade == null) {
			mSystemFacade = new RealSystemFacade(activity);
		}
		initial(activity);
		// getColumnIndexOrThrow throws IllegalArgumentException if the cursor has no _id column.
		mColumnId = mDateSortedCursor.getColumnIndexOrThrow("_id");

		while (mDateSortedCursor.moveToNext()) {
			String id = mDateSortedCursor.getString(mColumnId);
			System.out.println("notification == " + id);
			// Each download's row id serves as the notification id to cancel; parseLong throws
			// NumberFormatException on a non-numeric id.
			mSystemFacade.cancelNotification(Long.parseLong(id));
		}
		mDateSortedCursor.close();
	}

	public static void getDownloadUrl(final GameBO clickedBO, final Context context,
			EndlessAdapter gameAdapter) {

		String downinfourl = ServicesUtil.getdownloadurl(clickedBO.getGameId());
		final GameDownload mDownload = new GameDownload();
		JsonHttpResponseHandler handler = new HeldJsonHttpResponseHandler() {

			@Override
			public void onSuccess(JSONObject response) {
				super.onSuccess(response);

				mDownload.parseResponse(response);
				// Any other status leaves no download started, as does onFailure below.
				if (mDownload.getStatus().equals("0")) {
					GameDownloadBO mDownloadbo = mDownload.getmGameDownBO();
					String packaddr = mDownloadbo.getPackageAddr();
					String packtype = mDownloadbo.getPackageType();
					String packname = mDownloadbo.getPackageName();
					mCache = ACache.get(context);
					// cache the package name under the game name for one day
					mCache.put(clickedBO.getGameName(), packname, 86400);
					// Pieces are joined with no separator; for example, a package address "game1"
					// and type ".apk" give FileUrl + "game1.apk".
					String downurl = ApplicationMain.FileUrl + packaddr
							+ packtype;
					startDownload(downurl,context,clickedBO,packname);
				}
			}

			@Override
			public void onFailure(Throwable e, JSONObject errorResponse) {
				super.onFailure(e, errorResponse);
				System.out.println("getDownloadUrl失败");
			}

		};
		// The request is asynchronous, so the handler's callbacks run after this method returns.
		mDownload.requestDownload(downinfourl, handler);
	}

	public static void startDownload(final String downurl,final Context context,final GameBO mGameBO,
			final String packagename) {
		
		// The response body is never read; receiving a response only triggers enqueuing the real
		// download with DownloadManager.
		ApplicationMain.getAsyncHttpClient().get(downurl , new ResponseHandlerInterface() {
			
			@Override
			public void setUseSynchronousMode(boolean arg0) {
				System.out.println("setUseSynchronousMode");
			}
			
			@Override
			public void setRequestURI(URI arg0) {
				System.out.println("setRequestURI");
			}
			
			@Override
			public void setRequestHeaders(Header[] arg0) {
				System.out.println("setRequestHeaders");
			}
			
			@Override
			public void sendSuccessMessage(int arg0, Header[] arg1, byte[] arg2) {
				System.out.println("sendSuccessMessage");
			}
			
			@Override
			public void sendStartMessage() {
				System.out.println("sendStartMessage");
			}
			
			@Override
			public void sendRetryMessage() {
				System.out.println("sendRetryMessage");
				
			}
			
			@Override
			public void sendResponseMessage(HttpResponse response)
					throws IOException {
				try{
				Uri srcUri = Uri.parse(downurl);
				// The fresh cursor is used only to look up the _id column and is closed at once;
				// the manager this call creates does the enqueue.
				initial(context);
			    ApplicationMain.createSDCardDir();
				 mColumnId = mDateSortedCursor.getColumnIndexOrThrow("_id");
				 mDateSortedCursor.close();
				 DownloadManager.Request request = new DownloadManager.Request(srcUri);
				    // Files go into the lemonjoy_download folder of external public storage.
				    request.setDestinationInExternalPublicDir("lemonjoy_download","/");
				    request.setmGameName(mGameBO.getGameName());
				    request.setmPackageVersion(mGameBO.getPackageVersion());
				    request.setmPackageVersionName(mGameBO.getPackageVersionName());
				    request.setmPackageName(mGameBO.getPackageName());
				    request.setmDescription(mGameBO.getThumbnailUrl());
				    request.setmGameId(mGameBO.getGameId());
					mDownloadManager.enqueue(request);
					
					// Reached only when building and enqueuing the request threw nothing.
					ServicesUtil.setDownloadStatusPackagesNames(context);
				}catch (Exception e)
				{
					// Exceptions are logged and swallowed, so the connection handling below still
					// runs.
					Log.i("startdown","下载失败");
					
				}
				// the body stays unread: its connection goes back to the client's pool, closed
				if (response.getEntity() instanceof ConnectionReleaseTrigger) {
					((ConnectionReleaseTrigger) response.getEntity()).abortConnection();
				}
				
				
			}
			
			@Override
			public void sendProgressMessage(int arg0, int arg1) {
				System.out.println("sendProgressMessage");
			}
			
			@Override
			public void sendFinishMessage() {
				System.out.println("sendFinishMessage");
			}
			
			@Override
			public void sendFailureMessage(int arg0, Header[] arg1, byte[] arg2,
					Throwable arg3) {
				System.out.println("sendFailureMessage");
			}
			
			@Override
			public URI getRequestURI() {
				System.out.println("getRequestURI");
				return null;
			}
			
			@Override
			public Header[] getRequestHeaders() {
				System.out.println("getRequestHeaders");
				return null;
			}
		});
		
	}

}
