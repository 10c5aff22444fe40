package com.lemon.lemonhelper.helper;

import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A game's screenshots full screen, from the one tapped: BannerActivity's flipper, opened with the
 * detail page's extras "images" (String[]) and "currenturl", which become BannerActivity's
 * "GameUrls" and "position".
 */
public class ImageFilipperActivity extends BannerActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        List<String> images = Arrays.asList(intent.getStringArrayExtra("images"));
        intent.putStringArrayListExtra("GameUrls", new ArrayList<String>(images));
        intent.putExtra("position", Math.max(0, images.indexOf(intent.getStringExtra("currenturl"))));
        super.onCreate(savedInstanceState);
    }
}
