/*
 * Callback pair reporting a parsed JSON response or a failure.
 */
package com.lemon.lemonhelper.helper.api.service;

import org.json.JSONObject;

public interface UpdateAPKInterface {
	void onSuccess(JSONObject jsonObject);

	void onFailure();
}
