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
     * Returns this even on failure, and status and listBO may then be null.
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
                // Tried only when result.list was missing. Both lookups swallow every exception.
                if (GameArrays == null) {
                    try {
                        GameArrays = response.getJSONArray(TAG_DATA);
                    } catch (Exception ignore) {
                    }
                }

                // If neither shape matched, GameArrays is null, and the NullPointerException
                // thrown here is not caught by this method.
                int size = GameArrays.length();
                Log.i(TAG, "size = " + size);
                listBO = new ArrayList<>(size);
                for (int i = 0; i < size; ++i) {

                    GameBO localBO = new GameBO();
                    // A ParseException from any item stops the loop. listBO keeps the items parsed
                    // before it, without the failing one.
                    localBO.JsonToBO(GameArrays.getJSONObject(i), response);
                    listBO.add(localBO);
                }
            }

        } catch (JSONException e) {
            pe.setException(e);
        } catch (ParseException e) {
            pe.setException(e);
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
