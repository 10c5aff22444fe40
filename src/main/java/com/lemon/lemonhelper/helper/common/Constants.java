/*
 * Shared string and int constants for request parameter names, fixed parameter values, account,
 * sex and user type codes, and Bluetooth connection states, plus a helper that maps the device
 * country to a locale string.
 */
package com.lemon.lemonhelper.helper.common;

import java.util.Locale;

public class Constants {
    public static final String APPKEY = "YOUR_APP_KEY";
    public static final String VERISION = "1.0";
    public static final String COUNTRY = "0";
    public static final String LOCALE = "locale";
    public static final String METHOD = "method";
    public static final String SOURCE = "1";
    public static final String SIGN = "signature";
    public static final String TIMESTAMP = "timestamp";
    public static final String MESSAGE_FORMAT = "messageFormat";
    public static final String ACCOUT_TYPE_MOBILE = "1";
    public static final String ACCOUT_TYPE_EMAIL = "2";
    public static final String SEX_MALE= "1";
    public static final String SEX_FEMALE= "0";
    public static final String SIGN_KEY= "YOUR_SIGN_KEY";
    public static final String USER_PLAYER= "1";
    public static final String USER_DEVELOPER= "2";
    public static final String VERSION_NAME = "versionName";
    public static final String VERSION_CODE = "versionCode";
    /**
     * Computed once when the class loads, so a later change to the default locale is not seen
     * here, while getLocal reads the locale on every call.
     */
    public static final String LOCAL = Locale.getDefault().getCountry().toLowerCase();
    public static final String LEMON_JOYS = "Lemon Joys";
    /**
     * Bluetooth state codes: 0 disconnected, 1 paired, 2 connected.
     */
    public static final int BLUETOOTH_DISCONNECTED = 0;
    public static final int BLUETOOTH_PAIRED = 1;
    public static final int BLUETOOTH_CONNECTED = 2;
    public static String getLocal(){
        // The country is lowercased before the test, so "CN" gives "zh_CN", while "US" or "TW"
        // gives "en".
        return Locale.getDefault().getCountry().toLowerCase().equals("cn")?"zh_CN":"en";
    }
}
