/*
 * Handles the game-details reply (game.details). parseResponse reads the status through a scratch
 * PojoParent and, for status "0", builds a GameInfoBO from the "result" object together with the
 * whole reply. requestGame only issues the GET on the app's shared client; the getters report what
 * the last parseResponse call stored.
 */
package com.lemon.lemonhelper.helper.api.service;

import com.lemon.lemonhelper.helper.ApplicationMain;
import com.lemon.lemonhelper.helper.api.IService;
import com.lemon.lemonhelper.helper.api.pojo.GameInfoBO;
import com.lemon.lemonhelper.helper.api.pojo.PojoParent;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Descript:游戏详情 (game.details)
 */
public class GameInfos implements IService<GameInfos> {
    private final String TAG_DATA = "result";

    private String status;
    private GameInfoBO gameInfo;

    public String getStatus() {
        return status;
    }

    public GameInfoBO getGameInfo() {
        return gameInfo;
    }

    @Override
    public GameInfos parseResponse(JSONObject response) {
        PojoParent pe = new PojoParent();
        try {
            status = pe.parseStatus(response);
            if (status.equals("0")) {
                // getJSONObject throws JSONException when "result" is missing or is not an object,
                // and the catch below then leaves gameInfo unchanged.
                gameInfo = new GameInfoBO().JsonToBO(response.getJSONObject(TAG_DATA), response);
            }
        } catch (JSONException e) {
            pe.setException(e);
        } catch (ParseException e) {
            pe.setException(e);
        }
        return this;
    }

    public void requestGame(String url, AsyncHttpResponseHandler handler) {
        ApplicationMain.getAsyncHttpClient().get(url, handler);
    }
}
