/*
 * Holds the download details of one game package: address, name, size and a file extension.
 * JsonToBO reads them from a "result" object inside the given JSON when there is one, and
 * otherwise from that object itself. It also turns the package type code into an extension string.
 */
package com.lemon.lemonhelper.helper.api.pojo;

import java.io.Serializable;
import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

public class GameDownloadBO extends PojoParent implements Serializable {
    private static final String PACKAGEADDR = "packageAddr";
    private static final String PACKAGETYPE = "packageType";
    private static final String PACKAGENAME = "packageName";
    private static final String PACKAGESIZE = "packageSize";

    private String packageAddr;
    private String packageType;
    private String packageName;
    private String packageSize;

    public String getPackageAddr() {
        return packageAddr;
    }

    public void setPackageAddr(String packageAddr) {
        this.packageAddr = packageAddr;
    }

    public String getPackageType() {
        return packageType;
    }

    public void setPackageType(String packageType) {
        this.packageType = packageType;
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

    public GameDownloadBO JsonToBO(JSONObject jsonO) throws JSONException, ParseException {

        JSONObject j;
        try {
            // Falls back to jsonO itself when "result" is absent or not an object. If jsonO is
            // null, j becomes null and the reads below throw NullPointerException out of the
            // method, since nothing here catches it.
            j = jsonO.getJSONObject("result");
        } catch (Exception e) {
            j = jsonO;
        }
        this.setPackageAddr(j.optString(PACKAGEADDR));
        this.setPackageName(j.optString(PACKAGENAME));
        this.setPackageSize(j.optString(PACKAGESIZE));

        String type = j.optString(PACKAGETYPE);
        // Maps the type code to an extension: "1" gives .apk, "2" gives .ipa and "3" gives .mpk.
        // Any other value, including "" for a missing key, also gives .apk.
        switch (type) {
            case "1":
                this.setPackageType(".apk");
                break;
            case "2":
                this.setPackageType(".ipa");
                break;
            case "3":
                this.setPackageType(".mpk");
                break;
            default:
                this.setPackageType(".apk");
                break;
        }

        return this;
    }
}
