/*
 * Parses a server JSON reply into a list of game-in-category objects, and issues the GET request
 * for it. parseResponse sets status from the reply, builds the list only when status is "0", and
 * returns this. The getters then expose the status and the list, and the setters let callers
 * overwrite them. The parser never sets message, which is only read and written through its
 * accessors.
 */
package com.lemon.lemonhelper.helper.api.service;

import android.util.Log;

import com.lemon.lemonhelper.helper.ApplicationMain;
import com.lemon.lemonhelper.helper.api.IService;
import com.lemon.lemonhelper.helper.api.pojo.GameInCategoryBO;
import com.lemon.lemonhelper.helper.api.pojo.PojoParent;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameInCategory implements IService<GameInCategory> {
    private final String TAG_DATA = "result";
    private final String TAG_GAMES = "list";
    private static final String TAG = GameInCategory.class.getSimpleName();
    private String status;
    private String message;
    private List<GameInCategoryBO> gameInCategoryBOList;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<GameInCategoryBO> getListBO() {
        return gameInCategoryBOList;
    }

    public void setListBO(List<GameInCategoryBO> listBO) {
        this.gameInCategoryBOList = listBO;

    }

    @Override
    public GameInCategory parseResponse(JSONObject response) {

        PojoParent serverBO = new PojoParent();
        try {
            status = serverBO.parseStatus(response);
            // Other statuses skip parsing and keep whatever list was already held.
            if (status.equals("0")) {
                // The list is either nested as result.list or given directly as result
                JSONArray GameArrays = null;
                try {
                    GameArrays = response.getJSONObject(TAG_DATA).getJSONArray(TAG_GAMES);
                } catch (JSONException ignore) {
                }
                // This fallback is not guarded: if result is not an array either, its
                // JSONException reaches the outer catch with status still "0" and the list
                // unchanged.
                if (GameArrays == null) {
                    GameArrays = response.getJSONArray(TAG_DATA);
                }
                int size = GameArrays.length();
                Log.i(TAG, "size=" + size);
                gameInCategoryBOList = new ArrayList<>(size);
                for (int i = 0; i < size; ++i) {
                    GameInCategoryBO gameInCategoryBO = new GameInCategoryBO();
                    // Each item also gets the whole response; a ParseException stops the loop, so
                    // the list holds only the items before the failing one.
                    gameInCategoryBO.JsonToBO(GameArrays.getJSONObject(i), response);
                    gameInCategoryBOList.add(gameInCategoryBO);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return this;
    }

    /**
     * Only sends the request; the reply goes to handler, and nothing here parses it.
     */
    public void requestGameInCategory(String url, AsyncHttpResponseHandler handler) {
        ApplicationMain.getAsyncHttpClient().get(url, handler);
    }
}
