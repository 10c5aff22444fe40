/*
 * Holds the title, icon and content text of one sliding-menu entry as plain mutable fields, each
 * with a getter and setter and no validation.
 */
package com.lemon.lemonhelper.helper.api.pojo;

import android.graphics.drawable.Drawable;

public class SlidingMenuInfo 
  {
      private String strTitle;
      private Drawable icon;
      /**
       * This field is capitalised unlike the others, so setStrContent assigns it without this.
       * because the parameter name differs only in case.
       */
      private String StrContent;
      
	public String getStrTitle() {
		return strTitle;
	}
	public void setStrTitle(String strTitle) {
		this.strTitle = strTitle;
	}
	public Drawable getIcon() {
		return icon;
	}
	public void setIcon(Drawable icon) {
		this.icon = icon;
	}
	public String getStrContent() {
		return StrContent;
	}
	public void setStrContent(String strContent) {
		StrContent = strContent;
	}
      
      
      
  }
