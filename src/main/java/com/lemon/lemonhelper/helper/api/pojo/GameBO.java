/*
 * Holds one game's listing data parsed from JSON: type, id, name, thumbnail, download count,
 * package size, description, package name, version fields, download type and a total count.
 * JsonToBO first picks the object to read from: a "list" object directly inside results if there
 * is one, and jsonO otherwise. It then fills the fields from the keys named by the constants and
 * reads the total last, from results' "result" object. The public static getters return key names,
 * not data, so other code can read the same keys.
 */
package com.lemon.lemonhelper.helper.api.pojo;

import java.io.Serializable;
import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

public class GameBO extends PojoParent implements Serializable {

    private static final long serialVersionUID = 634406655695482567L;


    //常量项
    public static final String TYPE = "type";
    public static final String GAMEID = "gameId";
    public static final String GAMENAME = "gameName";
    public static final String THUMBNAILURL = "thumbnailUrl";
    public static final String DOWNCOUNT = "downCount";
    public static final String PACKAGESIZE = "packageSize";
    public static final String GAMEDESC = "gameDesc";
    public static final String TOTAL = "total";
    public static final String PACKAGENAME = "packageName";
    /**
     * These three keys are private, so unlike the public keys above, outside code cannot reach
     * them through this class.
     */
    private static final String DOWNLOADTYPE = "downloadType";
    private static final String PACKAGEVERSION = "packageVersion";
    private static final String PACKAGEVERSIONNAME = "packageVersionName";

    public static long getSerialVersionUID() {
        return serialVersionUID;
    }

    public static String getTYPE() {
        return TYPE;
    }

    public static String getGAMEID() {
        return GAMEID;
    }

    public static String getGAMENAME() {
        return GAMENAME;
    }

    /**
     * Returns the key for the thumbnail URL, not a URL.
     */
    public static String getTHUMBNAILURL() {
        return THUMBNAILURL;
    }

    public static String getDOWNCOUNT() {
        return DOWNCOUNT;
    }

    public static String getPACKAGESIZE() {
        return PACKAGESIZE;
    }

    //基本项
    private int type;
    private String gameId;
    private String gameName;
    private String thumbnailUrl;
    private String downCount;
    private String packageSize;
    private String gameDesc;
    private String total;
    private String packageName;
    private String downloadType;
    private String packageVersion;
    private String packageVersionName;

    /**
     * type is the only numeric field; JsonToBO reads it with optInt, so a missing or non-numeric
     * value becomes 0.
     */
    public int getType()
    {
        return type;
    }
    public void setType(int type)
    {
        this.type = type;
    }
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
    public String getDownCount() {
        return downCount;
    }
    public void setDownCount(String downCount) {
        this.downCount = downCount;
    }
    public String getPackageSize() {
        return packageSize;
    }
    public void setPackageSize(String packageSize) {
        this.packageSize = packageSize;
    }
    public String getGameDesc() {
        return gameDesc;
    }
    public void setGameDesc(String gameDesc) {
        this.gameDesc = gameDesc;
    }
    public String getThumbnailUrl() {
        return thumbnailUrl;
    }
    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }
    /**
     * total is stored as text converted from an int: a total of 42 in results' "result" object
     * becomes "42", and a missing total becomes "0".
     */
    public String getTotal() {
        return total;
    }
    public void setTotal(String total) {
        this.total = total;
    }
    public String getPackageName() {
        return packageName;
    }
    public void setPackageName(String packageName) {
        this.packageName = packageName;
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

    public GameBO() {
        super();
    }

    /**
     * Fills this instance and returns it. jsonO is the fallback source and results is both the
     * place to look for a "list" object and the holder of the "result" object with the total.
     * Errors while filling are recorded, not thrown.
     */
    public GameBO JsonToBO(JSONObject jsonO, JSONObject results)
            throws JSONException, ParseException {

        // j starts as jsonO and is replaced only when the "list" lookup below succeeds.
        JSONObject j = jsonO;
        try {
            // getJSONObject throws when results is null, or when "list" is missing or is not an
            // object; the empty catch swallows that and j keeps jsonO.
            j = results.getJSONObject("list");
        } catch (Exception e) {
            // no "list" object: keep using jsonO
        } finally{
            // Reading sits in finally, so it runs whether or not the "list" lookup succeeded.
            // optString gives "" for a missing key, so these reads throw only when j is null.
            try{
                this.setType(j.optInt(TYPE));
                this.setGameId(j.optString(GAMEID));
                this.setGameName(j.optString(GAMENAME));
                this.setThumbnailUrl(j.optString(THUMBNAILURL));
                this.setDownCount(j.optString(DOWNCOUNT));
                this.setPackageSize(j.optString(PACKAGESIZE));
                this.setGameDesc(j.optString(GAMEDESC));
                this.setPackageName(j.optString(PACKAGENAME));
                this.setPackageVersion(j.optString(PACKAGEVERSION));
                this.setPackageVersionName(j.optString(PACKAGEVERSIONNAME));
                this.setDownloadType(j.optString(DOWNLOADTYPE));
                // Set last, so if results is null or has no "result" object, every other field has
                // already been filled when the error is caught, and total keeps its earlier value
                // (null on a new instance).
                this.setTotal(String.valueOf(results.getJSONObject("result").optInt(TOTAL)));
            }catch (Exception e) {
                // The error is handed to setException and printed, and the partly filled instance
                // is still returned.
                this.setException(e);
                e.printStackTrace();
            }
        }

        return this;
    }

    @Override
    public String toString() {
        return "GameBO{" +
                "type=" + type +
                ", gameId='" + gameId + '\'' +
                ", gameName='" + gameName + '\'' +
                ", thumbnailUrl='" + thumbnailUrl + '\'' +
                ", downCount='" + downCount + '\'' +
                ", packageSize='" + packageSize + '\'' +
                ", gameDesc='" + gameDesc + '\'' +
                ", total='" + total + '\'' +
                ", packageName='" + packageName + '\'' +
                ", downloadType='" + downloadType + '\'' +
                ", packageVersion='" + packageVersion + '\'' +
                ", packageVersionName='" + packageVersionName + '\'' +
                '}';
    }
}
