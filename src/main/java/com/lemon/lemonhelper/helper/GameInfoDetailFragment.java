/*
 * Shows a game's detail fields: publish date, language, minimum Android version, category, version
 * and developers. Each value is appended to the text already in one of six TextViews. When the
 * view is created, the game id is read from the arguments, the views are bound, and then initData
 * runs. initData fills the views from an ACache whose keys are a field prefix plus the game id. If
 * the date entry is missing, it requests the game info URL instead. On a status of "0", it fills
 * the views and caches all six fields for 86400 seconds. The six fields are written together, so
 * the next open can use the cache.
 */
package com.lemon.lemonhelper.helper;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lemon.lemonhelper.R;
import com.lemon.lemonhelper.helper.api.HeldJsonHttpResponseHandler;
import com.lemon.lemonhelper.helper.api.pojo.GameInfoBO;
import com.lemon.lemonhelper.helper.api.service.Game;
import com.lemon.lemonhelper.helper.api.service.GameInfos;
import com.lemon.lemonhelper.helper.api.service.ServicesUtil;
import com.lemon.lemonhelper.helper.util.ACache;
import com.lemon.lemonhelper.providers.DownloadManager;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.Header;
import org.json.JSONObject;

public class GameInfoDetailFragment extends Fragment {
    public static final String TAG = "GameInfoDetailFragment";
    public static String BUNDLE_GAME_BO = "$GAME_BO";

    /**
     * Argument key whose value is read with getSerializable and cast to String, so the caller must
     * store a String under it.
     */
    public static String BUNDLE_GAME_ID = "gameId";
    private TextView mGameDateTv,mGameAuthorTv;
    private TextView mGameCategoryTv,mGameVersionTv,mGameComTv,mGameLangugeTv;
    /**
     * Set only on the network path; when the views are filled from the cache this stays null.
     */
    private GameInfoBO mGameInfobo;

    private View aboutView;

    private String[] mImages;
    private LinearLayout mLlRootImages;
    private LinearLayout.LayoutParams mLp;
    /**
     * Obtained in onCreate, which runs before onViewCreated, so it is ready when initData reads
     * from it.
     */
    private ACache mCache;
    private String gameId;

    private DownloadManager mDownloadManager;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public GameInfoDetailFragment() {
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mCache = ACache.get(getActivity());
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.activity_detail,container,false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mDownloadManager = new DownloadManager(getActivity().getContentResolver(),
                getActivity().getPackageName());

        Bundle args = getArguments();
        if (args != null) {
            // If there are no arguments, gameId stays null, and string concatenation then builds
            // keys such as "gamedate" followed by "null".
            gameId=(String)args.getSerializable(BUNDLE_GAME_ID);
            Log.i("GDF", gameId);
        }
        aboutView = view;
        // initView must run before initData, because initData writes into the TextViews it binds.
        initView(view);
        initData();

    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, not only on first creation.
        ServicesUtil.setDownloadStatusPackagesNames(getActivity());
    }

    public void initView(View view) {

        mGameDateTv = (TextView) view.findViewById(R.id.detail_date);
        mGameAuthorTv = (TextView) view.findViewById(R.id.detail_author);
        mGameCategoryTv = (TextView) view.findViewById(R.id.detail_catgery);
        mGameVersionTv = (TextView) view.findViewById(R.id.detail_version);
        mGameComTv = (TextView) view.findViewById(R.id.detail_compatibility);
        mGameLangugeTv = (TextView) view.findViewById(R.id.detail_language);
        // The 100 by 100 size is passed through ServicesUtil.convertToPx before it is used as
        // layout size.
        mLp = new LinearLayout.LayoutParams(
                ServicesUtil.convertToPx(100, getActivity()),
                ServicesUtil.convertToPx(100, getActivity()));
        Log.i("GameinfoDeFra", "initView");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public void initData() {
        // Only the date entry is checked. The other five are written alongside it by setCache with
        // the same lifetime, so they are read as if present.
        if (mCache.getAsString("gamedate"+gameId) != null) {
            // Each setText appends the value to the view's current text, so the label from the
            // layout stays as a prefix.
            mGameDateTv.setText(mGameDateTv.getText().toString()+getStringDate(mCache.getAsString("gamedate"+gameId)));
            mGameLangugeTv.setText(mGameLangugeTv.getText().toString()+(mCache.getAsString("gamelanguge"+gameId)));
            // The cached minimum version is shown after an "Android " prefix.
            mGameComTv.setText(mGameComTv.getText().toString()+"Android "+(mCache.getAsString("gamecom"+gameId)));
            mGameCategoryTv.setText(mGameCategoryTv.getText().toString()+(mCache.getAsString("gamecategory"+gameId)));
            mGameVersionTv.setText(mGameVersionTv.getText().toString()+(mCache.getAsString("gameversion"+gameId)));
            mGameAuthorTv.setText(mGameAuthorTv.getText().toString()+(mCache.getAsString("gameauthor"+gameId)));
        }else{

            Log.i("GIDF", "没有mCache");
            // A cache miss falls back to a network request for this game id.
            loadData(ServicesUtil.getUrlbygameId(gameId));
        }
    }

    /**
     * Treats the input as a count of KB: below 1024 it prints "%d KB", and each higher unit
     * divides by another 1024. For example, "1536" gives 1.5 MB, and "153600" gives 150, which is
     * above 100 and so prints as "150 MB" with no decimal.
     */
    public String byteToMB(String size) {
        String res = "null";
        // Long.parseLong throws NumberFormatException for null or non-numeric input, and this
        // method does not catch it.
        long gamesize = Long.parseLong(size);
        long MB = 1024;
        long GB = MB * 1024;
        long TB = GB * 1024;
        if (gamesize >= TB) {
            float f = (float) gamesize / TB;
            // Values above 100 drop the decimal place; smaller values keep one.
            res = String.format(f > 100 ? "%.0f TB" : "%.1f TB", f);
        } else if (gamesize >= GB) {
            float f = (float) gamesize / GB;
            res = String.format(f > 100 ? "%.0f GB" : "%.1f GB", f);
        } else if (gamesize >= MB) {
            float f = (float) gamesize / MB;
            res = String.format(f > 100 ? "%.0f MB" : "%.1f MB", f);
        } else {
            res = String.format("%d KB", gamesize);
        }
        return res;
    }

    private void loadData(String url) {

        // Declared final so the anonymous handler can use it; parseResponse must fill it before
        // getStatus and getGameInfo are read.
        final GameInfos infos = new GameInfos();
        JsonHttpResponseHandler responseHandler = new HeldJsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                infos.parseResponse(response);

                // Only status "0" updates the views; any other status leaves the labels unchanged
                // and writes nothing to the cache.
                if (infos.getStatus().equals("0")) {
                    mGameInfobo = infos.getGameInfo();
                    mGameDateTv.setText(mGameDateTv.getText().toString()+getStringDate(mGameInfobo.getPublishDate()));
                    mGameLangugeTv.setText(mGameLangugeTv.getText().toString()+(mGameInfobo.getLanguage()));
                    mGameComTv.setText(mGameComTv.getText().toString()+"Android "+(mGameInfobo.getMinimumVersionCode()));
                    mGameCategoryTv.setText(mGameCategoryTv.getText().toString()+(mGameInfobo.getGameCategoryNames()));
                    mGameVersionTv.setText(mGameVersionTv.getText().toString()+(mGameInfobo.getPackageVersionName()));
                    mGameAuthorTv.setText(mGameAuthorTv.getText().toString()+(mGameInfobo.getDevelopers()));
                    // Caching after display lets the next open of this game skip the request for a
                    // day.
                    setCache(mGameInfobo);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                // On failure nothing is shown to the user; the views keep only their layout
                // labels.
                Log.w("json", "error");
            }
        };
        infos.requestGame(url, responseHandler);
    }

    /**
     * Parses a "yyyy-MM-dd HH:mm:ss" string and reformats it to "yyyy-MM-dd", dropping the time.
     * If parsing fails, it returns the text "error", so that word appears in the view.
     */
    private String getStringDate(String time) {
        // A new formatter is made per call, and both formats use the same default time zone, so
        // the day is not shifted between parse and format.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String date = "error";
        try {
            Date d = sdf.parse(time);
            SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd");
            date = dayFormat.format(d);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date;
    }

    private void loadAbout(String url) {
        final Game game = new Game();
        // Uses the shared client from ApplicationMain directly, rather than going through a
        // service class like loadData does.
        ApplicationMain.getAsyncHttpClient().get(url, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                game.parseResponse(response);
                try {
                    LinearLayout.LayoutParams mLP = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ServicesUtil.convertToPx(2200, getActivity())
                    );
                } catch (Exception e) {
                }
            }

            @Override
            public void onFailure(int statusCode, Throwable e, JSONObject errorResponse) {
                super.onFailure(statusCode, e, errorResponse);
            }
        });
    }

    /**
     * Creates a 240 by 200 ImageView with a 3-unit margin on every side and appends it to
     * mLlRootImages. It then loads the URL into it, using ic_loading as both the placeholder and
     * the error image.
     */
    private void setImageViewForUrl(String url) {
        try {
            ImageView iv = new ImageView(getActivity());
            iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent=new Intent(getActivity(), ImageFilipperActivity.class);
                    // The whole mImages array is passed together with the tapped URL, so the
                    // viewer can start at that image and page through the rest.
                    intent.putExtra("images",mImages);
                    intent.putExtra("currenturl", url);
                    startActivity(intent);
                }
            });
            iv.setScaleType(ImageView.ScaleType.FIT_XY);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ServicesUtil.convertToPx(240, getActivity())
                    , ServicesUtil.convertToPx(200, getActivity()));
            int dp = ServicesUtil.convertToPx(3, getActivity());
            lp.setMargins(dp, dp, dp, dp);
            iv.setLayoutParams(lp);
            // The view is added before the image load starts, so the placeholder shows while the
            // picture downloads.
            mLlRootImages.addView(iv);
            ServicesUtil.loadImage(getActivity(), url, R.drawable.ic_loading, R.drawable.ic_loading, iv, null);
        } catch (Exception e) {
            // Any exception while building or adding the view is printed and swallowed, so no
            // image is added.
            e.printStackTrace();
        }

    }

    /**
     * Opens the system chooser for a plain-text send; the new-task flag is set on the share
     * intent.
     */
    private void onShare(View v) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_SUBJECT, "1111");
        share.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(Intent.createChooser(share, "分享"));
    }

    // Cached entries expire after one day (86400 seconds)
    private void setCache(GameInfoBO mGameInfobo){

        // Keys use the id from the response object, not the fragment's gameId field, so initData
        // finds them only when the two ids are equal.
        mCache.put("gamedate"+mGameInfobo.getGameId(),mGameInfobo.getPublishDate(),86400);
        mCache.put("gamelanguge"+mGameInfobo.getGameId(), mGameInfobo.getLanguage(), 86400);
        mCache.put("gamecom"+mGameInfobo.getGameId(),mGameInfobo.getMinimumVersionCode(),86400);
        mCache.put("gamecategory"+mGameInfobo.getGameId(),mGameInfobo.getGameCategoryNames(),86400);
        mCache.put("gameversion"+mGameInfobo.getGameId(),mGameInfobo.getPackageVersionName(),86400);
        mCache.put("gameauthor"+mGameInfobo.getGameId(),mGameInfobo.getDevelopers(),86400);

    }
}
