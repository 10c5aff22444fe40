/*
 * Collects feedback text and a contact entry, checks them when submit is tapped, and posts the
 * feedback with a device identifier and the current time through the shared async HTTP client. A
 * progress bar is shown before the request and hidden in both the success and the failure
 * callback. Success also shows a toast and closes the screen, while failure leaves it open for
 * another attempt.
 */
package com.lemon.lemonhelper.helper;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lemon.lemonhelper.R;
import com.lemon.lemonhelper.helper.api.HeldJsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.umeng.analytics.MobclickAgent;

import java.util.Calendar;

import org.apache.http.Header;
import org.json.JSONObject;

public class FeedbackActivity extends AppCompatActivity {
	private EditText edFeedback;
	private EditText edContact;
	private TextView tvSubmit;
	private ProgressBar pbWait;

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_feedback);

		Toolbar mToolbar = (Toolbar) findViewById(R.id.feedback_toolbar);
		mToolbar.setNavigationIcon(R.drawable.arrow);
		mToolbar.setTitleTextColor(getResources().getColor(R.color.white));
		mToolbar.setTitle(R.string.action_feedback);
		mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				finish();
			}
		});

		// Status bar tinting is applied only on API 19 and later.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			SystemBarTintManager tintManager = new SystemBarTintManager(this);
			tintManager.setStatusBarTintEnabled(true);
			tintManager.setStatusBarTintResource(R.color.primary);
		}

		edFeedback = (EditText) findViewById(R.id.ed_feedback);
		edContact = (EditText) findViewById(R.id.ed_contact);
		pbWait = (ProgressBar) findViewById(R.id.pb_wait);
		tvSubmit = (TextView) findViewById(R.id.tv_submit);
		tvSubmit.setOnClickListener(new View.OnClickListener() {

			@Override public void onClick(View v) {
				String mFeedbackContent = edFeedback.getText().toString().trim();
				String mContact = edContact.getText().toString().trim();
				// The first two branches both reject empty feedback, whatever the contact holds.
				// Because the text is trimmed, feedback made only of spaces counts as empty.
				if (mFeedbackContent.length() == 0 && mContact.length() == 0) {
					Toast.makeText(getApplicationContext(), R.string.lbl_submit_feedback_nocontent, Toast.LENGTH_SHORT).show();
				} else if (mFeedbackContent.length() == 0 && mContact.length() != 0) {
					Toast.makeText(getApplicationContext(), R.string.lbl_submit_feedback_nocontent, Toast.LENGTH_SHORT).show();
				} else if (edFeedback.getText().length() > 200) {
					Toast.makeText(getApplicationContext(), R.string.lbl_submit_feedback_num, Toast.LENGTH_SHORT).show();
				} else {
					// The spinner is shown before the request starts and is hidden again only by
					// the success or failure callback.
					pbWait.setVisibility(View.VISIBLE);
					submitFeedback();
				}
			}
		});

	}

	private void submitFeedback() {
		RequestParams params = new RequestParams();
		// The raw, untrimmed text is what gets sent.
		params.put("feedback", edFeedback.getText().toString());
		params.put("imei", getDeviceSecret());
		// Milliseconds since the epoch, turned into a decimal string by concatenating with an
		// empty string.
		params.put("time_created", "" + Calendar.getInstance().getTime().getTime());
		ApplicationMain.getAsyncHttpClient().post("反馈Url", params, new HeldJsonHttpResponseHandler() {
			// Hides the spinner, confirms with a toast, and closes the screen.
			@Override public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				pbWait.setVisibility(View.GONE);
				Toast.makeText(getApplicationContext(), R.string.lbl_submit_feedback_succcess, Toast.LENGTH_SHORT).show();
				finish();
			}

			// Only hides the spinner, so the entered text stays and the user can submit again.
			@Override public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, e, errorResponse);
				pbWait.setVisibility(View.GONE);
			}
		});
	}

	// device id, falling back to the Android id
	private String getDeviceSecret() {
		// Starts empty so that an absent telephony service falls through to the Android id.
		String identifier = "";
		TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null) identifier = tm.getDeviceId();
		// getDeviceId may return null or an empty string, for example on devices without
		// telephony, and then ANDROID_ID from secure settings is used.
		if (identifier == null || identifier.length() == 0) identifier = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
		return identifier;
	}

	@Override public boolean onOptionsItemSelected(MenuItem item) {
		boolean flag = false;
		switch (item.getItemId()) {
			// The home (up) button closes the screen, the same as the toolbar navigation icon.
			case android.R.id.home:
				finish();
				flag = true;
				break;

			default:
				flag = super.onOptionsItemSelected(item);
				break;
		}
		return flag;
	}

	@Override protected void onResume() {
		super.onResume();
		// Analytics session tracking is paired with the onPause call below.
		MobclickAgent.onResume(this);
	}

	@Override protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);

	}

}
