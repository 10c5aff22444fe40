/*
 * Holds one installed app's label, package, version name and code, and icon as plain fields.
 * Equality and hashing rest only on the package name, so hash sets and list lookups treat two
 * entries for the same package as one, whatever their other fields hold.
 */
package com.lemon.lemonhelper.helper.api.pojo;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;

/**
 * One installed app in the local-game lists. Two entries are equal when they name the same
 * package, so a package is listed once.
 */
public class UninstallBO {
	private String name;
	private String packageName;
	private String versionName;
	private int versionCode;
	private Drawable appicon;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public String getVersionName() {
		return versionName;
	}

	public void setVersionName(String versionName) {
		this.versionName = versionName;
	}

	public void setVersionCode(int versionCode) {
		this.versionCode = versionCode;
	}

	public Drawable getAppicon() {
		return appicon;
	}

	public void setAppicon(Drawable appicon) {
		this.appicon = appicon;
	}

	@Override
	public boolean equals(Object o) {
		// TextUtils.equals counts two null package names as equal, so entries without a package
		// match each other.
		return o instanceof UninstallBO && TextUtils.equals(packageName, ((UninstallBO) o).packageName);
	}

	@Override
	public int hashCode() {
		return packageName == null ? 0 : packageName.hashCode();
	}
}
