/*
 * Collects a new user's details, checks them locally and registers the account with the server.
 * onCreate reads the stored FCMId, then binds the views and the action bar. The Register button
 * runs validate and, when it passes and a network is up, starts RegisterUser. On a "Success" reply
 * the task stores LoggedIn and the returned UserId, so the app treats the user as signed in, and
 * opens MainActivity. Any other reply shows the server's message.
 */
package com.evvirio.shagy.manicure.myshagy.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.evvirio.shagy.manicure.myshagy.R;
import com.evvirio.shagy.manicure.myshagy.util.Constants;
import com.evvirio.shagy.manicure.myshagy.util.JSONParser;
import com.evvirio.shagy.manicure.myshagy.util.SharedPrefManager;
import com.evvirio.shagy.manicure.myshagy.util.UtilityServices;

import org.json.JSONException;
import org.json.JSONObject;

/*
	Activity to sign up a new user
 */
public class RegisterActivity extends Activity {

	private JSONParser parser;
	private Button mBtnRegister;
	private EditText mMobileNo, mPassword, mConfPassword, mName, mEmail, mDob, mGender, mAddress, mCountry, mState, mCity;
	/**
	 * Read once in onCreate, so a token stored after this screen opens is not sent.
	 */
	private String fcmId;
	/**
	 * Written by RegisterUser in the background and read in onPostExecute; a reply without SvcMsg
	 * leaves the earlier text.
	 */
	String msg = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		SharedPrefManager.getSharedPreferences(this);
		UtilityServices.getInstance(this);
		parser = new JSONParser();
		fcmId = SharedPrefManager.getString("FCMId", "");
		init();
		setListeners();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		super.onOptionsItemSelected(menuItem);
		switch (menuItem.getItemId()) {
			case android.R.id.home:
				// Up opens the welcome screen explicitly and closes this one, instead of relying
				// on the back stack.
				startActivity(new Intent(RegisterActivity.this, BaseActivity.class));
				finish();
				return true;
			default:
				return super.onOptionsItemSelected(menuItem);
		}
	}

	private void init() {
		mMobileNo = (EditText) findViewById(R.id.etMobile);
		mPassword = (EditText) findViewById(R.id.etPassword);
		mConfPassword = (EditText) findViewById(R.id.etConfirmPassword);
		mName = (EditText) findViewById(R.id.etName);
		mEmail = (EditText) findViewById(R.id.etEmail);
		mDob = (EditText) findViewById(R.id.etDob);
		mGender = (EditText) findViewById(R.id.etGender);
		mAddress = (EditText) findViewById(R.id.etAddress);
		mCountry = (EditText) findViewById(R.id.etCountry);
		mState = (EditText) findViewById(R.id.etState);
		mCity = (EditText) findViewById(R.id.etCity);
		mBtnRegister = (Button) findViewById(R.id.btnRegister);
		// Setup ActionBar
		final ActionBar actionBar = getActionBar();
		// The action bar is used without a null check here, so the screen's theme must supply one.
		actionBar.setBackgroundDrawable(new ColorDrawable(Color.rgb(255, 0, 102)));
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setTitle(R.string.txt_sign_up);
	}

	private void setListeners() {
		mBtnRegister.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (validate() && UtilityServices.checkInternetConnection(RegisterActivity.this))
					new RegisterUser().execute();
			}
		});
	}

	/**
	 * Checks the fields in a fixed order and stops at the first failure, so only one error shows
	 * at a time. The errors on these four fields are cleared first, so fixed ones disappear.
	 */
	private boolean validate() {
		mMobileNo.setError(null);
		mPassword.setError(null);
		mConfPassword.setError(null);
		mName.setError(null);

		if (mMobileNo.getText().toString().trim().length() == 0) {
			mMobileNo.requestFocus();
			mMobileNo.setError(getString(R.string.ui_no_mobile));
			return false;
		}
		// The trimmed number needs at least 10 characters. "312345678" (9 characters) is refused,
		// while any longer text passes, since there is no upper bound or digit check.
		if (mMobileNo.getText().toString().trim().length() < 10) {
			mMobileNo.requestFocus();
			mMobileNo.setError(getString(R.string.ui_invalid_mobile));
			return false;
		}
		// Only blankness is judged after trimming; the password itself is sent untrimmed.
		if (mPassword.getText().toString().trim().length() == 0) {
			mPassword.requestFocus();
			mPassword.setError(getString(R.string.ui_no_pwd));
			return false;
		}
		// Compared untrimmed and case-sensitive: neither "secret" against "secreT" nor "secret"
		// against "secret " matches.
		if (!mConfPassword.getText().toString().equals(mPassword.getText().toString())) {
			mConfPassword.requestFocus();
			mConfPassword.setError(getString(R.string.ui_pwd_cpwd_mismatch));
			return false;
		}
		if (mName.getText().toString().trim().length() == 0) {
			mName.requestFocus();
			mName.setError(getString(R.string.ui_no_name));
			return false;
		}
		return true;
	}

	private class RegisterUser extends AsyncTask<String, String, String> {

		ProgressDialog dialog = null;
		ContentValues param = new ContentValues();
		/**
		 * Filled only from a "Success" reply and stored in onPostExecute.
		 */
		String userId = "";

		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(RegisterActivity.this);
			dialog.setMessage(getString(R.string.txt_please_wait));
			dialog.show();
			// The views are read here on the UI thread; doInBackground only sends the prepared
			// values.
			param.put("mobileNo", mMobileNo.getText().toString().trim());
			param.put("password", mPassword.getText().toString());
			param.put("name", mName.getText().toString().trim());
			param.put("email", mEmail.getText().toString().trim());
			param.put("dob", mDob.getText().toString().trim());
			param.put("gender", mGender.getText().toString().trim());
			param.put("address1", mAddress.getText().toString().trim());
			param.put("country", mCountry.getText().toString().trim());
			param.put("state", mState.getText().toString().trim());
			param.put("city", mCity.getText().toString().trim());
			param.put("fcmId", fcmId);
		}

		@Override
		protected String doInBackground(String... params) {
			JSONObject rootObj = parser.makeHttpUrlRequest(Constants.REGISTER_USER, "POST", param);

			if (rootObj != null) {
				try {
					String status = rootObj.getString("SvcStatus");
					if ("Success".equalsIgnoreCase(status)) {
						// A "Success" reply without userId throws here and ends as the generic
						// server error.
						userId = rootObj.getString("userId");
					}
					if (rootObj.has("SvcMsg"))
						msg = rootObj.getString("SvcMsg");
					return status;
				}
				catch (JSONException ex) {
					ex.printStackTrace();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(String response) {
			// Skips all UI work if the activity was destroyed while the request ran.
			if (isDestroyed())
				return;
			dialog.dismiss();
			if (response != null) {
				if ("Success".equalsIgnoreCase(response)) {
					// Persist the userId & user logged in, as after a login
					SharedPrefManager.putBoolean("LoggedIn", true);
					SharedPrefManager.putString("UserId", userId);
					// MainActivity opens and this screen finishes, so Back does not return to the
					// form.
					startActivity(new Intent(RegisterActivity.this, MainActivity.class));
					finish();
				}
				else
					UtilityServices.showMsgToast(msg);
			}
			else
				UtilityServices.showMsgToast(getResources().getString(R.string.msg_server_error));
		}
	}
}
