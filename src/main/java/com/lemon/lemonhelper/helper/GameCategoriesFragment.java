/*
 * A grid of game categories for one tab position. The list is first rebuilt from entries cached in
 * ACache, then refreshed from the server. A good response replaces the list, rewrites the cache
 * and redraws the grid. The fragment and its adapter share the same mArrayList, so changes to it
 * show up once notifyDataSetChanged runs. Tapping a cell opens GameCategoriesDetailActivity with
 * the chosen CategoriesBO.
 */
package com.lemon.lemonhelper.helper;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.lemon.lemonhelper.R;
import com.lemon.lemonhelper.helper.api.HeldJsonHttpResponseHandler;
import com.lemon.lemonhelper.helper.api.pojo.CategoriesBO;
import com.lemon.lemonhelper.helper.api.service.Categories;
import com.lemon.lemonhelper.helper.api.service.ServicesUtil;
import com.lemon.lemonhelper.helper.util.ACache;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class GameCategoriesFragment extends Fragment{

	public static final String TAG_TAB_URL = "";
	public static final String TAG_TAB_POSITION_INT = "tab_position";
    private int urlposition;

    private List<CategoriesBO> mArrayList;
    private GameCategoriesAdapter mCategoriesAdapter;
    
    /**
     * ACache数据持久存储：
     * 1、category
     * 2、categoryTotal
     * Each key starts with urlposition, so tabs of different positions keep their own lists.
     */
    private ACache mCache;
    
    public static final GameCategoriesFragment newInstance(int position){
    	GameCategoriesFragment f = new GameCategoriesFragment();
		// The position goes into the arguments, which the framework keeps across recreation.
		Bundle b = new Bundle();
		b.putInt(TAG_TAB_POSITION_INT, position);
		f.setArguments(b);
        return f;
    }
    
    public GameCategoriesFragment() {
    	mArrayList = new ArrayList<CategoriesBO>();
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mCache = ACache.get(getActivity());
        // The position read here is the prefix of every cache key and picks the server URL, so it
        // must be set before setCategories or loadData runs.
        urlposition = getArguments().getInt(TAG_TAB_POSITION_INT);
        // A retained instance keeps mArrayList across configuration changes, so the list survives
        // rotation without a new fetch.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.layout_game_categories, container, false);
	}

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
    	GridView gv = (GridView) view.findViewById(R.id.gridview);
    	// The cached list is filled first so the grid has content at once; loadData then replaces
    	// it if the server answers with status "0".
    	setCategories();
    	loadData();
    	mCategoriesAdapter  = new GameCategoriesAdapter(getActivity(), mArrayList);
    	gv.setAdapter(mCategoriesAdapter);
    	gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// getItem returns the list entry at the clicked position, so the cast to
				// CategoriesBO always matches what the adapter holds.
				CategoriesBO bo = (CategoriesBO) mCategoriesAdapter.getItem(position);
				Intent intent = new Intent(getActivity(),GameCategoriesDetailActivity.class);
				intent.putExtra(GameCategoriesDetailActivity.TAG_CAT_CLICKED, bo);
				startActivity(intent);
			}
		});
    }

	@Override
	public void onResume() {
		super.onResume();
		setCategories();
		// The network request is sent again only when neither the cache nor an earlier response
		// has left any entries.
		if(mArrayList!=null && mArrayList.size() <= 0){
			loadData();
		}
	}

	@Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
    
    //从服务器获取分类列表，结果存储到文件中或者ArrayList<CategoriesBO>集合中
	private void loadData() {
		try {
			final Categories categories = new Categories();
			JsonHttpResponseHandler response = new HeldJsonHttpResponseHandler() {
				@Override
				public void onSuccess(JSONObject response) {
					super.onSuccess(response);
					categories.parseResponse(response);
					// On any other status, nothing is cleared, so the cached or earlier list stays
					// on screen.
					if ("0".equals(categories.getStatus())) {
						// 服务器返回值正确
						mArrayList.clear();
						CategoriesBO mBo;
						mBo = new CategoriesBO();
						for (int i = 0; i < categories.getList().size(); i++) {
							mBo = categories.getList().get(i);
							//第一次储存，不会存在category，可以不删除
							mCache.remove(urlposition + "category" + i);
							// Keys join the position, a word and an index, e.g. position 2, item 0
							// gives "2category0". The value 86400 is one day in seconds, after
							// which the entry expires.
							mCache.put(urlposition + "category" + i, mBo,
									86400);
							mArrayList.add(mBo);
						}
						// The total is written after the items so setCategories knows how many
						// indexed keys to read back, e.g. "2categoryTotal" holding "5".
						mCache.remove(urlposition + "categoryTotal");
						mCache.put(urlposition + "categoryTotal",
								String.valueOf(mArrayList.size()),
								86400);
						mCategoriesAdapter.notifyDataSetChanged();
					}
				}
				@Override
				public void onFailure(Throwable e, JSONObject errorResponse) {
					super.onFailure(e, errorResponse);
					System.out.println("分类请求失败！");
				}
			};
			categories.requestCategories(ServicesUtil.getURLForGameTitle(urlposition),
					response);
		} catch (Exception e1) {
			System.out.println("category loadData 异常抛出！");
		}
	}

	/**
	 * 首先使用ACache判断有无之前的数据，如果有，使用之前的；
	 * 然后用loadData（）方法更新，如果有则覆盖，没有则保持；如果失败也填充之前的。
	 */
	private void setCategories() {
		// No cached total means nothing has been stored for this position, so the list is left as
		// it is.
		if(mCache.getAsString(urlposition + "categoryTotal") != null){
	    			int mTotal = Integer.parseInt(mCache
							.getAsString(urlposition + "categoryTotal"));
	    			System.out.println("GCF--->total="+mTotal);
	    	    	// A stored total of 0 returns without clearing, so an empty server answer does
	    	    	// not wipe a list already in memory.
	    	    	if(mTotal == 0)
	    	    		return;
	    	    	else{
	    	    		mArrayList.clear();
	    	    		for(int i=0;i<mTotal;i++){
							CategoriesBO mBo = (CategoriesBO)mCache.getAsObject(urlposition + "category" + i);
							// Items that expired or could not be read give null and are skipped,
							// so the list can end up shorter than mTotal.
							if(mBo != null){
								Log.i("setGameList", mBo.getGameCategoryId());
								mArrayList.add(mBo);
							}
						}
					}
		}
	}


	/**
	 * The adapter reads straight from the list it is given, with no copy, so every clear and add
	 * on mArrayList changes what it shows.
	 */
	private class GameCategoriesAdapter extends BaseAdapter {

		private Context mContext;
		private List<CategoriesBO> mItem;

		public GameCategoriesAdapter(Context context, List<CategoriesBO> item) {
			mContext = context;
			mItem = item;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder;
			// Recycled rows reuse the ViewHolder kept in their tag, which avoids repeated
			// findViewById calls.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.layout_game_categories_item, null);
				holder.iv_image = (ImageView) convertView.findViewById(R.id.iv_image);
				holder.tv_heading = (TextView) convertView.findViewById(R.id.tv_heading);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			final CategoriesBO categoriesBO = mItem.get(position);
			// The icon path from the server is relative and is joined to the application's file
			// URL base; the loading drawable is shown while it loads and if it fails.
			String CategoryUrl = ApplicationMain.getFileUrl()+categoriesBO.getCategoryIconUrl();
			ServicesUtil.loadImage(mContext, CategoryUrl, R.drawable.ic_loading, R.drawable.ic_loading, holder.iv_image, null);
			holder.tv_heading.setText(categoriesBO.getCategoryName());
			return convertView;
		}

		@Override
		public int getCount() {
			return mItem.size();
		}

		@Override
		public Object getItem(int position) {
			return mItem.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position doubles as the item id, so ids are not stable when the list is
			// replaced.
			return position;
		}

		private class ViewHolder {
			private ImageView iv_image;
			private TextView tv_heading;
		}
	}
}
