/*
 * Turns a server JSON reply into a list of category objects, and sends the GET request that
 * produces such a reply. parseResponse reads the status first and builds the list only when the
 * status is "0". It fills the fields that getStatus and getList return, then returns this so the
 * call can be chained.
 */
package com.lemon.lemonhelper.helper.api.service;

import android.util.Log;

import com.lemon.lemonhelper.helper.ApplicationMain;
import com.lemon.lemonhelper.helper.api.IService;
import com.lemon.lemonhelper.helper.api.pojo.CategoriesBO;
import com.lemon.lemonhelper.helper.api.pojo.PojoParent;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Categories implements IService<Categories> {
    private static final String TAG = Categories.class.getSimpleName();

    private final String TAG_DATA = "result";


    private String status;
    private List<CategoriesBO> categoriesBOList;

    public String getStatus() {
        return status;
    }


    public List<CategoriesBO> getList() {
        return categoriesBOList;
    }

    @Override
    public Categories parseResponse(JSONObject response) {
        PojoParent pe = new PojoParent();
        try {
            status = pe.parseStatus(response);

            // Any other status leaves categoriesBOList as it was, so a reused instance keeps its
            // previous list.
            if (status.equals("0")) {
                // The list is either nested as result.list or given directly as result
                JSONArray categoriesArray = null;
                try {
                    categoriesArray = response.getJSONObject(TAG_DATA).getJSONArray("list");
                } catch (Exception ignore) {
                }
                // For {"result":[a,b]} the nested lookup throws and is ignored, so this fallback
                // yields an array of size 2.
                if (categoriesArray == null) {
                    try {
                        categoriesArray = response.getJSONArray(TAG_DATA);
                    } catch (Exception ignore) {
                    }
                }

                // If neither shape matched, categoriesArray is still null here, and the
                // NullPointerException goes to the last catch, leaving the list unset.
                int size = categoriesArray.length();
                Log.i("categories'size = ", size + "");
                categoriesBOList = new ArrayList<>(size);
                for (int i = 0; i < size; ++i) {
                    CategoriesBO categoriesBO = new CategoriesBO();
                    // A ParseException from one item is only printed and the item is still added,
                    // so the list keeps one entry per array element.
                    try {
                        categoriesBO.JsonToBO(categoriesArray.getJSONObject(i), response);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    categoriesBOList.add(categoriesBO);
                }
            }

        } catch (JSONException e) {
            pe.setException(e);
        } catch (NullPointerException e) {
            System.out.println("category size =0");
        }
        return this;
    }

    /**
     * Only sends the request on the app's shared async client; the reply goes to handler.
     */
    public void requestCategories(String url, AsyncHttpResponseHandler handler) {
        ApplicationMain.getAsyncHttpClient().get(url, handler);
    }

}
