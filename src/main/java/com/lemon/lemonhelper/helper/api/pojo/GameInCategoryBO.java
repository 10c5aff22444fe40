/*
 * Holds one game as listed within a category: the ids and names of its categories, name, package
 * size, thumbnail, download count, package name, description, version fields and download type,
 * plus the total record count. JsonToBO chooses the source object, preferring the "list" object
 * nested in results' "result" object and otherwise using jsonO. It then copies each string field
 * from the keys named by the constants and reads total from results' "result" object. Unlike
 * GameBO, the list lookup goes through "result", and total is kept as an int.
 */
package com.lemon.lemonhelper.helper.api.pojo;

import android.util.Log;

import java.io.Serializable;
import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

public class GameInCategoryBO extends PojoParent implements Serializable {

    //常量

    //游戏名
    public static final String GAMENAME = "gameName";
    //游戏id
    public static final String GAMEID = "gameId";
    //游戏分类id
    public static final String GAMECATEGORYIDS = "gameCategoryIds";
    //游戏分类名称
    public static final String GAMECATEGORYNAMES = "gameCategoryNames";
    //游戏包大小
    public static final String PACKAGESIZE = "packageSize";
    //图片地址
    public static final String THUMBNAILURL = "thumbnailUrl";
    //下载数
    public static final String DOWNCOUNT = "downCount";
    //包名
    public static final String PACKAGENAME = "packageName";
    //游戏描述
    public static final String GAMEDESC = "gameDesc";
    //记录总条目
    public static final String TOTAL = "total";
    /**
     * These three keys are private, so unlike the public keys above, outside code cannot reach
     * them through this class.
     */
    private static final String DOWNLOADTYPE = "downloadType";
    private static final String PACKAGEVERSION = "packageVersion";
    private static final String PACKAGEVERSIONNAME = "packageVersionName";

    public String getGameId() {
        return gameId;
    }

    public void setGameId(String gameId) {
        this.gameId = gameId;
    }

    //游戏ID
    private String gameId;
    //游戏分类ID
    private String gameCategoryIds;
    /**
     * Category ids and names are each held as one string, exactly the text optString returns for
     * the key; nothing here splits them into separate entries.
     */
    private String gameCategoryNames;
    //游戏名称
    private String gameName;
    //游戏包大小
    private String packageSize;
    //图片地址
    private String thumbnailUrl;
    //下载数
    private String downCount;
    //包名
    private String packageName;
    //游戏描述
    private String gameDesc;
    //游戏总条目
    private int total;
    /**
     * total, declared just above, is an int filled by optInt, so a missing or non-numeric total
     * reads as 0 rather than failing.
     */
    private String downloadType;
    private String packageVersion;
    private String packageVersionName;


    public String getGameCategoryIds() {
        return gameCategoryIds;
    }

    public void setGameCategoryIds(String gameCategoryIds) {
        this.gameCategoryIds = gameCategoryIds;
    }

    public String getGameCategoryNames() {
        return gameCategoryNames;
    }

    public void setGameCategoryNames(String gameCategoryNames) {
        this.gameCategoryNames = gameCategoryNames;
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

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public String getDownCount() {
        return downCount;
    }

    public void setDownCount(String downCount) {
        this.downCount = downCount;
    }

    public String getGameDesc() {
        return gameDesc;
    }

    public void setGameDesc(String gameDesc) {
        this.gameDesc = gameDesc;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public String getDownloadType() {
        return downloadType;
    }

    public void setDownloadType(String downloadType) {
        this.downloadType = downloadType;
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

    public GameInCategoryBO() {
        super();
    }


    /**
     * Fills this instance and returns it. results must contain a "result" object for total to be
     * read, and for the nested "list" to be used in place of jsonO. Errors while filling are
     * recorded, not thrown.
     */
    public GameInCategoryBO JsonToBO(JSONObject jsonO, JSONObject results)
            throws JSONException, ParseException {
        JSONObject j;
        try {
            // Both lookups must succeed to use the nested list. A null results, a missing "result"
            // or a missing "list" all throw, and j falls back to jsonO.
            j = results.getJSONObject("result").getJSONObject("list");
        } catch (Exception e) {
            j = jsonO;
        }


        // optString gives "" for missing keys, so these reads throw only when j is null, which
        // happens when jsonO is null and the nested lookup also failed.
        try {
            this.setGameId(j.optString(GAMEID));
            this.setGameCategoryIds(j.optString(GAMECATEGORYIDS));
            this.setGameCategoryNames(j.optString(GAMECATEGORYNAMES));
            this.setGameName(j.optString(GAMENAME));
            this.setPackageSize(j.optString(PACKAGESIZE));
            this.setThumbnailUrl(j.optString(THUMBNAILURL));
            this.setDownCount(j.optString(DOWNCOUNT));
            this.setPackageName(j.optString(PACKAGENAME));
            this.setGameDesc(j.optString(GAMEDESC));
            this.setPackageVersion(j.optString(PACKAGEVERSION));
            this.setPackageVersionName(j.optString(PACKAGEVERSIONNAME));
            this.setDownloadType(j.optString(DOWNLOADTYPE));
            // Read last, so if "result" is missing, all string fields are already filled when the
            // error is caught, and total keeps its earlier value (0 on a new instance).
            this.setTotal(results.getJSONObject("result").optInt(TOTAL));

        } catch (Exception e) {
            // The error goes to setException, is logged under the tag "JsonToBO" and printed, and
            // the partly filled instance is still returned.
            this.setException(e);

            Log.i("JsonToBO", "First try catch");
            e.printStackTrace();
        }


        return this;
    }
}
