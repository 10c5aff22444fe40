/*
 * Holds one entry of a game ranking response, together with the total count from that response.
 * JsonToBO first takes the item from the parent's result.list object and falls back to jsonO when
 * that path cannot be read. It then copies the scalar fields and the top-level total. A failure
 * while copying is handed to PojoParent's setException and logged, not thrown, so callers must
 * check that state rather than rely on an exception.
 */
package com.lemon.lemonhelper.helper.api.pojo;

import android.util.Log;

import java.io.Serializable;
import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

public class GameRankBO extends PojoParent implements Serializable{
	
	public final static String GAMEID = "gameId";
	public final static String GAMECATEGORYIDS  = "gameCategoryIds";
	public final static String GAMECATEGORYNAMES  = "gameCategoryNames";
	public final static String GAMENAME = "gameName";
	public final static String GAMEDESC = "gameDesc";
	public final static String PACKAGENAME = "packageName";
	public final static String DOWNCOUNT = "downCount";
	public final static String THUMBNAILURL = "thumbnailUrl";
	public final static String PACKAGESIZE = "packageSize";
	public final static String TOTAL = "total";
	
	/**
	 * These three keys are private, unlike the public ones above, so only JsonToBO uses these
	 * names.
	 */
	private static final String DOWNLOADTYPE = "downloadType";
	private static final String PACKAGEVERSION = "packageVersion";
	private static final String PACKAGEVERSIONNAME  = "packageVersionName";
	
	private String gameId;
	private String gameName;
	private String packageSize;
	private String thumbnailUrl;
	private String downCount;
	private String packageName;
	private String gameDesc;
	/**
	 * Unlike the other fields, total is an int read from the parent object, so it reads 0 when the
	 * parent has no total key.
	 */
	private int total;
	private String gameCategoryIds;
	private String gameCategoryNames;
	private String downloadType;
	
	private String packageVersion;
	private String packageVersionName;
	
	public String getGameId() {
		return gameId;
	}
	public void setGameId(String gameId) {
		this.gameId = gameId;
	}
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
	public String getPackageName() {
		return packageName;
	}
	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}
	public String getGameDesc() {
		return gameDesc;
	}
	public void setGameDesc(String gameDesc) {
		this.gameDesc = gameDesc;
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
	
	
	
	
	
	public GameRankBO JsonToBO(JSONObject jsonO,JSONObject parent) throws JSONException, ParseException
	{
		//use result.list of parent, falling back to jsonO
		JSONObject json =null ;
		// Any exception selects the fallback, including a missing result, a list that is an array
		// rather than an object, or a null parent.
		try
		{
			json = parent.getJSONObject("result").getJSONObject("list");
		}
		catch(Exception e)
		{
			json = jsonO ;
		}
		
		// This block is reached with json possibly null, when jsonO was null and the lookup above
		// failed; the first optString then throws a NullPointerException, which the catch below
		// absorbs.
		try
		{
			// For example, with parent {"result":{"list":{"gameId":"7"}},"total":42}, gameId
			// becomes "7", keys absent from list become empty strings, and total becomes 42.
			gameId = json.optString(GameRankBO.GAMEID);
			gameCategoryIds = json.optString(GAMECATEGORYIDS);
			gameCategoryNames = json.optString(GAMECATEGORYNAMES);
			gameName = json.optString(GameRankBO.GAMENAME);
			packageSize = json.optString(GameRankBO.PACKAGESIZE);
			thumbnailUrl = json.optString(GameRankBO.THUMBNAILURL);
			downCount = json.optString(GameRankBO.DOWNCOUNT);
			packageName = json.optString(GameRankBO.PACKAGENAME);
			gameDesc = json.optString(GameRankBO.GAMEDESC);
			packageVersion = json.optString(GameRankBO.PACKAGEVERSION);
			packageVersionName = json.optString(GameRankBO.PACKAGEVERSIONNAME);
			downloadType = json.optString(GameRankBO.DOWNLOADTYPE);
			
			
			//total is at the top level of the parent Json
			total = parent.optInt(GameRankBO.TOTAL);
			
		}
		catch(Exception e)
		{
			// The error is recorded on the object via setException and not rethrown, so fields
			// assigned before the failure keep their new values and the rest keep their old ones.
			setException(e);
			//error handling
			Log.i("JsonToBO","First try catch");
			e.printStackTrace();
		}
		
		// The same instance is returned even after a caught failure, so a caller has to check the
		// state stored by setException to tell a partial result from a complete one.
		return this;
	}

}
