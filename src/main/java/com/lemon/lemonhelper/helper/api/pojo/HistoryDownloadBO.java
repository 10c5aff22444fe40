package com.lemon.lemonhelper.helper.api.pojo;

import android.graphics.Bitmap;

import java.text.ParseException;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A downloaded-game record. JsonToBO fills it from server JSON. Some setters return this so calls
 * can be chained; the others return void.
 */
public class HistoryDownloadBO extends PojoParent {

	private static final long 		serialVersionUID 	= 634406655695482567L;

	/**
	 * Local Members
	 */
	private Date 					dateCreated;
	private Date 					dateModified;
	private String 					description;
	private String 					downloads;
	private boolean 				featured;
	private String 					fileName;
	private String 					firmware;
	private String 					gameId;
	private String 					moudle;
	private String 					moduleId;
	private String 					name;
	private boolean 				recommended;
	private String 					size;
	private String 					sizeUnit;
	private boolean 				status;
	private String 					thumbnail;
	private String 					version;
	private String 					videoURL;
	private String 					views;
	private long 					dwnloadRefNumber;
	/**
	 * This starts as "". JsonToBO sets it with optString, which gives "" for a missing key, so it
	 * is not null after parsing unless setPackageName is passed null.
	 */
	private String 					packageName 		= "";
	private String[] images;
	private boolean hasNextPage = false;
	private int nextPage;
	private float gameRating;
	
	private String downloadDate;
	
	private Bitmap bitMap;
	
	
	
	private boolean flag=true;
	
	public Bitmap getBitMap() {
		return bitMap;
	}

	public void setBitMap(Bitmap bitMap) {
		this.bitMap = bitMap;
	}

	public boolean isFlag() {
		return flag;
	}

	public void setFlag(boolean flag) {
		this.flag = flag;
	}

	/**
	 * History Download Model Members
	 */
	
	
	public String downloadedAPKPath = null;
	public long downloadReferenceNumber = 0;
	
	
	
	
	/**
	 * JSON Keys
	 */
	public final static String DATE_CREATED = "date_created";
	public final static String DATE_MODIFIED = "date_modified";
	public final static String DESCRIPTION = "description";
	public final static String DOWNLOADS = "downloads";
	public final static String FEATURED = "featured";
	public final static String FILE_NAME = "file_name";
	public final static String FILE_TYPE = "file_ext";
	public final static String FIRMWARE = "firm_ware";
	public final static String GAME_ID = "game_id";
	public final static String MODULE = "module";
	public final static String MODULE_ID = "module_id";
	public final static String NAME = "name";
	public final static String RECOMMENDED = "recommended";
	public final static String SIZE = "size";
	public final static String SIZE_UNIT = "size_type";
	public final static String STATUS = "status";
	public final static String GAME_THUMBNAIL = "game_thumbnail";
	public final static String VERSION = "version";
	public final static String VIDEO_URL = "video_url";
	public final static String VIEWS = "views";
	public final static String GAME_PACKAGE_NAME = "package";
	public final static String URL = "url";
	public final static String GAME_IMAGES = "images";
	public final static String GAME_DATA = "data";
	public final static String NEXT_PAGE = "nextPage";

	/**
	 * Getters & Setters
	 */
	/**
	 * @return the dateCreated
	 */
	public Date getDateCreated() {
		return dateCreated;
	}

	/**
	 * @param dateCreated the dateCreated to set
	 */
	public HistoryDownloadBO setDateCreated(Date dateCreated) {
		this.dateCreated = dateCreated;
		return this;
	}

	/**
	 * @return the dateModified
	 */
	public Date getDateModified() {
		return dateModified;
	}

	/**
	 * @param dateModified the dateModified to set
	 */
	public HistoryDownloadBO setDateModified(Date dateModified) {
		this.dateModified = dateModified;
		return this;
	}

	/**
	 * @return the description
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * @param description the description to set
	 */
	public HistoryDownloadBO setDescription(String description) {
		this.description = description;
		return this;
	}

	/**
	 * @return the downloads
	 */
	public String getDownloads() {
		return downloads;
	}

	/**
	 * @param downloads the downloads to set
	 */
	public HistoryDownloadBO setDownloads(String downloads) {
		this.downloads = downloads;
		return this;
	}

	/**
	 * @return the featured
	 */
	public boolean isFeatured() {
		return featured;
	}

	/**
	 * @param featured the featured to set
	 */
	public HistoryDownloadBO setFeatured(boolean featured) {
		this.featured = featured;
		return this;
	}

	/**
	 * @return the fileName
	 */
	public String getFileName() {
		return fileName;
	}

	/**
	 * @param fileName the fileName to set
	 */
	public HistoryDownloadBO setFileName(String fileName) {
		this.fileName = fileName;
		return this;
	}

	/**
	 * @return the firmware
	 */
	public String getFirmware() {
		return firmware;
	}

	/**
	 * @param firmware the firmware to set
	 */
	public HistoryDownloadBO setFirmware(String firmware) {
		this.firmware = firmware;
		return this;
	}

	/**
	 * @return the gameId
	 */
	public String getGameId() {
		return gameId;
	}

	/**
	 * @param gameId the gameId to set
	 */
	public HistoryDownloadBO setGameId(String gameId) {
		this.gameId = gameId;
		return this;
	}

	/**
	 * @return the moudle
	 */
	public String getMoudle() {
		return moudle;
	}

	/**
	 * @param moudle the moudle to set
	 */
	public HistoryDownloadBO setMoudle(String moudle) {
		this.moudle = moudle;
		return this;
	}

	/**
	 * @return the moduleId
	 */
	public String getModuleId() {
		return moduleId;
	}

	/**
	 * @param moduleId the moduleId to set
	 */
	public HistoryDownloadBO setModuleId(String moduleId) {
		this.moduleId = moduleId;
		return this;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param name the name to set
	 */
	public HistoryDownloadBO setName(String name) {
		this.name = name;
		return this;
	}

	/**
	 * @return the recommended
	 */
	public boolean isRecommended() {
		return recommended;
	}

	/**
	 * @param recommended the recommended to set
	 */
	public HistoryDownloadBO setRecommended(boolean recommended) {
		this.recommended = recommended;
		return this;
	}

	/**
	 * @return the size
	 */
	public String getSize() {
		return size;
	}

	/**
	 * @param size the size to set
	 */
	public HistoryDownloadBO setSize(String size) {
		this.size = size;
		return this;
	}

	/**
	 * @return the sizeUnit
	 */
	public String getSizeUnit() {
		return sizeUnit;
	}

	/**
	 * @param sizeUnit the sizeUnit to set
	 */
	public HistoryDownloadBO setSizeUnit(String sizeUnit) {
		this.sizeUnit = sizeUnit;
		return this;
	}

	/**
	 * @return the status
	 */
	public boolean isStatus() {
		return status;
	}

	/**
	 * @param status the status to set
	 */
	public HistoryDownloadBO setStatus(boolean status) {
		this.status = status;
		return this;
	}

	/**
	 * @return the version
	 */
	public String getVersion() {
		return version;
	}

	/**
	 * @param version the version to set
	 */
	public HistoryDownloadBO setVersion(String version) {
		this.version = version;
		return this;
	}

	/**
	 * @return the videoURL
	 */
	public String getVideoURL() {
		return videoURL;
	}

	/**
	 * @param videoURL the videoURL to set
	 */
	public HistoryDownloadBO setVideoURL(String videoURL) {
		this.videoURL = videoURL;
		return this;
	}

	/**
	 * @return the views
	 */
	public String getViews() {
		return views;
	}

	/**
	 * @param views the views to set
	 */
	public HistoryDownloadBO setViews(String views) {
		this.views = views;
		return this;
	}

	/**
	 * @return the thumbnail with the given height appended as query parameter
	 */
	public String getThumbnail(int size) {
		// The height is appended as a query string. For example, "t.png" and 120 give
		// "t.png?height=120". A null thumbnail gives "null?height=120".
		return thumbnail+"?height="+size;
	}

	/**
	 * @return the thumbnail
	 */
	public String getThumbnail() {
		return thumbnail;
	}

	/**
	 * @param thumbnail the thumbnail to set
	 */
	public void setThumbnail(String thumbnail) {
		this.thumbnail = thumbnail;
	}

	/**
	 * @return the dwnloadRefNumber
	 */
	public long getDownloadRefNumber() {
		return dwnloadRefNumber;
	}

	/**
	 * @param dwnloadRefNumber the download reference id to set
	 */
	public void setDownloadRefNumber(long dwnloadRefNumber) {
		this.dwnloadRefNumber = dwnloadRefNumber;

	}
	/**
	 * @return the packageName
	 */
	public String getPackageName() {
		return packageName;
	}

	/**
	 * @param packageName the packageName to set
	 */
	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	/**
	 * @return the images
	 */
	public String[] getImages() {
		return images;
	}

	/**
	 * @param images the images to set
	 */
	public void setImages(String[] images) {
		this.images = images;
	}
	
	/**
	 * @return the hasNextPage
	 */
	public boolean hasNextPage() {
		// This is recomputed from nextPage on every call and overwrites the field. Only a positive
		// nextPage counts; 0, the value when the key is absent, means no further page.
		hasNextPage = (nextPage>0)? true : false;
		return hasNextPage;
	}
	
	/**
	 * @return the next page
	 */
	public int getNextPage() {
		return nextPage;
	}

	/**
	 * @param nextPage the nextPage to set
	 */
	public void setNextPage(int nextPage) {
		this.nextPage = nextPage;
	}

	/**
	 * @return the gameRating
	 */
	public float getGameRating() {
		return gameRating;
	}
	
	public String getDownloadDate() {
		return downloadDate;
	}

	public void setDownloadDate(String downloadDate) {
		this.downloadDate = downloadDate;
	}

	/**
	 * @param gameRating the gameRating to set
	 */
	public void setGameRating(float gameRating) {
		this.gameRating = gameRating;
	}

	@Override
	public String toString() {
		// Only non-null fields are printed. With all three set: "GameBO [gameId=7, name=X,
		// version=2]".
		StringBuilder builder = new StringBuilder();
		builder.append("GameBO [");
		if (gameId != null)
			builder.append("gameId=").append(gameId).append(", ");
		if (name != null)
			builder.append("name=").append(name).append(", ");
		if (version != null)
			builder.append("version=").append(version);
		builder.append("]");
		return builder.toString();
	}

	/**
	 * Fills this object from the given JSON. The "data.details" object of
	 * preParseJson is used when present, otherwise pJsonGameObj.
	 * 
	 * @throws JSONException
	 */
	public HistoryDownloadBO JsonToBO(JSONObject pJsonGameObj, JSONObject preParseJson) throws JSONException, ParseException {

		JSONObject lDetailsObj = null;
		// Any failure to reach data.details falls back to pJsonGameObj. This covers a missing key,
		// a wrong type, or a null preParseJson (NullPointerException is an Exception too).
		try {
			lDetailsObj = preParseJson.getJSONObject(GAME_DATA).getJSONObject("details");
		} catch(Exception e) {
			lDetailsObj = pJsonGameObj;
		}
		try {
			// The timestamps are in seconds and Date wants milliseconds. For example, 1400000000
			// becomes 1400000000000. getLong throws when the key is absent, which skips every
			// later field.
			this.setDateCreated(new Date(lDetailsObj.getLong(DATE_CREATED)*1000));
			this.setDateModified(new Date(lDetailsObj.getLong(DATE_MODIFIED)*1000));
			this.setDescription(lDetailsObj.optString(DESCRIPTION));
			this.setDownloads(lDetailsObj.optString(DOWNLOADS));
			try {
				// Only the exact string "1" counts as true; "true" or "2" give false. optString
				// returns "" for a missing key, so equals cannot hit null.
				this.setFeatured(lDetailsObj.optString(FEATURED).equals("1")?true:false);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Name and extension are joined with no separator added. getString throws if file_ext
			// is missing, which aborts the remaining fields.
			this.setFileName(lDetailsObj.optString(FILE_NAME)+lDetailsObj.getString(FILE_TYPE));
			this.setFirmware(lDetailsObj.optString(FIRMWARE));
			this.setGameId(lDetailsObj.optString(GAME_ID));
			this.setMoudle(lDetailsObj.optString(MODULE));
			this.setModuleId(lDetailsObj.optString(MODULE_ID));
			this.setName(lDetailsObj.optString(NAME));
			this.setRecommended(lDetailsObj.optString(RECOMMENDED).equals("1")?true:false);
			// A trailing space is appended. For example, "25" is stored as "25 ", so the size
			// reads apart from sizeUnit when the two are joined.
			this.setSize(lDetailsObj.optString(SIZE)+" ");
			this.setSizeUnit(lDetailsObj.optString(SIZE_UNIT));
			this.setStatus(lDetailsObj.optString(STATUS).equals("1")?true:false);
			this.setVersion(lDetailsObj.optString(VERSION));
			this.setVideoURL(lDetailsObj.optString(VIDEO_URL));
			this.setViews(lDetailsObj.optString(VIEWS));
			this.setThumbnail(lDetailsObj.optString(GAME_THUMBNAIL));
			this.setPackageName(lDetailsObj.optString(GAME_PACKAGE_NAME));
			// Rating comes from pJsonGameObj, not the details object. optInt drops any fraction:
			// 3.7 becomes 3.0f. A missing key gives 0.
			this.setGameRating(pJsonGameObj.optInt("rating", 0));
			this.setDownloadDate(pJsonGameObj.optString(""));
			// This is read from the top level of preParseJson; 0 if missing.
			this.setNextPage(preParseJson.optInt(NEXT_PAGE));
		} catch (Exception lE) {
			// Errors are recorded rather than thrown. Fields set before the failure stay set, and
			// later ones keep their previous values. Callers must check isExceptionRaised.
			setException(lE);
		}
		return this;
	}

	/**
	 * Fills the images of this instance from data.images[].url, but returns the gameBO argument.
	 * That argument only sees the images if it is this same object.
	 */
	public HistoryDownloadBO parseGameById(JSONObject mJson, HistoryDownloadBO gameBO) {
		try {
			JSONArray imgArray = mJson.getJSONObject("data").getJSONArray(GAME_IMAGES);
			int size = imgArray.length();
			// The array is replaced before the loop. A failure on entry i leaves entries i and
			// after as null.
			images = new String[size];
			for(int i=0;i<size;i++) {
				images[i] = imgArray.getJSONObject(i).getString(URL);
			}

		} catch (JSONException e) {
			setException(e);
		}
		return gameBO;
	}

	

}
