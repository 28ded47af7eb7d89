/*
 * Lets a signed-in user change their password. validate checks the three fields, then
 * ChangePassword posts the user id with the old and new passwords and reports the server message
 * as a toast. The options menu mirrors the other signed-in screens, except that the
 * change-password item does nothing here. onCreate reads the stored user id before the button
 * listener is attached, so every request carries it.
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
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evvirio.shagy.manicure.myshagy.R;
import com.evvirio.shagy.manicure.myshagy.util.JSONParser;
import com.evvirio.shagy.manicure.myshagy.util.SharedPrefManager;
import com.evvirio.shagy.manicure.myshagy.util.UtilityServices;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePwdActivity extends Activity {

	private EditText mOldPwd, mNewPwd, mConfPwd;
	private TextView mCounter;
	private Button mBtnChangePwd;
	private JSONParser parser;
    private String userId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_pwd);
        SharedPrefManager.getSharedPreferences(this);
        UtilityServices.getInstance(this);
        parser = new JSONParser();
        userId = SharedPrefManager.getString("UserId","");
        init();
        setActionBar();
		setListeners();
	}

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	getMenuInflater().inflate(R.menu.main, menu);
    	RelativeLayout badgeLayout = 
    	         (RelativeLayout) menu.findItem(R.id.notify).getActionView();
    	mCounter = (TextView) badgeLayout.findViewById(R.id.counter);
        SharedPrefManager.getSharedPreferences(this);
        // The badge is shown only while the NotificationRecd flag is true. Tapping either the
        // action view or its icon clears the flag, hides the badge and opens current bookings.
        if (SharedPrefManager.getBoolean("NotificationRecd",false)) {
            mCounter.setVisibility(View.VISIBLE);
        }
    	menu.findItem(R.id.notify).getActionView().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				SharedPrefManager.putBoolean("NotificationRecd", false);
				mCounter.setVisibility(View.GONE);
				startActivity(new Intent(ChangePwdActivity.this, CurrentBookingActivity.class));
				finish();
			}
		});
        badgeLayout.findViewById(R.id.icon_notification).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPrefManager.putBoolean("NotificationRecd", false);
                mCounter.setVisibility(View.GONE);
                startActivity(new Intent(ChangePwdActivity.this, CurrentBookingActivity.class));
                finish();
            }
        });
    	return true;
    }
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        boolean retVal = true;
        switch (item.getItemId()) {
	    // This screen already is the change-password screen, so the item is consumed with no
	    // action and returns true.
	    case R.id.change_pwd_menu: break;
	    case R.id.logout_menu:
            SharedPrefManager.putBoolean("LoggedIn", false);
            SharedPrefManager.putString("UserId","");
            startActivity(new Intent(getApplicationContext(), SelectLangActivity.class));
            // Clears the stored login state above, then closes this activity and the ones below it
            // that share its affinity, so Back cannot return to signed-in screens.
            finishAffinity();
            break;
        case android.R.id.home: finish(); break;
        // CLEAR_TOP removes the activities above an existing MainActivity and brings it to the
        // top.
        case R.id.home_menu: startActivity(new Intent(this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)); finish(); break;
        default: retVal = super.onOptionsItemSelected(item); break;
        }
        return retVal;
    }
    
    private void setActionBar() {
    	ActionBar actionBar = getActionBar();
    	if (actionBar != null) {
    		actionBar.setBackgroundDrawable(new ColorDrawable(Color.rgb(0xFF, 0x00, 0x66)));
    		actionBar.setDisplayHomeAsUpEnabled(true);
    		actionBar.setHomeButtonEnabled(true);
    		actionBar.setTitle(R.string.txt_setting);
    	}
    }

	private void init(){
		mOldPwd = (EditText) findViewById(R.id.txtoldpass);
		mNewPwd = (EditText) findViewById(R.id.txtnewpass);
		mConfPwd = (EditText) findViewById(R.id.txtconfirmpass);
		mBtnChangePwd = (Button) findViewById(R.id.buttonGC1);
	}
	
	private void setListeners(){
		mBtnChangePwd.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// Because && short-circuits, the connection is checked only after all three fields
				// pass validation.
				if (validate() && UtilityServices.checkInternetConnection(ChangePwdActivity.this)){
					// The argument order matters: doInBackground reads params[0] as the old
					// password and params[1] as the new one.
					new ChangePassword().execute(mOldPwd.getText().toString(), mNewPwd.getText().toString());
				}
			}
		});
	}

	/**
	 * Checks run in order and stop at the first failure, which gets focus and an error message.
	 * For example, an empty old password plus a mismatched confirmation shows only the
	 * old-password error.
	 */
	private boolean validate() {
		boolean valid = false;
		// Trimming applies only to the emptiness test: "   " counts as empty, but a non-blank
		// value is sent with its spaces.
		if (mOldPwd.getText().toString().trim().length() == 0) {
			mOldPwd.requestFocus();
			mOldPwd.setError(getString(R.string.ui_no_old_pwd));
		} else if (mNewPwd.getText().toString().trim().length() == 0) {
			mNewPwd.requestFocus();
			mNewPwd.setError(getString(R.string.ui_no_new_pwd));
		} else if (!mConfPwd.getText().toString().equals(
				mNewPwd.getText().toString())) {
			// Reached when the confirmation is not an exact, untrimmed, case-sensitive match of
			// the new password, so new "abc" with confirm "abc " fails here.
			mConfPwd.requestFocus();
			mConfPwd.setError(getString(R.string.ui_pwd_cpwd_mismatch));
		} else
			valid = true;
		return valid;
	}

    private class ChangePassword extends AsyncTask<String, String, String> {

        /**
         * Kept per task, so each run starts with "" and shows a blank toast if the response has no
         * SvcMsg.
         */
        String  msg = "";
        ProgressDialog dialog = null;

        @Override
        protected void onPreExecute() {
            dialog = new ProgressDialog(ChangePwdActivity.this);
            dialog.setMessage(getString(R.string.txt_please_wait));
            dialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            ContentValues param = new ContentValues();
            param.put("userId", userId);
            param.put("oldPwd", params[0]);
            param.put("newPwd", params[1]);
            JSONObject rootObj = parser.makeHttpUrlRequest("https://service.example/u/l/changePassword", "POST", param);
            if (rootObj != null) {
                try {
                    String status = rootObj.getString("SvcStatus");
                    if (rootObj.has("SvcMsg"))
                        msg = rootObj.getString("SvcMsg");
                    return status;
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // If the activity was destroyed during the request, return before touching the dialog
            // or the fields.
            if (isDestroyed())
                return;
            dialog.dismiss();
            if (result != null) {
                // Only an exact "Success" clears the three fields. msg is shown in every case, so
                // on failure the user sees the server message with the fields left as typed.
                if ("Success".equals(result)) {
                    mOldPwd.getText().clear();
                    mNewPwd.getText().clear();
                    mConfPwd.getText().clear();
                }
                UtilityServices.showMsgToast(msg);
            } else {
                // A null result means there was no response object or a JSON error occurred, so a
                // generic server error is shown.
                UtilityServices.showMsgToast(getResources().getString(R.string.msg_server_error));
            }
        }
    }
}
