/*
 * Turns a JSON response object into a value of the implementing type T.
 */
package com.lemon.lemonhelper.helper.api;

import org.json.JSONObject;

public interface IService<T> {
    T parseResponse(JSONObject response);
}
