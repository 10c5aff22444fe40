/*
 * Carries the description of an application update package, filled from a JSON response by
 * JsonToBO and read back through plain getters. Parsing reads from one details object chosen from
 * the two arguments. Any failure is stored with the inherited setException instead of being
 * thrown, so callers should check isExceptionRaised after parsing.
 */
package com.lemon.lemonhelper.helper.api.pojo;

import java.io.Serializable;
import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdatePlatformBO  extends PojoParent implements Serializable{

	private String packageAddr;
	private String packageSize;
	private String packageName;
	private String packageVersion;
	private String packageVersionName;
	private String packageWords;
	private String forceUpdate;
	/**
	 * These JSON key names used by JsonToBO are per-instance fields rather than static constants,
	 * and each equals the name of the field it fills.
	 */
	private  String PACKAGEADDR ="packageAddr";
	private  String PACKAGESIZE ="packageSize";
	private  String PACKAGENAME ="packageName";
	private  String PACKAGEVERSION ="packageVersion";
	private  String PACKAGEVERSIONNAME ="packageVersionName";
	private  String PACKAGEWORDS ="packageWords";
	private  String FORCEUPDATE ="forceUpdate";
	
	public String getPackageAddr() {
		return packageAddr;
	}
	public void setPackageAddr(String packageAddr) {
		this.packageAddr = packageAddr;
	}
	public String getPackageSize() {
		return packageSize;
	}
	public void setPackageSize(String packageSize) {
		this.packageSize = packageSize;
	}
	public String getPackageName() {
		return packageName;
	}
	public void setPackageName(String packageName) {
		this.packageName = packageName;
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
	public String getPackageWords() {
		return packageWords;
	}
	public void setPackageWords(String packageWords) {
		this.packageWords = packageWords;
	}
	public String getForceUpdate() {
		return forceUpdate;
	}
	public void setForceUpdate(String forceUpdate) {
		this.forceUpdate = forceUpdate;
	}
	public UpdatePlatformBO JsonToBO(JSONObject obj,JSONObject jsonObj) throws JSONException,ParseException{

	JSONObject lDetailsObj =null;
	
	
	// The list object inside jsonObj is preferred; if jsonObj is null or has no list object, the
	// exception is swallowed and obj is used instead.
	try
	{
		lDetailsObj= jsonObj.getJSONObject("list");
	}
	catch(Exception ex)
	{
		lDetailsObj=obj;
	}
	
		try {			
			
			// optString yields an empty string for a missing key, so absent values become empty
			// rather than null, and forceUpdate is kept as text exactly as received.
			this.setPackageAddr(lDetailsObj.optString(PACKAGEADDR));
			this.setPackageSize(lDetailsObj.optString(PACKAGESIZE));
			this.setPackageName(lDetailsObj.optString(PACKAGENAME));
			this.setPackageVersion(lDetailsObj.optString(PACKAGEVERSION));
			this.setPackageVersionName(lDetailsObj.optString(PACKAGEVERSIONNAME));
			this.setPackageWords(lDetailsObj.optString(PACKAGEWORDS));
			this.setForceUpdate(lDetailsObj.optString(FORCEUPDATE));
		
		} catch (Exception lE) {
			// A null details object, when both sources are unusable, ends up here too, and any
			// fields set before the failure keep their values.
			setException(lE);
			lE.printStackTrace();
		}
		return this;

	}
	

}
