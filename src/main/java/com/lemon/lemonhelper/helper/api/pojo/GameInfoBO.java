/*
 * Holds one game's detail record, keeping every value as a string under a JSON key named by the
 * public constants. JsonToBO fills the record in two steps. It first copies a fixed subset of
 * scalar fields from the item object. It then builds the screenshot URL list from the parent
 * response's result.imageArrays. Any other field changes only through its setter, and the bitmap
 * is an in-memory image that is not written out by Java serialization.
 */
package com.lemon.lemonhelper.helper.api.pojo;

import android.graphics.Bitmap;

import java.io.Serializable;
import java.text.ParseException;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameInfoBO extends PojoParent implements Serializable {

	/**
	 * These constants are the JSON key names for the fields below; they are public so other code
	 * can read or build the same keys, but JsonToBO reads only some of them.
	 */
	public final static String DEVELOPERS = "developers";
	
	public final static String GAMEID = "gameId";
	public final static String GAMECATEGORYIDS  = "gameCategoryIds";
	public final static String GAMECATEGORYNAMES  = "gameCategoryNames";
	public final static String GAMENAME = "gameName";
	public final static String GAMEDESC = "gameDesc";
	public final static String GAMEDETAIL = "gameDetail";
	public final static String PUBLISHDATE = "publishDate";
	public final static String PACKAGESIZE = "packageSize";
	public final static String PACKAGEVERSION = "packageVersion";
	public final static String PACKAGEVERSIONNAME = "packageVersionName";
	public final static String PACKAGETYPE = "packageType";
	public final static String PACKAGEADDR = "packageAddr";
	public final static String PACKAGEVIDEOADDR = "packageVideoAddr";
	public final static String THUMBNAILURL = "thumbnailUrl";
	public final static String TVTHUMBNAILURL = "tvThumbnailUrl";
	public final static String DOWNCOUNT = "downCount";
	public final static String POINTS = "points";
	public final static String ISFREE = "isFree";
	public final static String LANGUAGE = "language";
	public final static String FORCEUPDATE = "forceUpdate";
	public final static String FORCEUNINSTALL = "forceUninstall";
	public final static String DOWNLOADTYPE = "downloadType";
	public final static String ISLIMIT = "isLimit";
	public final static String ISCOLLECT = "isCollect";
	public final static String PAYINGAME = "payIngame";
	public final static String GAMEAD = "gameAd";
	public final static String ISGENUINE = "isGenuine";
	public final static String AGEGROUP = "ageGroup";
	public final static String MINIMUMVERSIONCODE = "minimumVersionCode";
	public final static String IMAGEARRAYS = "imageArrays";
	public final static String PACKAGENAME = "packageName";
	public final static String DEVICENAMES = "deviceNames";
	public final static String TYPE = "type";
	public final static String PACKET = "packet";
	
	
	/**
	 * Key of the object inside the parent response that holds imageArrays; it is private because
	 * only JsonToBO looks it up.
	 */
	private static final String GAME_INFO = "result";

	

	/**
	 * Every field is a String, numeric ones like downCount and packageSize included, because
	 * JsonToBO stores exactly what optString returns.
	 */
	private String gameId;
	private String gameName;
	private String gameDesc;
	private String gameCategoryIds;
	private String gameCategoryNames;
	private String gameDetail;
	private String publishDate;
	private String packageSize;
	private String packageVersion;
	private String packageVersionName;
	private String packageType;
	private String packageAddr;
	private String thumbnailUrl;
	private String tvThumbnailUrl;
	private String packageVideoAddr;
	private String downCount;
	private String points;
	private String isFree;
	private String language;
	private String forceUpdate;
	private String forceUninstall;
	private String downloadType;
	private String isLimit;
	private String isCollect;
	private String payIngame;
	private String gameAd;
	private String isGenuine;
	private String ageGroup;
	private String minimumVersionCode;
	/**
	 * Null until JsonToBO or setImageArrays runs; after JsonToBO it holds one entry per element of
	 * the parent's imageArrays, in the same order.
	 */
	private String[] imageArrays;
	private String developers;
	private String packageName;
	private String deviceNames;
	private String type;
	private String packet;
	
	/**
	 * Being transient, the bitmap is skipped by Java serialization, so a deserialized copy has a
	 * null bitmap and must be given one again through setBitmap.
	 */
	private transient Bitmap bitmap;

	
	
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

	public String getGameDesc() {
		return gameDesc;
	}

	public void setGameDesc(String gameDesc) {
		this.gameDesc = gameDesc;
	}

	public String getGameDetail() {
		return gameDetail;
	}

	public void setGameDetail(String gameDetail) {
		this.gameDetail = gameDetail;
	}

	public String getPublishDate() {
		return publishDate;
	}

	public void setPublishDate(String publishDate) {
		this.publishDate = publishDate;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public String getPackageSize() {
		return packageSize;
	}

	public void setPackageSize(String packageSize) {
		this.packageSize = packageSize;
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

	public String getPackageType() {
		return packageType;
	}

	public void setPackageType(String packageType) {
		this.packageType = packageType;
	}

	public String getPackageAddr() {
		return packageAddr;
	}

	public void setPackageAddr(String packageAddr) {
		this.packageAddr = packageAddr;
	}

	public String getThumbnailUrl() {
		return thumbnailUrl;
	}

	public void setThumbnailUrl(String thumbnailUrl) {
		this.thumbnailUrl = thumbnailUrl;
	}

	public String getTvThumbnailUrl() {
		return tvThumbnailUrl;
	}

	public void setTvThumbnailUrl(String tvThumbnailUrl) {
		this.tvThumbnailUrl = tvThumbnailUrl;
	}

	public String getPackageVideoAddr() {
		return packageVideoAddr;
	}

	public void setPackageVideoAddr(String packageVideoAddr) {
		this.packageVideoAddr = packageVideoAddr;
	}

	public String getDownCount() {
		return downCount;
	}

	public void setDownCount(String downCount) {
		this.downCount = downCount;
	}

	public String getPoints() {
		return points;
	}

	public void setPoints(String points) {
		this.points = points;
	}

	public String getIsFree() {
		return isFree;
	}

	public void setIsFree(String isFree) {
		this.isFree = isFree;
	}

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public String getForceUpdate() {
		return forceUpdate;
	}

	public void setForceUpdate(String forceUpdate) {
		this.forceUpdate = forceUpdate;
	}

	public String getForceUninstall() {
		return forceUninstall;
	}

	public void setForceUninstall(String forceUninstall) {
		this.forceUninstall = forceUninstall;
	}

	public String getIsCollect() {
		return isCollect;
	}

	public void setIsCollect(String isCollect) {
		this.isCollect = isCollect;
	}

	public String getIsGenuine() {
		return isGenuine;
	}

	public void setIsGenuine(String isGenuine) {
		this.isGenuine = isGenuine;
	}

	public String getDeviceNames() {
		return deviceNames;
	}

	public void setDeviceNames(String deviceNames) {
		this.deviceNames = deviceNames;
	}

	public String getIsLimit() {
		return isLimit;
	}

	public void setIsLimit(String isLimit) {
		this.isLimit = isLimit;
	}

	public String getAgeGroup() {
		return ageGroup;
	}

	public void setAgeGroup(String ageGroup) {
		this.ageGroup = ageGroup;
	}

	public String getDownloadType() {
		return downloadType;
	}

	public void setDownloadType(String downloadType) {
		this.downloadType = downloadType;
	}

	/**
	 * Returns the stored array itself, so a caller that changes an element also changes this
	 * object.
	 */
	public String[] getImageArrays() {
		return imageArrays;
	}

	public void setImageArrays(String[] imageArrays) {
		this.imageArrays = imageArrays;
	}

	public String getPayIngame() {
		return payIngame;
	}

	public void setPayIngame(String payIngame) {
		this.payIngame = payIngame;
	}

	public String getGameAd() {
		return gameAd;
	}

	public void setGameAd(String gameAd) {
		this.gameAd = gameAd;
	}

	public String getMinimumVersionCode() {
		return minimumVersionCode;
	}

	public void setMinimumVersionCode(String minimumVersionCode) {
		this.minimumVersionCode = minimumVersionCode;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getDevelopers() {
		return developers;
	}

	public void setDevelopers(String developers) {
		this.developers = developers;
	}

	public String getPacket() {
		return packet;
	}

	public void setPacket(String packet) {
		this.packet = packet;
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
	
	public Bitmap getBitmap() {
		return bitmap;
	}
	
	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	@Override
	public String toString() {
		// Prints only a subset of the fields; Arrays.toString lists the image URLs one by one and
		// prints "null" while imageArrays is unset.
		return "GameInfoBO{" +
				"gameId='" + gameId + '\'' +
				", gameName='" + gameName + '\'' +
				", gameDesc='" + gameDesc + '\'' +
				", publishDate='" + publishDate + '\'' +
				", packageSize='" + packageSize + '\'' +
				", packageVersion='" + packageVersion + '\'' +
				", packageVersionName='" + packageVersionName + '\'' +
				", thumbnailUrl='" + thumbnailUrl + '\'' +
				", packageVideoAddr='" + packageVideoAddr + '\'' +
				", downCount='" + downCount + '\'' +
				", language='" + language + '\'' +
				", imageArrays=" + Arrays.toString(imageArrays) +
				", minimumVersionCode='" + minimumVersionCode + '\'' +
				", gameCategoryNames='" + gameCategoryNames + '\'' +
				", developers='" + developers + '\'' +
				'}';
	}

	/**
	 * Fills this object in place and returns it, so a caller can write new
	 * GameInfoBO().JsonToBO(item, response). jsonO supplies the scalar fields and parent must
	 * contain result.imageArrays. If parent lacks either level, getJSONObject or getJSONArray
	 * throws JSONException after the scalar fields below have already been assigned. Fields such
	 * as packageName, isFree or forceUpdate are not read here and keep whatever a setter stored.
	 */
	public GameInfoBO JsonToBO(JSONObject jsonO, JSONObject parent) throws JSONException, ParseException {

		// optString never returns null; a key missing from jsonO yields an empty string, which
		// replaces any earlier value in the field.
		gameId = jsonO.optString(GameInfoBO.GAMEID);
		gameName = jsonO.optString(GameInfoBO.GAMENAME);
		gameDesc = jsonO.optString(GameInfoBO.GAMEDESC);
		publishDate = jsonO.optString(GameInfoBO.PUBLISHDATE);
		// The unqualified GAMECATEGORYIDS refers to the same constant as
		// GameInfoBO.GAMECATEGORYIDS; both forms resolve to one field.
		gameCategoryIds = jsonO.optString(GAMECATEGORYIDS);
		gameCategoryNames = jsonO.optString(GAMECATEGORYNAMES);
		packageSize = jsonO.optString(GameInfoBO.PACKAGESIZE);
		packageVersion = jsonO.optString(GameInfoBO.PACKAGEVERSION);
		packageVersionName = jsonO.optString(GameInfoBO.PACKAGEVERSIONNAME);
		thumbnailUrl = jsonO.optString(GameInfoBO.THUMBNAILURL);
		packageVideoAddr = jsonO.optString(GameInfoBO.PACKAGEVIDEOADDR);
		downCount = jsonO.optString(GameInfoBO.DOWNCOUNT);
		language = jsonO.optString(GameInfoBO.LANGUAGE);
		minimumVersionCode = jsonO.optString(GameInfoBO.MINIMUMVERSIONCODE);
		developers = jsonO.optString(GameInfoBO.DEVELOPERS);
		
		// The image list is taken from the parent response rather than from jsonO, so every object
		// filled from the same parent gets the same URLs.
		JSONArray JsonImageArray = parent.getJSONObject(GameInfoBO.GAME_INFO).getJSONArray(
				GameInfoBO.IMAGEARRAYS);

		final int ImageSize = JsonImageArray.length();
		// The array is sized to the JSON array exactly; an empty imageArrays gives a zero-length
		// array, not null.
		imageArrays = new String[ImageSize];

		
		for (int i = 0; i < ImageSize; i++) {
			// Each element must be a JSON object, or getJSONObject throws; in that case
			// imageArrays is already assigned and keeps the entries filled so far, with null in
			// the rest.
			final JSONObject JsonImage = JsonImageArray.getJSONObject(i);
			// For example, [{"imageUrl":"a"},{"imageUrl":"b"}] gives {"a","b"}; an element without
			// imageUrl contributes an empty string.
			imageArrays[i] = JsonImage.optString("imageUrl");
			
		}
		
		

		return this;
	}

}
