package com.lemon.lemonhelper.helper.data;

import com.lemon.lemonhelper.helper.api.pojo.UpdatePlatformBO;

/**
 * The app's update details (app.lastVersion) under the names MainActivity and
 * SplashScreenActivity use: the same record as UpdatePlatformBO, which holds the values.
 */
public class UpdataInfo extends UpdatePlatformBO {

    public String getVersion() {
        return getPackageVersion();
    }

    public void setVersion(String version) {
        setPackageVersion(version);
    }

    public String getVersionname() {
        return getPackageVersionName();
    }

    public void setVersionname(String versionname) {
        setPackageVersionName(versionname);
    }

    public String getUrl() {
        return getPackageAddr();
    }

    public void setUrl(String url) {
        setPackageAddr(url);
    }
}
