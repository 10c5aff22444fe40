/*
 * Binds a list of banner URL strings to image rows in a RecyclerView. Each row inflates
 * recycle_item, and binding hands the row's string and ImageView to ServicesUtil.bannarLoadGame.
 * Tapping an image starts BannerActivity with the whole list under "GameUrls" and the tapped index
 * under "position", so the opened screen gets the same list the adapter shows.
 */
package com.lemon.lemonhelper.helper.adapters;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lemon.lemonhelper.R;
import com.lemon.lemonhelper.helper.BannerActivity;
import com.lemon.lemonhelper.helper.api.service.ServicesUtil;

import java.util.ArrayList;

public class RecycleViewAdapter extends RecyclerView.Adapter<RecycleViewAdapter.RecycleViewViewHolder> {
    /**
     * Held by reference and not copied; getItemCount reads its size on each call, so the view sees
     * changes to the list only after the adapter is notified.
     */
    private ArrayList<String> mBanners;
    private Context mContext;

    public RecycleViewAdapter(Context context, ArrayList<String> Banners) {
        mContext = context;
        mBanners = Banners;
    }

    @Override
    public RecycleViewViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        // Passing parent with attachToRoot false gives the row layout params from the RecyclerView
        // without adding it; the RecyclerView attaches the row itself.
        View mView = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycle_item, parent, false);
        return new RecycleViewViewHolder(mView);
    }

    @Override
    public void onBindViewHolder(RecycleViewViewHolder holder, int position) {
        ServicesUtil.bannarLoadGame(mContext, mBanners.get(position), holder.mImageView);
    }

    @Override
    public int getItemCount() {
        return mBanners.size();
    }

    public class RecycleViewViewHolder extends RecyclerView.ViewHolder {
        ImageView mImageView;
        /**
         * Each holder reuses one Intent and one Bundle across clicks, and every click overwrites
         * both keys before starting the activity.
         */
        Intent mIntent = new Intent(mContext, BannerActivity.class);
        Bundle bundle = new Bundle();

        public RecycleViewViewHolder(View itemView) {
            super(itemView);
            mImageView = (ImageView) itemView.findViewById(R.id.recycle_item);
            mImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    bundle.putStringArrayList("GameUrls", mBanners);
                    bundle.putInt("position", getPosition());
                    System.out.println("RVA--->position--->" + getPosition());
                    mIntent.putExtras(bundle);
                    mContext.startActivity(mIntent);
                }
            });

        }
    }
}
