/*
 * Loads the signed-in user's profile from the server into a form and posts the edited values back.
 * onCreate sets up the shared preferences and the utility context, reads the stored UserId, binds
 * the views and, when a network is up, starts GetUser. GetUser's onPostExecute fills the form
 * through setData only on a "Success" status. The Save button checks that the name is not blank,
 * then starts UpdateUser, which reads the form on the UI thread and sends it from the background.
 * Both tasks write the server's SvcMsg into the shared msg field, which their onPostExecute shows
 * as a toast.
 */
package com.evvirio.shagy.manicure.myshagy.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.evvirio.shagy.manicure.myshagy.R;
import com.evvirio.shagy.manicure.myshagy.data.User;
import com.evvirio.shagy.manicure.myshagy.util.Constants;
import com.evvirio.shagy.manicure.myshagy.util.JSONParser;
import com.evvirio.shagy.manicure.myshagy.util.SharedPrefManager;
import com.evvirio.shagy.manicure.myshagy.util.UtilityServices;

import org.json.JSONException;
import org.json.JSONObject;

/*
	Activity to show and edit the logged-in user's profile
 */
public class EditProfileActivity extends Activity {

	/**
	 * One parser serves both tasks, and each request opens its own connection.
	 */
	private JSONParser parser;
	private Button mBtnSave;
	private EditText mMobileNo, mName, mDob, mGender, mAddress, mCountry, mState, mCity;
	/**
	 * Read once in onCreate; when no UserId is stored it is an empty string, and that is still
	 * sent as it is.
	 */
	private String userId;
	/**
	 * Shared by both tasks: written in doInBackground and read in onPostExecute. If a reply has no
	 * SvcMsg, the previous text stays.
	 */
	private String msg = "";
	/**
	 * Stays null until GetUser succeeds, and only that success path goes on to setData.
	 */
	private User user = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_profile);
		// Both static helpers keep their state in static fields, so they must be set up before
		// getString and showMsgToast are used.
		SharedPrefManager.getSharedPreferences(this);
		UtilityServices.getInstance(this);
		parser = new JSONParser();
		userId = SharedPrefManager.getString("UserId", "");
		init();
		setActionBar();
		setListeners();
		// Offline, no request is made and the form stays empty; checkInternetConnection has
		// already shown a toast.
		if (UtilityServices.checkInternetConnection(this))
			new GetUser().execute();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		super.onOptionsItemSelected(menuItem);
		switch (menuItem.getItemId()) {
			case android.R.id.home:
				finish();
				return true;
			default:
				return super.onOptionsItemSelected(menuItem);
		}
	}

	private void setActionBar() {
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setBackgroundDrawable(new ColorDrawable(Color.rgb(255, 0, 102)));
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
			actionBar.setTitle(R.string.txt_edit_profile);
		}
	}

	private void init() {
		mMobileNo = (EditText) findViewById(R.id.etMobile);
		mName = (EditText) findViewById(R.id.etName);
		mDob = (EditText) findViewById(R.id.etDob);
		mGender = (EditText) findViewById(R.id.etGender);
		mAddress = (EditText) findViewById(R.id.etAddress);
		mCountry = (EditText) findViewById(R.id.etCountry);
		mState = (EditText) findViewById(R.id.etState);
		mCity = (EditText) findViewById(R.id.etCity);
		mBtnSave = (Button) findViewById(R.id.btnSave);
	}

	/**
	 * Copies eight fields of user into the form. user must not be null, which holds because only
	 * GetUser's success path calls this.
	 */
	private void setData() {
		mMobileNo.setText(user.getMobileNo());
		mName.setText(user.getName());
		mDob.setText(user.getDob());
		mGender.setText(user.getGender());
		mAddress.setText(user.getAddress1());
		mCountry.setText(user.getCountry());
		mState.setText(user.getState());
		mCity.setText(user.getCity());
	}

	private void setListeners() {
		mBtnSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing first makes an earlier error disappear once the name is fixed. A name
				// of only spaces, such as " ", trims to length 0 and is refused.
				mName.setError(null);
				if (mName.getText().toString().trim().length() == 0) {
					mName.requestFocus();
					mName.setError(getString(R.string.ui_no_name));
				}
				else if (UtilityServices.checkInternetConnection(EditProfileActivity.this))
					new UpdateUser().execute();
			}
		});
	}

	private class GetUser extends AsyncTask<String, String, String> {

		ProgressDialog dialog = null;

		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(EditProfileActivity.this);
			dialog.setMessage(getString(R.string.txt_please_wait));
			dialog.show();
		}

		@Override
		protected String doInBackground(String... params) {
			ContentValues param = new ContentValues();
			param.put("userId", userId);
			// Any IO or parse failure gives null here, which onPostExecute turns into the generic
			// server-error toast.
			JSONObject rootObj = parser.makeHttpUrlRequest(Constants.GET_USER, "POST", param);
			if (rootObj != null) {
				try {
					String status = rootObj.getString("SvcStatus");
					if ("Success".equalsIgnoreCase(status)) {
						// getString throws if any of the eight keys is missing, so a "Success"
						// reply without full data ends in the catch and returns null.
						user = new User(userId, rootObj.getString("mobileNo"), rootObj.getString("name"),
								rootObj.getString("dob"), rootObj.getString("gender"), rootObj.getString("address1"),
								rootObj.getString("country"), rootObj.getString("state"), rootObj.getString("city"));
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
			// The activity may be gone by the time the reply arrives, and touching its views or
			// dialog then would fail.
			if (isDestroyed())
				return;
			dialog.dismiss();
			if (response != null) {
				if ("Success".equalsIgnoreCase(response))
					setData();
				else
					UtilityServices.showMsgToast(msg);
			}
			else
				UtilityServices.showMsgToast(getResources().getString(R.string.msg_server_error));
		}
	}

	private class UpdateUser extends AsyncTask<String, String, String> {

		ProgressDialog dialog = null;
		ContentValues param = new ContentValues();

		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(EditProfileActivity.this);
			dialog.setMessage(getString(R.string.txt_please_wait));
			dialog.show();
			// The form is read here on the UI thread, because views must not be touched from
			// doInBackground. The mobile number is shown but is not among the fields sent.
			param.put("userId", userId);
			param.put("name", mName.getText().toString().trim());
			param.put("dob", mDob.getText().toString().trim());
			param.put("gender", mGender.getText().toString().trim());
			param.put("address1", mAddress.getText().toString().trim());
			param.put("country", mCountry.getText().toString().trim());
			param.put("state", mState.getText().toString().trim());
			param.put("city", mCity.getText().toString().trim());
		}

		@Override
		protected String doInBackground(String... params) {
			JSONObject rootObj = parser.makeHttpUrlRequest(Constants.UPDATE_USER, "POST", param);
			if (rootObj != null) {
				try {
					String status = rootObj.getString("SvcStatus");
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
			if (isDestroyed())
				return;
			dialog.dismiss();
			// Every non-null status, success or not, shows the server's own message, so the
			// wording of both outcomes comes from the reply.
			if (response != null)
				UtilityServices.showMsgToast(msg);
			else
				UtilityServices.showMsgToast(getResources().getString(R.string.msg_server_error));
		}
	}
}
