/*
 * Builds signed request URLs for a game portal API. Each of the sixteen names in Parameters has a
 * matching value field. getUrl joins every non-empty value as name=value in that fixed order.
 * getSignUrl does the same for the names NeedToSign accepts, and getSign strips punctuation from
 * that result, wraps it in SignCode at both ends and returns its MD5 hex. getfinalUrl joins
 * BaseUrl, the query and the sign; the getUrlBy... style helpers each fill a fresh instance with
 * one API method's fields and a current timestamp.
 */
package com.lemon.lemonhelper.helper.api;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.lemon.lemonhelper.helper.ApplicationMain;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UrlParameters {
    private static final String SignCode = "SIGN_SECRET_PLACEHOLDER";
    /**
     * Must end in "?", because getfinalUrl appends the query directly after it.
     */
    private static String BaseUrl = "";
    /**
     * Read from ApplicationMain when the instance is built; only getChannelID uses it.
     */
    private Context mContext = ApplicationMain.appContext;

    private String appkey = "appkey";
    private String categoryId = "categoryId";
    private String channel = "channel";
    private String count = "count";
    private String gameId = "gameId";
    private String gameIds = "gameIds";
    private String locale = "locale";
    private String messageFormat = "messageFormat";
    private String method = "method";
    private String pageIndex = "pageIndex";
    private String packageVersion="packageVersion";
    private String ranklistType = "ranklistType";
    private String source = "source";
    private String timestamp = "timestamp";
    private String type = "type";
    private String version = "version";
    /**
     * This order sets the order of pairs in both the query and the signed string, and must match
     * the Values arrays in getSignUrl and getUrl index for index.
     */
    private String[] Parameters = {appkey, categoryId, channel, count, gameId, gameIds, locale, messageFormat, method,
            pageIndex, packageVersion, ranklistType, source, timestamp, type, version};
    /**
     * An empty string means unset: getUrl and getSignUrl skip any parameter whose value equals "".
     */
    private String appkeyValue = "";
    private String categoryIdValue = "";
    private String channelValue = "";
    private String countValue = "";
    private String gameIdValue = "";
    private String gameIdsValue = "";
    private String localeValue = "";
    private String messageFormatValue = "";
    private String methodValue = "";
    private String pageIndexValue = "";
    private String packageVersionValue = "";
    private String ranklistTypeValue = "";
    private String sourceValue = "";
    private String timestampValue = "";
    private String typeValue = "";
    private String versionValue = "";

    /**
     * Every construction reassigns the static BaseUrl, so the most recently built instance decides
     * the base for all instances.
     */
    public UrlParameters() {
        if (ApplicationMain.isDebug) {
            BaseUrl = "http://192.168.1.157:6669/game2/direct?";
        } else {
            BaseUrl = "http://api.game-portal.example:6638/game2/direct?";
        }
        // -Dlemonhelper.portal=http://127.0.0.1:<port> points the app at a portal on this machine
        if (System.getProperty("lemonhelper.portal") != null) {
            BaseUrl = System.getProperty("lemonhelper.portal") + "/game2/direct?";
        }
    }

    public String getAppkeyValue() {
        return appkeyValue;
    }

    public void setAppkeyValue(String appkeyValue) {
        this.appkeyValue = appkeyValue;
    }

    public String getCategoryIdValue() {
        return categoryIdValue;
    }

    public void setCategoryIdValue(String categoryIdValue) {
        this.categoryIdValue = categoryIdValue;
    }

    public String getChannelValue() {
        return channelValue;
    }

    public void setChannelValue(String channelValue) {
        this.channelValue = channelValue;
    }

    public String getCountValue() {
        return countValue;
    }

    public void setCountValue(String countValue) {
        this.countValue = countValue;
    }

    public String getGameIdValue() {
        return gameIdValue;
    }

    public void setGameIdValue(String gameIdValue) {
        this.gameIdValue = gameIdValue;
    }

    public String getGameIdsValue() {
        return gameIdsValue;
    }

    public void setGameIdsValue(String gameIdsValue) {
        this.gameIdsValue = gameIdsValue;
    }

    public String getLocaleValue() {
        return localeValue;
    }

    public void setLocaleValue(String localValue) {
        this.localeValue = localValue;
    }

    public String getMessageFormatValue() {
        return messageFormatValue;
    }

    public void setMessageFormatValue(String messageFormatValue) {
        this.messageFormatValue = messageFormatValue;
    }

    public String getMethodValue() {
        return methodValue;
    }

    public void setMethodValue(String methodValue) {
        this.methodValue = methodValue;
    }

    public String getPageIndexValue() {
        return pageIndexValue;
    }

    public void setPageIndexValue(String pageIndexValue) {
        this.pageIndexValue = pageIndexValue;
    }

    public String getPackageVersionValue() {
        return packageVersionValue;
    }

    public void setPackageVersionValue(String packageVersionValue) {
        this.packageVersionValue = packageVersionValue;
    }

    public String getranklistTypeValue() {
        return ranklistTypeValue;
    }

    public void setranklistTypeValue(String ranklistTypeValue) {
        this.ranklistTypeValue = ranklistTypeValue;
    }

    public String getSourceValue() {
        return sourceValue;
    }

    public void setSourceValue(String sourceValue) {
        this.sourceValue = sourceValue;
    }

    public String getTimestampValue() {
        return timestampValue;
    }

    public void setTimestampValue(String timestampValue) {
        this.timestampValue = timestampValue;
    }

    public String getTypeValue() {
        return typeValue;
    }

    public void setTypeValue(String typeValue) {
        this.typeValue = typeValue;
    }

    public String getVersionValue() {
        return versionValue;
    }

    public void setVersionValue(String versionValue) {
        this.versionValue = versionValue;
    }

    public String getSignUrl() {
        String[] Values = {getAppkeyValue(), getCategoryIdValue(), getChannelValue(), getCountValue(), getGameIdValue(), getGameIdsValue(), getLocaleValue(), getMessageFormatValue(), getMethodValue(),
                getPageIndexValue(), getPackageVersionValue(), getranklistTypeValue(), getSourceValue(), getTimestampValue(), getTypeValue(), getVersionValue()};
        StringBuffer Url = new StringBuffer();
        for (int i = 0; i < Parameters.length; i++) {
            // Only set values whose name NeedToSign accepts enter the signed string, so channel,
            // count, gameIds, pageIndex, packageVersion, ranklistType and type are sent but not
            // signed.
            if (!Values[i].equals("") && NeedToSign(Parameters[i])) {
                Url.append(Parameters[i]);
                Url.append("=");
                Url.append(Values[i]);
                // A separator follows each included pair except one at the last index (version);
                // e.g. appkey=a, method=m and version=1 give appkey=a&method=m&version=1.
                if (i < Parameters.length - 1) {
                    Url.append("&");
                }
            }
        }

        return Url.toString();

    }

    public String getSign() {
        // The filter runs before SignCode is added and removes characters such as & and = from the
        // pairs; e.g. appkey=a&version=1.0 becomes appkeyaversion1.0 before wrapping.
        String beforesign = stringFilter(getSignUrl());
        StringBuffer sign = new StringBuffer(beforesign);
        // SignCode goes on both ends, so for a filtered string s the digest input is SignCode + s
        // + SignCode.
        sign.insert(0, SignCode);
        sign.append(SignCode);

        return MD5sign(sign.toString());

    }

    public String stringFilter(String str) {
        String regEx = "[`~!@#$%^&*()+=|{}':;'\\[\\]<>/?~！@#￥%……&*（）——+|{}【】‘；：”“’。，、？]";
        Pattern p = Pattern.compile(regEx);
        Matcher m = p.matcher(str);
        return m.replaceAll("").trim();
    }

    /**
     * Returns lowercase hex, 32 characters for the 16 bytes of an MD5 digest.
     */
    public static String MD5sign(String string) {
        final byte[] hash;
        try {
            hash = MessageDigest.getInstance("MD5").digest(string.getBytes("UTF-8"));
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("Huh, MD5 should be supported?", e);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("Huh, UTF-8 should be supported?", e);
        }

        StringBuilder hex = new StringBuilder(hash.length * 2);
        for (byte b : hash) {
            // The & 0xFF turns each signed byte into 0–255, e.g. byte -1 prints as ff. Values
            // under 0x10 get a leading zero so every byte takes two digits, e.g. 0x0A gives "0a".
            if ((b & 0xFF) < 0x10)
                hex.append("0");
            hex.append(Integer.toHexString(b & 0xFF));
        }
        return hex.toString();
    }

    public String getfinalUrl() {
        return BaseUrl + getUrl() + "&sign=" + getSign();
    }

    public String getUrl() {
        String[] Values = {getAppkeyValue(), getCategoryIdValue(), getChannelValue(), getCountValue(), getGameIdValue(), getGameIdsValue(), getLocaleValue(), getMessageFormatValue(), getMethodValue(),
                getPageIndexValue(), getPackageVersionValue(), getranklistTypeValue(), getSourceValue(), getTimestampValue(), getTypeValue(), getVersionValue()};
        StringBuffer Url = new StringBuffer();
        for (int i = 0; i < Parameters.length; i++) {
            // Unlike getSignUrl, every non-empty value is included, and values are appended
            // exactly as set, without encoding.
            if (!Values[i].equals("")) {
                Url.append(Parameters[i]);
                Url.append("=");
                Url.append(Values[i]);
                if (i < Parameters.length - 1) {
                    Url.append("&");
                }
            }
        }
        return Url.toString();
    }

    public boolean NeedToSign(String perameter) {
        if (perameter.equals(appkey) || perameter.equals(locale) || perameter.equals(method) || perameter.equals(source) || perameter.equals(version)
                || perameter.equals(timestamp) || perameter.equals(messageFormat) || perameter.equals(gameId) || perameter.equals(categoryId)) {
            return true;
        } else {
            return false;
        }
    }

    public String getUrlBygameId(String gameId) {
        // Works on a new instance, so this object's fields stay untouched and each call gets its
        // own timestamp.
        UrlParameters Url = new UrlParameters();
        Url.setAppkeyValue("YOUR_APP_KEY");
        Url.setMessageFormatValue("json");
        Url.setLocaleValue("zh_CN");
        Url.setVersionValue("1.0");
        // The timestamp is milliseconds since the epoch as a decimal string and is part of the
        // signed set.
        Url.setTimestampValue(String.valueOf(System.currentTimeMillis()));
        Url.setSourceValue("3");
        Url.setMethodValue("game.details");
        Url.setGameIdValue(gameId);
        return Url.getfinalUrl();
    }

    public String getDownloadUrl(String gameId) {
        UrlParameters Url = new UrlParameters();
        Url.setAppkeyValue("YOUR_APP_KEY");
        Url.setMessageFormatValue("json");
        Url.setLocaleValue("zh_CN");
        Url.setVersionValue("1.0");
        Url.setTimestampValue(String.valueOf(System.currentTimeMillis()));
        Url.setSourceValue("3");
        Url.setMethodValue("game.download");
        Url.setGameIdValue(gameId);
        return Url.getfinalUrl();
    }

    public String getUrlByCategoryId(String categoryId) {
        UrlParameters Url = new UrlParameters();
        Url.setAppkeyValue("YOUR_APP_KEY");
        Url.setMessageFormatValue("json");
        Url.setLocaleValue("zh_CN");
        Url.setVersionValue("1.0");
        Url.setTimestampValue(String.valueOf(System.currentTimeMillis()));
        Url.setSourceValue("3");
        // Page 1, count 0 and ranklist type 1 are sent but not signed; categoryId is the only
        // value specific to this method that enters the sign.
        Url.setPageIndexValue("1");
        Url.setCountValue("0");
        Url.setranklistTypeValue("1");
        Url.setMethodValue("game.category");
        Url.setCategoryIdValue(categoryId);
        return Url.getfinalUrl();
    }

    public String getUpdateUrl(ArrayList<String> gameIds) {
        UrlParameters Url = new UrlParameters();
        Url.setAppkeyValue("YOUR_APP_KEY");
        Url.setMessageFormatValue("json");
        Url.setLocaleValue("zh_CN");
        Url.setVersionValue("1.0");
        Url.setTimestampValue(String.valueOf(System.currentTimeMillis()));
        Url.setMethodValue("game.lastVersion");
        Url.setSourceValue("3");
        Url.setTypeValue("1");
        // Joins ids with commas and no trailing comma; e.g. ["12","34"] gives "12,34". An empty
        // list gives "", which getUrl then leaves out.
        String games = "";
        for (int i = 0; i < gameIds.size(); i++) {
            if (i == gameIds.size() - 1) {
                games = games + gameIds.get(i);
            } else {
                games = games + gameIds.get(i) + ",";
            }
        }
        Url.setGameIdsValue(games);

        return Url.getfinalUrl();
    }

    public String getNewPlatform(String CurrentVersion) {
        UrlParameters Url = new UrlParameters();
        Url.setAppkeyValue("YOUR_APP_KEY");
        Url.setMessageFormatValue("json");
        Url.setLocaleValue("zh_CN");
        Url.setVersionValue("1.0");
        Url.setTimestampValue(String.valueOf(System.currentTimeMillis()));
        Url.setSourceValue("3");
        Url.setMethodValue("app.lastVersion");
        Url.setChannelValue(getChannelID());
        Url.setPackageVersionValue(CurrentVersion);


        // No field changes between the printed call and the returned one, so both produce the same
        // URL and sign.
        if (ApplicationMain.isDebug) {
            System.out.println(Url.getfinalUrl());
        }

        return Url.getfinalUrl();
    }

    /**
     * Debug builds use a fixed channel. Otherwise the integer meta-data entry is read from the
     * application's manifest, with the same fixed value used if the package lookup fails. A
     * missing key makes Bundle.getInt return 0, giving channel "0".
     */
    private String getChannelID() {
        String mChannelId;
        if (ApplicationMain.isDebug) {
            mChannelId = "100000";
        } else {
            try {
                ApplicationInfo mInfo = mContext.getPackageManager().getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA);
                mChannelId = String.valueOf(mInfo.metaData.getInt("UMENG_CHANNEL"));
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                mChannelId = "100000";
            }
        }
        return mChannelId;
    }

}
