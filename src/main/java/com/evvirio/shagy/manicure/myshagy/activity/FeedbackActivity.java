/*
 * Loads the signed-in user's booking from the server, shows its details and, when the booking
 * status allows it, lets the user pick one feedback option from a dialog and submit it. onCreate
 * reads the user id from shared preferences and starts GetBookingDetail. On a "Success" reply,
 * that task fills the shared booking field and setData renders it. setData attaches the button
 * listeners only for the assigned and completed statuses, so selection and submission exist only
 * then. The option dialog records the picked index in selectedPos and shows its label. validate
 * copies both onto the booking, and SubmitFeedback posts the booking number and feedback id before
 * showDialog returns to MainActivity.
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
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.evvirio.shagy.manicure.myshagy.R;
import com.evvirio.shagy.manicure.myshagy.data.Booking;
import com.evvirio.shagy.manicure.myshagy.util.Constants;
import com.evvirio.shagy.manicure.myshagy.util.JSONParser;
import com.evvirio.shagy.manicure.myshagy.util.SharedPrefManager;
import com.evvirio.shagy.manicure.myshagy.util.UtilityServices;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackActivity extends Activity {
	
	private JSONParser parser;

	private TextView mMsg, mFeedback, mCounter, mBookingType, mSvcName, mBookDate, mBookTime,
					 mDeliveryTime, mPayMode, mBookingStatus, mSvcPrice, mManicuristName;
	private TableRow mRowManiName;
	private Button mBtnOption, mBtnSubmit;
	/**
	 * msg holds the last SvcMsg read by either background task and is shown in toasts or the
	 * closing dialog; userId is read once in onCreate and sent with both requests.
	 */
	private String msg = "", userId;
	/**
	 * Option labels from the feedback_type_arr resource; their array positions are the item
	 * indexes the choice dialog reports.
	 */
	private String values[];
	/**
	 * Stays null until GetBookingDetail parses a "Success" reply; setData treats null as no
	 * booking found.
	 */
	private Booking booking = null;
	/**
	 * Integer.MAX_VALUE until the choice dialog reports an item index.
	 */
	private int selectedPos = Integer.MAX_VALUE;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedback);
		// Both helpers are initialised with this context before any preference read or utility
		// call below.
		SharedPrefManager.getSharedPreferences(this);
		UtilityServices.getInstance(this);
    	parser = new JSONParser();
		userId = SharedPrefManager.getString("UserId", "");
    	values = getResources().getStringArray(R.array.feedback_type_arr);
		init();
		setActionBar();
		// Without a connection no fetch is made, so setData never runs and the buttons get no
		// listeners.
		if (UtilityServices.checkInternetConnection(FeedbackActivity.this))
			new GetBookingDetail().execute();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		// The notify item uses a custom action view, so its badge counter is found inside that
		// layout rather than through the menu item.
		RelativeLayout badgeLayout = (RelativeLayout) menu.findItem(R.id.notify).getActionView();
		mCounter = (TextView) badgeLayout.findViewById(R.id.counter);
		SharedPrefManager.getSharedPreferences(FeedbackActivity.this);
		// The badge is shown only while the NotificationRecd flag is set; both click handlers
		// below clear the flag and hide the badge again.
		if (SharedPrefManager.getBoolean("NotificationRecd", false))
			mCounter.setVisibility(View.VISIBLE);
		menu.findItem(R.id.notify).getActionView().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				SharedPrefManager.putBoolean("NotificationRecd", false);
				mCounter.setVisibility(View.GONE);
				startActivity(new Intent(FeedbackActivity.this, CurrentBookingActivity.class));
				finish();
			}
		});
		// The inner icon gets the same handler as the whole action view, so a tap on either opens
		// CurrentBookingActivity.
		badgeLayout.findViewById(R.id.icon_notification).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				SharedPrefManager.putBoolean("NotificationRecd", false);
				mCounter.setVisibility(View.GONE);
				startActivity(new Intent(FeedbackActivity.this, CurrentBookingActivity.class));
				finish();
			}
		});
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		// The superclass result is discarded here; only the switch decides the return value.
		super.onOptionsItemSelected(menuItem);
		switch(menuItem.getItemId()) {
			case R.id.home_menu :
				startActivity(new Intent(FeedbackActivity.this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
				finish();
				return true;
			case R.id.change_pwd_menu :
				startActivity(new Intent(FeedbackActivity.this, ChangePwdActivity.class));
				return true;
			// Logging out clears the LoggedIn flag and stored user id, then finishAffinity removes
			// every activity of this task so Back cannot return to a signed-in screen.
			case R.id.logout_menu :
				SharedPrefManager.putBoolean("LoggedIn", false);
				SharedPrefManager.putString("UserId", "");
				startActivity(new Intent(FeedbackActivity.this, SelectLangActivity.class));
				finishAffinity();
				return true;
			case android.R.id.home:
				finish();
				return true;
			default:
				return super.onOptionsItemSelected(menuItem);
		}
	}
	
	private void setActionBar() {		
		final ActionBar actionBar = getActionBar();
    	if (actionBar != null) {
	    	actionBar.setBackgroundDrawable(new ColorDrawable(Color.rgb(255, 0, 102)));
	    	actionBar.setDisplayHomeAsUpEnabled(true);
	    	actionBar.setHomeButtonEnabled(true);
	    	actionBar.setTitle(R.string.txt_booking_feedback);
    	}
	}

	private void init() {
		mMsg = (TextView) findViewById(R.id.tvMsg);
		mBookingType = (TextView) findViewById(R.id.txtBookingType);
		mSvcName = (TextView) findViewById(R.id.txtsername);
		mBookDate = (TextView) findViewById(R.id.txtbookdate);
		mBookTime = (TextView) findViewById(R.id.txtbooktime);
		mDeliveryTime = (TextView) findViewById(R.id.txtdelivtime);
		mPayMode = (TextView) findViewById(R.id.txtpaymode);
		mBookingStatus = (TextView) findViewById(R.id.txtBookingStatus);
		mSvcPrice = (TextView) findViewById(R.id.txtprice);
		mManicuristName = (TextView) findViewById(R.id.txtManicuristName);
		mRowManiName = (TableRow) findViewById(R.id.trManiName);
		mFeedback = (TextView) findViewById(R.id.lblfeedvalue);
		mBtnOption = (Button) findViewById(R.id.btnFeedbackOption);
		mBtnSubmit = (Button) findViewById(R.id.btnSubmit);
	}
	
	private void setData() {
		if (booking != null) {
			mBookingType.setText(UtilityServices.getBookingType(booking.getBookingType()));
			mSvcName.setText(booking.getServiceName());
			mBookDate.setText(booking.getBookingDt());
			mBookTime.setText(booking.getBookingTm());
			mDeliveryTime.setText(booking.getExpDelTm());
			mSvcPrice.setText(UtilityServices.getFormattedPrice(booking.getTotalBillValue()));
			mPayMode.setText(UtilityServices.getPaymentMode(booking.getPaymentMode()));
			mBookingStatus.setText(UtilityServices.getBookingStatus(booking.getStatus()));
			// The manicurist row is shown only for private bookings; for other types it keeps its
			// layout visibility.
			if (booking.getBookingType() == Constants.BOOKING_TYPE_PRIVATE) {
				mRowManiName.setVisibility(View.VISIBLE);
				mManicuristName.setText(booking.getManicuristName());
			}
			// Feedback can be given only for an assigned or completed booking, and only once
			if (booking.getStatus() == Constants.STATUS_MANICURIST_ASSIGNED || booking.getStatus() == Constants.STATUS_COMPLETED) 
			{
				setListeners();
			} 
			else if (booking.getStatus() == Constants.STATUS_FEEDBACK_RECEIVED)
			{
				mMsg.setVisibility(View.VISIBLE);
				mMsg.setText(R.string.txt_feedback_already_given);
			} 
			else 
			{
				mMsg.setVisibility(View.VISIBLE);
				mMsg.setText(R.string.txt_cant_give_feedback);
			}
		} 
		else
		{
			// With no booking the non-cancelable dialog leaves only one way out, OK, which goes to
			// MainActivity.
			showDialog(getString(R.string.txt_no_booking_found));
		}
	}
	
	private void setListeners() {
		
		mBtnOption.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CreateAlertDialog();
			}
		});
		
		mBtnSubmit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Validation runs first, so the network check and request happen only once an
				// option has been picked.
				if (validate()) {
					if (UtilityServices.checkInternetConnection(FeedbackActivity.this)) {
						new SubmitFeedback().execute();
					}
				}
			}
		});
	}
	
	private boolean validate() {
		
		String option = mFeedback.getText().toString().trim();
		if (option.length() == 0) {
			UtilityServices.showMsgToast(getString(R.string.txt_ui_no_option));
			return false;
		}
		// Feedback ids are 1-based, list positions 0-based
		booking.setFeedbackId(selectedPos + 1);
		booking.setFeedback(option);
		return true;
	}

	// Launching alert dialog for Feedback options
	public void CreateAlertDialog() {
		
	       AlertDialog.Builder alertDialog = new AlertDialog.Builder(FeedbackActivity.this);
	       // Passing -1 as the checked item means the dialog opens with nothing pre-selected, even
	       // after an earlier pick.
	       alertDialog.setTitle(R.string.txt_select_choice)
	       			  .setSingleChoiceItems(values, -1, new DialogInterface.OnClickListener() {
				    	   
						@Override
						public void onClick(DialogInterface dialog, int item) {
							// Dismissing on the first tap makes the list act as a one-tap picker.
							// The index and the label are set together, so validate's label check
							// also means selectedPos was assigned.
							dialog.dismiss();
							selectedPos = item;
							mFeedback.setText(values[item]);
						}
			           });
	      
			AlertDialog alert = alertDialog.create();
	        alert.show();
	 }
	 
	/**
	 * Fetches the user's booking on a background thread. It returns the SvcStatus string, or null
	 * when there is no reply or the JSON cannot be read.
	 */
	private class GetBookingDetail extends AsyncTask<String, String, String> {

		ProgressDialog dialog = null;
		
		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(FeedbackActivity.this);
			dialog.setMessage(getString(R.string.txt_please_wait));
			dialog.show();
		}

		@Override
		protected String doInBackground(String... params) {
			
			ContentValues param = new ContentValues();
			param.put("userId", userId);
			JSONObject rootObj = parser.makeHttpUrlRequest("https://shagy.example/u/b/getBooking", "POST", param);

			if (rootObj != null) {
				try {
					String status = rootObj.getString("SvcStatus");
					if ("Success".equalsIgnoreCase(status)) {
						// Parse the response data
						JSONObject bookingObj = rootObj.getJSONObject("booking");
						// Every key is read before the constructor runs, so a missing key throws
						// JSONException and the method returns null without replacing booking.
						booking = new Booking(bookingObj.getInt("privateRequest"), bookingObj.getString("bookingNo"),
								bookingObj.getString("serviceName"), bookingObj.getString("bookingDt"), 
								bookingObj.getString("bookingTm"), bookingObj.getString("expDelTm"), 
								bookingObj.getInt("totalBillValue"), bookingObj.getInt("paymentMode"), 
								bookingObj.getInt("status"), bookingObj.getString("feedback"),
								bookingObj.getString("manicuristId"), bookingObj.getString("manicuristName"), 
								bookingObj.getString("manicuristNumber"));
					}
					// msg is updated only when the reply carries SvcMsg; otherwise the previous
					// text is kept.
					if (rootObj.has("SvcMsg"))
						msg = rootObj.getString("SvcMsg");
					// Non-success statuses are returned as well, so onPostExecute can show the
					// server's message instead of the generic error.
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
			// Once the activity is destroyed, the task skips the dialog and all UI updates.
			if (isDestroyed())
				return;
			dialog.dismiss();
			if (response != null) {
				if ("Success".equalsIgnoreCase(response)) {
					// Update the UI
					setData();
				}
				else 
					UtilityServices.showMsgToast(msg);
			}
			else
				UtilityServices.showMsgToast(getResources().getString(R.string.msg_server_error));
		}
	}

	/**
	 * Posts the selected feedback id for the loaded booking. It expects validate to have run,
	 * because that is where the feedback id is set on booking.
	 */
	private class SubmitFeedback extends AsyncTask<String, String, String> {

		ProgressDialog dialog = null;
		
		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(FeedbackActivity.this);
			dialog.setMessage(getString(R.string.txt_please_wait));
			dialog.show();
		}

		@Override
		protected String doInBackground(String... params) {
			
			ContentValues param = new ContentValues();
			param.put("userId", userId);
			param.put("bookingNo", booking.getBookingNo());
			param.put("feedbackId", booking.getFeedbackId());
			
			// As in the fetch task, a null reply or a JSONException ends with null, and
			// onPostExecute shows msg_server_error for it.
			JSONObject rootObj = parser.makeHttpUrlRequest("https://shagy.example/u/b/bookingFeedback", "POST", param);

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
				// This comparison is case-sensitive, unlike the fetch task, so a status of
				// "success" takes the toast branch.
				if ("Success".equals(response)) {
					// Go back to Main Activity after showing dialog message
					showDialog(msg);
				}
				else 
					UtilityServices.showMsgToast(msg);
			}
			else
				UtilityServices.showMsgToast(getResources().getString(R.string.msg_server_error));
		}
	}

	/**
	 * Non-cancelable message dialog used both for "no booking found" and for the submit result.
	 * Its OK button always leaves the screen through gotoMainActivity.
	 */
	private void showDialog(String msg) {

		AlertDialog.Builder builder = new AlertDialog.Builder(FeedbackActivity.this)
								.setCancelable(false)
								.setTitle(R.string.txt_msg).setMessage(msg)
								.setIcon(R.drawable.tick)
								.setNeutralButton(R.string.txt_ok, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialogInterface, int which) {
										dialogInterface.dismiss();
										gotoMainActivity();
									}
								});
		AlertDialog alert = builder.create();
		alert.show();
	}

	private void gotoMainActivity() {

		// FLAG_ACTIVITY_CLEAR_TOP removes the activities above an existing MainActivity, and
		// finish drops this screen as well.
		startActivity(new Intent(FeedbackActivity.this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
		finish();
	}
}
