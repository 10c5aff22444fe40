/*
 * Describes an available update for an installed game and runs the update check itself.
 * checkForAppUpdates gathers the installed packages on the calling thread. It then sends a GET to
 * the URL that ServicesUtil builds from the game ids on a new thread. The reply goes to the
 * UpdateAPKInterface callback, and a Message is posted to the given Handler. parse turns a reply's
 * result array into new GameUpdateBO objects keyed by package name, and leaves the object it is
 * called on unchanged.
 */
package com.lemon.lemonhelper.helper.api.pojo;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;

import com.lemon.lemonhelper.helper.api.service.ServicesUtil;
import com.lemon.lemonhelper.helper.api.service.UpdateAPKInterface;
import com.loopj.android.http.RequestParams;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameUpdateBO extends PojoParent {

	private static final long serialVersionUID = -3797524241811774511L;

	public static final String TAG = "ApkUpdateFlipperFragment";

	private static final String GAMEID = "gameId";
	private static final String GAMENAME = "gameName";
	private static final String PACKAGESIZE = "packageSize";
	private static final String DOWNLOADTYPE = "downloadType";
	private static final String PACKAGENAME = "packageName";
	private static final String PACKAGEVERSION = "packageVersion";
	private static final String PACKAGEVERSIONNAME = "packageVersionName";
	/**
	 * The JSON key is "updateWords"; only the constant name is spelled differently.
	 */
	private static final String UPDATEWOEDS = "updateWords";

	private String gameId;

	private String gameName;

	private String packageSize;

	private String downloadType;

	private String packageName;

	private String packageVersion;

	private String packageVersionName;

	private String updateWords;

	/**
	 * parse never sets the icon, so it stays null until setIcon is called.
	 */
	private Drawable icon;


	public String getGameId() {
		return gameId;
	}

	public void setGameId(String gameId) {
		this.gameId = gameId;
	}

	public String getGameName() {
		return gameName;
	}

	public void setGameName(String gameName) {
		this.gameName = gameName;
	}

	public String getPackageSize() {
		return packageSize;
	}

	public void setPackageSize(String packageSize) {
		this.packageSize = packageSize;
	}

	public String getDownloadType() {
		return downloadType;
	}

	public void setDownloadType(String downloadType) {
		this.downloadType = downloadType;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public String getPackageVersion() {
		return packageVersion;
	}

	public void setPackageVersion(String packageVersion) {
		this.packageVersion = packageVersion;
	}

	public String getPackageVersionName() {
		return packageVersionName;
	}

	public void setPackageVersionName(String packageVersionName) {
		this.packageVersionName = packageVersionName;
	}

	public String getUpdateWords() {
		return updateWords;
	}

	public void setUpdateWords(String updateWords) {
		this.updateWords = updateWords;
	}

	public Drawable getIcon() {
		return icon;
	}

	public void setIcon(Drawable icon) {
		this.icon = icon;
	}

	/**
	 * Returns at once; the network work runs on its own thread. Both responseHandler methods are
	 * called on that thread, before the Handler message is posted. Any caller that touches UI from
	 * the callback must switch threads itself.
	 */
	public void checkForAppUpdates(final Handler handler,
			final ArrayList<String> gameIds,
			final Context context,
			final UpdateAPKInterface responseHandler) {
		RequestParams params = new RequestParams();

		JSONObject obj = new JSONObject();
		Set<String> set = new HashSet<String>();
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		List<PackageInfo> pInfo = new ArrayList<PackageInfo>();

		try {
			// If the package query throws, the exception is swallowed and pInfo stays the empty
			// list created above, so the loop below does nothing.
			pInfo = ServicesUtil.getInstalledPackages(context);
		} catch (Exception e1) {
		}
		int size = pInfo.size();
		try {

			obj.put("lang", "chinese");
		} catch (JSONException e2) {
			e2.printStackTrace();
		}
		for (int i = 0; i < size; i++) {
			try {
				// Each entry has the form "packageName|versionName", for example "com.x.game|1.2";
				// because it is a Set, two identical pairs are stored once.
				set.add(pInfo.get(i).packageName + "|"
						+ pInfo.get(i).versionName);
				list.add(new BasicNameValuePair(pInfo.get(i).packageName,
						pInfo.get(i).versionName));
				obj.put(pInfo.get(i).packageName, pInfo.get(i).versionName);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
		new Thread() {

			@Override
			public void run() {
				super.run();
				URL url;
				try {
					// Only gameIds, through ServicesUtil.getUpdateUrl, determine the request URL.
					url = new URL(ServicesUtil.getUpdateUrl(gameIds));
					HttpURLConnection conn = (HttpURLConnection) url
							.openConnection();
					conn.setRequestMethod("GET");
					// Only the connect phase is limited to 5000 ms; getResponseCode and the read
					// loop below have no timeout set here.
					conn.setConnectTimeout(5000);
					if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
						InputStream is = conn.getInputStream();
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						byte[] buffer = new byte[1024];
						int len = -1;
						// Reads in 1024-byte chunks until read returns -1, so the whole body is in
						// memory before parsing.
						while ((len = is.read(buffer)) != -1) {
							baos.write(buffer, 0, len);
						}
						// ByteArrayOutputStream.toString() decodes the bytes with the platform
						// default charset.
						String jsonString = baos.toString();

						baos.close();
						is.close();

						JSONObject jsonObject = new JSONObject(jsonString);

						// A status of "0" counts as success; a missing status yields an empty
						// string and takes the failure branch.
						if ("0".equals(jsonObject.optString("status"))) {
							responseHandler.onSuccess(jsonObject);
							Message msg = new Message();
							// The Handler tells the outcomes apart by arg1: only this branch sets
							// it to 1, and every other message in this method leaves the default
							// 0.
							msg.arg1 = 1;
							handler.sendMessage(msg);
						} else {
							responseHandler.onFailure();
							Message msg = new Message();
							handler.sendMessage(msg);
						}

					} else {
						// A non-200 response posts a plain message but calls neither onSuccess nor
						// onFailure.
						Message msg = new Message();
						handler.sendMessage(msg);
					}
				} catch (MalformedURLException e) {
					// In each caught error path the Handler receives a message with arg1 0 and the
					// callback is not called.
					e.printStackTrace();
					Message msg = new Message();
					handler.sendMessage(msg);
				} catch (IOException e) {
					e.printStackTrace();
					Message msg = new Message();
					handler.sendMessage(msg);
				} catch (JSONException e) {
					e.printStackTrace();
					Message msg = new Message();
					handler.sendMessage(msg);
				}
			}

		}.start();

	}

	/**
	 * Builds new objects from json's result array and leaves this object untouched. A missing
	 * result array gives an empty map. Because getString throws on any missing key, the first
	 * incomplete element ends the loop, and the map keeps only the elements parsed before it.
	 */
	public Map<String, GameUpdateBO> parse(JSONObject json) {
		Map<String, GameUpdateBO> map = new HashMap<String, GameUpdateBO>();
		try {
			JSONArray array = json.getJSONArray("result");
			int size = array.length();
			for (int i = 0; i < size; i++) {
				JSONObject jsonObject = array.getJSONObject(i);
				GameUpdateBO bo = new GameUpdateBO();
				bo.setGameId(jsonObject.getString(GAMEID));
				bo.setPackageSize(jsonObject.getString(PACKAGESIZE));
				bo.setDownloadType(jsonObject.getString(DOWNLOADTYPE));
				bo.setGameName(jsonObject.getString(GAMENAME));
				bo.setPackageVersionName(jsonObject
						.getString(PACKAGEVERSIONNAME));
				bo.setPackageName(jsonObject.getString(PACKAGENAME));
				bo.setPackageVersion(jsonObject.getString(PACKAGEVERSION));
				bo.setUpdateWords(jsonObject.getString(UPDATEWOEDS));
				System.out.println(bo.toString());
				// Keyed by package name, so a later element with the same packageName replaces an
				// earlier one; for example, two entries for "a.b" leave only the second.
				map.put(bo.getPackageName(), bo);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return map;
	}

	/**
	 * Prints every field, icon included, which shows "null" until setIcon is called.
	 */
	@Override
	public String toString() {
		return "GameUpdateBO{" +
				"gameId='" + gameId + '\'' +
				", gameName='" + gameName + '\'' +
				", packageSize='" + packageSize + '\'' +
				", downloadType='" + downloadType + '\'' +
				", packageName='" + packageName + '\'' +
				", packageVersion='" + packageVersion + '\'' +
				", packageVersionName='" + packageVersionName + '\'' +
				", updateWords='" + updateWords + '\'' +
				", icon=" + icon +
				'}';
	}
}
