package com.lemon.lemonhelper.helper;

import android.os.Bundle;

import com.lemon.lemonhelper.R;
import com.lemon.lemonhelper.helper.api.pojo.CategoriesBO;

/**
 * The games of one category, the one tapped in the categories grid (TAG_CAT_CLICKED), under its
 * name.
 */
public class GameCategoriesDetailActivity extends BackToolbarActivity {
    public static final String TAG_CAT_CLICKED = "category_clicked";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CategoriesBO category = (CategoriesBO) getIntent().getSerializableExtra(TAG_CAT_CLICKED);
        setContentView(R.layout.activity_back_toolbar, category.getCategoryName());
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.content_frame,
                    GameCategoriesDetailFragment.newInstance(category.getGameCategoryId(), 0)).commit();
        }
    }
}
