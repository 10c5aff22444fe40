/*
 * Holds the library version string as a constant.
 */
package com.belrorix.gamepad;

public class VersionInfo 
{
    public static final String VERSION = "1.0.0";
}
