/*
 * Handles the download-address reply (game.download). parseResponse reads the status through a
 * scratch PojoParent and, only for status "0", builds a GameDownloadBO from the whole reply.
 * requestDownload only issues the GET on the app's shared client; parsing happens wherever the
 * handler calls parseResponse, after which the getters hold the result.
 */
package com.lemon.lemonhelper.helper.api.service;

import com.lemon.lemonhelper.helper.ApplicationMain;
import com.lemon.lemonhelper.helper.api.IService;
import com.lemon.lemonhelper.helper.api.pojo.GameDownloadBO;
import com.lemon.lemonhelper.helper.api.pojo.PojoParent;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Descript:游戏下载地址 (game.download)
 */
public class GameDownload implements IService<GameDownload> {
    private String status;
    private GameDownloadBO mGameDownBO;

    public String getStatus() {
        return status;
    }

    public GameDownloadBO getmGameDownBO() {
        return mGameDownBO;
    }

    @Override
    public GameDownload parseResponse(JSONObject response) {
        PojoParent pe = new PojoParent();
        try {
            status = pe.parseStatus(response);
            // Any other status leaves mGameDownBO as it was, which is null on a fresh object.
            if (status.equals("0")) {
                mGameDownBO = new GameDownloadBO().JsonToBO(response);
            }
        } catch (JSONException e) {
            pe.setException(e);
        } catch (ParseException e) {
            pe.setException(e);
        }
        return this;
    }

    public void requestDownload(String url, AsyncHttpResponseHandler handler) {
        ApplicationMain.getAsyncHttpClient().get(url, handler);
    }
}
