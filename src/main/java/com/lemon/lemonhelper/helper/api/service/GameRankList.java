/*
 * Parses a server JSON reply into a ranked list of games, and issues the GET request for it.
 * parseResponse reads status, builds the list only for status "0", and returns this so its getters
 * can be read at once. Setters let callers replace the status, message and list, and the parser
 * never sets message.
 */
package com.lemon.lemonhelper.helper.api.service;

import android.util.Log;

import com.lemon.lemonhelper.helper.ApplicationMain;
import com.lemon.lemonhelper.helper.api.IService;
import com.lemon.lemonhelper.helper.api.pojo.GameRankBO;
import com.lemon.lemonhelper.helper.api.pojo.PojoParent;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Descript:热榜列表
 */
public class GameRankList implements IService<GameRankList> {
    private final String TAG_DATA = "result";
    private final String TAG_GAMES = "list";
    private static final String TAG = GameRankList.class.getSimpleName();
    private String status;
    private String message;
    private List<GameRankBO> gameRankBOList;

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

    public List<GameRankBO> getList() {
        return gameRankBOList;
    }

    public void setList(List<GameRankBO> listBO) {
        this.gameRankBOList = listBO;

    }

    @Override
    public GameRankList parseResponse(JSONObject response) {

        PojoParent serverBO = new PojoParent();
        try {
            status = serverBO.parseStatus(response);
            // For {"result":{"list":[a,b,c]}} the nested lookup succeeds and the list gets 3
            // entries; for any other status the old list is kept.
            if (status.equals("0")) {
                // The list is either nested as result.list or given directly as result
                JSONArray GameArrays = null;
                try {
                    GameArrays = response.getJSONObject(TAG_DATA).getJSONArray(TAG_GAMES);
                } catch (JSONException ignore) {
                }
                if (GameArrays == null) {
                    // Reached only when result.list was absent or not an array; a JSONException
                    // here goes to the outer catch, which just prints it and leaves status as "0".
                    GameArrays = response.getJSONArray(TAG_DATA);
                }
                int size = GameArrays.length();
                Log.i("GameInCategory", "size=" + size);
                // A new list replaces the old one before any item is read, so a failure below
                // leaves a partial list rather than the previous one.
                gameRankBOList = new ArrayList<>(size);
                for (int i = 0; i < size; ++i) {
                    GameRankBO gameRankBO = new GameRankBO();
                    gameRankBO.JsonToBO(GameArrays.getJSONObject(i), response);
                    gameRankBOList.add(gameRankBO);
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
     * Reuses the app's shared async client; the handler receives the reply.
     */
    public void requestGameRankList(String url, AsyncHttpResponseHandler handler) {
        ApplicationMain.getAsyncHttpClient().get(url, handler);
    }
}
