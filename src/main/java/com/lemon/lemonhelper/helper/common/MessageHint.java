/*
 * Shows a long toast with an error message taken from a JSON response, preferring the first entry
 * of its subErrors array over the top-level message.
 */
package com.lemon.lemonhelper.helper.common;

import android.content.Context;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageHint {
    public static void showMessage(Context context, JSONObject jo){
        try {
            // If subErrors or the needed message key is missing, a JSONException is thrown and
            // only printed, so no toast appears.
            JSONArray jsonArray = jo.getJSONArray("subErrors");
            String message;
            if(jsonArray.length()>0)
                message = jsonArray.getJSONObject(0).getString("message");
            else
                message = jo.getString("message");
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
