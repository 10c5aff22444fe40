package com.lemon.lemonhelper.helper;

/**
 * The app manager's first tab, the games with updates, under the name ViewFlipperFragment's
 * download receiver asks for it by (ApkManagerFlipperFragment1.newInstance, inherited).
 */
public class ApkManagerFlipperFragment1 extends ApkUpdateFlipperFragment {
}
