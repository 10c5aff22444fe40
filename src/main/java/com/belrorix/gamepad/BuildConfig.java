package com.belrorix.gamepad;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
