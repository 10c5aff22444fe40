/*
 * Static build switches; LOG gates the lifecycle log lines in GamepadService.
 */
package com.belrorix.gamepad.service;

public class BuildOptions {
    
    public static final int BUILD_FOR_RELEASE   = 0;
    public static final int BUILD_INTERNAL      = 1;

    public static boolean LOG           = true;
    public static boolean MONITOR       = false;
    public static boolean DEV           = false;
}
