/*
 * Holds one game category parsed from a JSON object: id, name, icon URL, game count and background
 * image URL, all kept as strings. A caller creates it with the no-argument constructor and then
 * calls JsonToBO, which copies the value under each constant's key into the matching field through
 * its setter. JsonToBO returns the same instance, so the call can be chained after construction.
 */
package com.lemon.lemonhelper.helper.api.pojo;

import java.io.Serializable;
import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 游戏分类Model
 * <p/>
 */
public class CategoriesBO extends PojoParent implements Serializable {

    private static final long serialVersionUID = 9113455144833682077L;
    private String gameCategoryId;
    private String categoryName;
    private String categoryIconUrl;
    /**
     * Kept as text, not a number, because JsonToBO reads it with optString; any numeric parsing is
     * up to the caller.
     */
    private String categoryGameAmount;
    private String backgroudImageUrl;

    //Const
    public static final String GAMECATEGORYID = "gameCategoryId";
    public static final String CATEGORYNAME = "categoryName";
    public static final String CATEGORYICONURL = "categoryIconUrl";
    public static final String CATEGORYGAMEAMOUNT = "categoryGameAmount";
    /**
     * The key string must match the JSON key exactly, spelling included, because JsonToBO reads
     * the background image with this constant; changing it changes which key is read.
     */
    public static final String BACKGROUNDIMAGEURL = "backgroudImageUrl";


    public String getBackgroudImageUrl() {
        return backgroudImageUrl;
    }

    public void setBackgroudImageUrl(String backgroudImageUrl) {
        this.backgroudImageUrl = backgroudImageUrl;
    }

    public String getGameCategoryId() {
        return gameCategoryId;
    }

    public void setGameCategoryId(String gameCategoryId) {
        this.gameCategoryId = gameCategoryId;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    public String getCategoryIconUrl() {
        return categoryIconUrl;
    }

    public void setCategoryIconUrl(String categoryIconUrl) {
        this.categoryIconUrl = categoryIconUrl;
    }

    public String getCategoryGameAmount() {
        return categoryGameAmount;
    }

    public void setCategoryGameAmount(String categoryGameAmount) {
        this.categoryGameAmount = categoryGameAmount;
    }

    @Override
    public String toString() {
        return "CategoriesBO{" +
                "gameCategoryId='" + gameCategoryId + '\'' +
                ", categoryName='" + categoryName + '\'' +
                ", categoryIconUrl='" + categoryIconUrl + '\'' +
                ", categoryGameAmount='" + categoryGameAmount + '\'' +
                ", backgroudImageUrl='" + backgroudImageUrl + '\'' +
                '}';
    }

    public CategoriesBO() {
        super();
    }

    /**
     * Reads only from jsonO. optString returns "" for a missing key, so each field ends up holding
     * either the key's text or "", never null.
     */
    public CategoriesBO JsonToBO(JSONObject jsonO, JSONObject results)
            throws JSONException, ParseException {
        try{
            this.setGameCategoryId(jsonO.optString(GAMECATEGORYID));
            this.setCategoryName(jsonO.optString(CATEGORYNAME));
            this.setCategoryIconUrl(jsonO.optString(CATEGORYICONURL));
            this.setCategoryGameAmount(jsonO.optString(CATEGORYGAMEAMOUNT));
            this.setBackgroudImageUrl(jsonO.optString(BACKGROUNDIMAGEURL));
        }catch (Exception e) {
            // optString does not throw for missing keys, so this is reached when jsonO itself is
            // null; the error goes to setException and the instance is still returned with its
            // fields unchanged.
            this.setException(e);
        }

        return this;
    }
}
