package com.lemon.lemonhelper.helper.api.service;

import android.util.Log;

import com.lemon.lemonhelper.helper.ApplicationMain;
import com.lemon.lemonhelper.helper.api.IService;
import com.lemon.lemonhelper.helper.api.pojo.GameBO;
import com.lemon.lemonhelper.helper.api.pojo.PojoParent;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Game implements IService<Game> {

    private static final String TAG = Game.class.getSimpleName();


    private final String TAG_DATA = "result";
    private final String TAG_GAMES = "list";


    private String status;
    private String message;
    private List<GameBO> listBO;

    public String getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public List<GameBO> getList() {
        return listBO;
    }
    /**
     * Returns this even on failure: status is then "1", and listBO may be null or partial.
     */
    @Override
    public Game parseResponse(JSONObject response) {
        PojoParent pe = new PojoParent();
        try {
            status = pe.parseStatus(response);
            if (status.equals("0")) {
                // The list is either nested as result.list or given directly as result
                JSONArray GameArrays = null;
                try {
                    GameArrays = response.getJSONObject(TAG_DATA).getJSONArray(TAG_GAMES);
                } catch (Exception ignore) {
                }
                // Tried only when result.list was missing. If result is not an array either, the
                // JSONException goes to the catch below, which reports the failure in status.
                if (GameArrays == null) {
                    GameArrays = response.getJSONArray(TAG_DATA);
                }

                int size = GameArrays.length();
                Log.i(TAG, "size = " + size);
                listBO = new ArrayList<>(size);
                for (int i = 0; i < size; ++i) {

                    GameBO localBO = new GameBO();
                    // A ParseException from any item stops the loop, and the catch sets status to "1".
                    localBO.JsonToBO(GameArrays.getJSONObject(i), response);
                    listBO.add(localBO);
                }
            }

        } catch (JSONException e) {
            pe.setException(e);
            status = "1";
        } catch (ParseException e) {
            pe.setException(e);
            status = "1";
        }

        return this;
    }

    /**
     * Only issues the GET. The response goes to handler, and parseResponse is not called here.
     */
    public void requestGame(String url, AsyncHttpResponseHandler handler) {


        ApplicationMain.getAsyncHttpClient().get(url, handler);
    }
}
