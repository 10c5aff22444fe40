/*
 * Exposes the app's custom permission names as string constants, so code can refer to them without
 * repeating the literal permission text anywhere.
 */
package com.lemon.lemonhelper;

public final class Manifest {
  public static final class permission {
    public static final String ACCESS_DOWNLOAD_MANAGER="com.lemon.lemonhelper.permission.ACCESS_DOWNLOAD_MANAGER";
    public static final String ACCESS_DOWNLOAD_MANAGER_ADVANCED="com.lemon.lemonhelper.permission.ACCESS_DOWNLOAD_MANAGER_ADVANCED";
    public static final String SEND_DOWNLOAD_COMPLETED_INTENTS="com.lemon.lemonhelper.SEND_DOWNLOAD_COMPLETED_INTENTS";
  }
}
