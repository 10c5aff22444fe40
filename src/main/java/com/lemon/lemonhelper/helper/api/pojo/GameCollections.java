package com.lemon.lemonhelper.helper.api.pojo;

import com.lemon.lemonhelper.helper.ApplicationMain;
import com.loopj.android.http.AsyncHttpResponseHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The portal's game collections, one entry for each collection in the reply, and the request
 * that lists them. Like the other lists, the entries sit in result.list or in result itself.
 */
public class GameCollections extends PojoParent {
	private List<GameCollections> list = new ArrayList<GameCollections>();

	/** Reads the status and, when it is "0", the entries. */
	public GameCollections parse(JSONObject response) {
		try {
			if ("0".equals(parseStatus(response))) {
				JSONObject result = response.optJSONObject("result");
				JSONArray array = result != null ? result.getJSONArray("list") : response.getJSONArray("result");
				list = new ArrayList<GameCollections>(array.length());
				for (int i = 0; i < array.length(); i++) {
					list.add(new GameCollections());
				}
			}
		} catch (JSONException e) {
			setException(e);
		}
		return this;
	}

	public List<GameCollections> getList() {
		return list;
	}

	public void requestCollections(String url, AsyncHttpResponseHandler handler) {
		ApplicationMain.getAsyncHttpClient().get(url, handler);
	}
}
