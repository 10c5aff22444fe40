/*
 * Holds one game image. JsonToBO fills only imageUrl, taking the string stored under "result" in
 * the given object, and leaves gameImageId and gameId as they were.
 */
package com.lemon.lemonhelper.helper.api.pojo;

import java.io.Serializable;
import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

public class GameImageBO extends PojoParent implements Serializable {

    private static final String TAG_DATA = "result";

    public static final String GAMEIMAGEID = "gameImageId";
    public static final String GAMEID = "gameId";
    public static final String IMAGEURL = "imageUrl";

    public static String getGAMEIMAGEID() {
        return GAMEIMAGEID;
    }

    public static String getIMAGEURL() {
        return IMAGEURL;
    }

    private String gameImageId;
    private String gameId;
    private String imageUrl;

    public String getGameImageId() {
        return gameImageId;
    }

    public void setGameImageId(String gameImageId) {
        this.gameImageId = gameImageId;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getGameId() {
        return gameId;
    }

    public void setGameId(String gameId) {
        this.gameId = gameId;
    }

    public GameImageBO() {
        super();
    }

    public GameImageBO JsonToBO(JSONObject jsonO)
            throws JSONException, ParseException {
        // optString makes imageUrl "" rather than null when "result" is missing; a null jsonO
        // throws NullPointerException out of the method.
        this.setImageUrl(jsonO.optString("result"));
        return this;
    }
}
