/*
 * Supplies a one-page fragment pager for a single game: TITLES fixes the page count at one and
 * gives that page its title. Page 0 is a GameInfoDetailFragment whose arguments carry the game
 * object and its id under the activity's bundle keys. getCount never allows any other position, so
 * the null default is not reached through the pager.
 */
package com.lemon.lemonhelper.helper.adapters;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.lemon.lemonhelper.R;
import com.lemon.lemonhelper.helper.GameInfoDetailAcitivity;
import com.lemon.lemonhelper.helper.GameInfoDetailFragment;
import com.lemon.lemonhelper.helper.api.pojo.GameBO;

public class GameDetailAdapter extends FragmentStatePagerAdapter {

    /**
     * The pager's page count and page titles both come from this array, so a new page needs an
     * entry here and a matching case in getItem.
     */
    private final int[] TITLES = {R.string.lbl_game_details};
    private Context mContext;
    private GameBO mGameBo;

    private GameInfoDetailFragment frag;
    private Bundle bundle;

    public GameDetailAdapter(FragmentManager fm, Context context, GameBO gameBo) {
        super(fm);
        mContext = context;
        mGameBo = gameBo;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mContext.getString(TITLES[position]);
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                // A new fragment and bundle are built on each call, because
                // FragmentStatePagerAdapter may ask again after destroying the page's state.
                frag = new GameInfoDetailFragment();
                bundle = new Bundle();
                bundle.putSerializable(GameInfoDetailAcitivity.BUNDLE_GAME_BO, mGameBo);
                bundle.putSerializable(GameInfoDetailAcitivity.BUNDLE_GAME_ID, mGameBo.getGameId());
                frag.setArguments(bundle);
                return frag;
            default:
                return null;
        }
    }

    @Override
    public int getCount() {
        return TITLES.length;
    }
}
