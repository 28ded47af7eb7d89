/*
 * Signs the user in with a mobile number and password and also offers a password reset for the
 * entered number. Login is validated locally, posted with the FCM id kept in preferences, and on
 * "Success" the returned userId and a LoggedIn flag are saved before MainActivity opens.
 * Forgot-password checks the number and asks for confirmation in a type-1 dialog, then ForgotPwd
 * posts it. Its reply is shown in a type-2 dialog. Both tasks write the shared msg field on the
 * background thread, and their onPostExecute reads it.
 */
package com.evvirio.shagy.manicure.myshagy.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.evvirio.shagy.manicure.myshagy.R;
import com.evvirio.shagy.manicure.myshagy.util.JSONParser;
import com.evvirio.shagy.manicure.myshagy.util.SharedPrefManager;
import com.evvirio.shagy.manicure.myshagy.util.UtilityServices;

import org.json.JSONException;
import org.json.JSONObject;

/*
	Activity to login the user
 */
public class LoginActivity extends Activity {
	
	private JSONParser parser;
	private Button mBtnLogin;
	private TextView mCreateAccount, mForgotPwd;
	/**
	 * Read once in onCreate with an empty-string default, then sent unchanged with every login
	 * request.
	 */
	private String fcmId;
	private EditText mMobileNo, mPassword;
	/**
	 * Last SvcMsg read by either task; it starts empty and is overwritten only when a reply
	 * contains that key.
	 */
	String msg = "";
	
	 @Override
	protected void onCreate(Bundle savedInstanceState) {
	    	super.onCreate(savedInstanceState);
	    	setContentView(R.layout.activity_login);
			SharedPrefManager.getSharedPreferences(this);
			UtilityServices.getInstance(this);
	    	parser = new JSONParser();
	    	fcmId = SharedPrefManager.getString("FCMId", "");
	    	init();
			setListeners();
	 }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		super.onOptionsItemSelected(menuItem);
		switch(menuItem.getItemId()) {
		    case android.R.id.home:
			   	// Up navigation opens BaseActivity explicitly and finishes this screen instead of
			   	// just closing it.
			   	startActivity(new Intent(LoginActivity.this, BaseActivity.class));
			   	finish();
			    return true;
		    default:
		    	return super.onOptionsItemSelected(menuItem);
		}
	}

	private void init() {
		mMobileNo = (EditText) findViewById(R.id.etMobile);
		mPassword = (EditText) findViewById(R.id.etPassword);
		mBtnLogin = (Button) findViewById(R.id.login);
		mForgotPwd = (TextView) findViewById(R.id.txtForgotPwd);
		mCreateAccount = (TextView) findViewById(R.id.link_signup);
		// Setup ActionBar
    	final ActionBar actionBar = getActionBar();
        actionBar.setBackgroundDrawable(new ColorDrawable(Color.rgb(255, 0, 102)));
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);		
        actionBar.setTitle(R.string.acc_login_txt);
	}
	
	private void setListeners() {
		
		mForgotPwd.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mMobileNo.setError(null);
				// Applies the same mobile rules as validate, without the password check, before
				// offering a reset.
				if (mMobileNo.getText().toString().trim().length() == 0) {
					mMobileNo.requestFocus();
					mMobileNo.setError(getString(R.string.ui_no_mobile));
				}
				else if (mMobileNo.getText().toString().trim().length() < 10) {
					mMobileNo.requestFocus();
					mMobileNo.setError(getString(R.string.ui_invalid_mobile));
				} 
				else {
					showDialog(getString(R.string.txt_forgot_pwd), 1);
				}
			}
		});
		
		mCreateAccount.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivity(new Intent(LoginActivity.this, RegisterActivity.class));
				finish();
			}
		});
		
		mBtnLogin.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (validate()) {
						if(UtilityServices.checkInternetConnection(LoginActivity.this))
							new LoginUser().execute(mMobileNo.getText().toString(), mPassword.getText().toString());
					}
				}
			});
	}
	
	/**
	 * type 1 builds a non-cancelable confirmation whose Continue starts ForgotPwd; any other value
	 * builds a plain dialog with just OK.
	 */
	private void showDialog(String msg, int type) {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
		builder.setMessage(msg)
				.setTitle(R.string.txt_msg);
		
		if (type == 1) {
			builder.setCancelable(false)
					.setPositiveButton(R.string.txt_continue, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// The number is trimmed here, unlike the login request.
							new ForgotPwd().execute(mMobileNo.getText().toString().trim());
							dialog.dismiss();
						}
					})
					.setNegativeButton(R.string.txt_cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
					});
		}
		else {
			builder.setPositiveButton(R.string.txt_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});
		}
	    AlertDialog alert = builder.create();
	    alert.show();
	}
	
	/**
	 * Checks run in order and stop at the first failure, which gets focus and an inline error. For
	 * example "98765" trims to length 5 and gets ui_invalid_mobile, while the password is only
	 * required to be non-blank.
	 */
	private boolean validate() {
		
		mMobileNo.setError(null);
		mPassword.setError(null);
		
		if (mMobileNo.getText().toString().trim().length() == 0) {
			mMobileNo.requestFocus();
			mMobileNo.setError(getString(R.string.ui_no_mobile));
			return false;
		}
		if (mMobileNo.getText().toString().trim().length() < 10) {
			mMobileNo.requestFocus();
			mMobileNo.setError(getString(R.string.ui_invalid_mobile));
			return false;
		}
		if (mPassword.getText().toString().trim().length() == 0) {
			mPassword.requestFocus();
			mPassword.setError(getString(R.string.ui_no_pwd));
			return false;
		} 
		return true;
	}
	
	/**
	 * Sends the reset request and returns SvcStatus, or null when there is no reply or the JSON
	 * cannot be read.
	 */
	private class ForgotPwd extends AsyncTask<String, String, String> {

		ProgressDialog dialog = null;
		
		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(LoginActivity.this);
			dialog.setMessage(getString(R.string.txt_please_wait));
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
		}

		@Override
		protected String doInBackground(String... params) {
			
			ContentValues param = new ContentValues();
			param.put("mobileNo", params[0]);
			JSONObject rootObj = parser.makeHttpUrlRequest("https://shagy.example/u/l/forgotPassword", "POST", param);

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
			if (response != null) {
				// Any non-null status shows msg, whatever its value. When the reply had no SvcMsg,
				// the dialog shows the previous msg, which may be empty.
				showDialog(msg, 2);
			}
			else {
				UtilityServices.showMsgToast(getResources().getString(R.string.msg_server_error));
			}
		}
	}
		
	/**
	 * Posts the credentials and FCM id and returns SvcStatus, or null on no reply or unreadable
	 * JSON.
	 */
	private class LoginUser extends AsyncTask<String, String, String> {

		ProgressDialog dialog = null; 
		/**
		 * Set only on a success reply; it stays empty otherwise.
		 */
		String userId = "";
		
		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(LoginActivity.this);
			dialog.setMessage(getString(R.string.txt_please_wait));
			dialog.show();
		}

		@Override
		protected String doInBackground(String... params) {
			
			ContentValues param = new ContentValues();
			param.put("mobileNo", params[0]);
			param.put("password", params[1]);
			param.put("fcmId", fcmId);
			JSONObject rootObj = parser.makeHttpUrlRequest("https://shagy.example/u/l/login", "POST", param);

			if (rootObj != null) {
				try {
					String status = rootObj.getString("SvcStatus");
					if ("Success".equalsIgnoreCase(status)) {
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
			if (isDestroyed())
				return;
			dialog.dismiss();
			if (response != null) {
				// Matched case-insensitively. Only this branch saves the login state, and every
				// other status shows the server's message as a toast.
				if ("Success".equalsIgnoreCase(response)) {
						// Persist the userId & user logged in
						SharedPrefManager.putBoolean("LoggedIn", true);
						System.out.println("userId: " + userId);
						SharedPrefManager.putString("UserId", userId);
						// Move to Main activity after successful login
						Intent i = new Intent(LoginActivity.this, MainActivity.class);
						startActivity(i);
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
