/*
 * Shows the user's booking, fetched by a POST to the getBooking endpoint, and lets the user cancel
 * it through a second POST. It also carries the shared options menu for notifications, password
 * change, logout and home. onCreate reads the stored user id, binds the views and starts
 * GetBookingDetail only when a connection is available. That task fills the booking field in the
 * background, then calls setData and setListeners on the UI thread. Because listeners are attached
 * only after a successful fetch, the cancel button can start CancelBooking only once booking holds
 * a value. Both tasks write the server message into the shared msg field, which their UI step then
 * shows.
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

public class BookingConfirmActivity extends Activity {

	private TextView mSvcName,
					mBookDate, mBookTime,
					mDeliveryTime, mPayMode, mBookingType;
	private TextView mSvcPrice;
	private TextView mManicuristName;
	private TableRow mRowManiName;
	private TextView mCounter;
    private Button mBtnCancel, mBtnHome;
    /**
     * Holds the last SvcMsg read by either task. It stays "" when a response has no SvcMsg, so the
     * toast or dialog shown afterwards would be blank.
     */
    private String msg = "";
    private String userId;
    /**
     * Null until GetBookingDetail gets a "Success" status. It is written on the background thread
     * and read afterwards in setData and CancelBooking.
     */
    private Booking booking = null;
    private JSONParser parser;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_booking_confirm);
        SharedPrefManager.getSharedPreferences(this);
        UtilityServices.getInstance(this);
        parser = new JSONParser();
        // Logout stores "" here, and "" is also the default, so a logged-out user id is sent as an
        // empty string.
        userId = SharedPrefManager.getString("UserId","");
        init();
        setActionBar();
        // With no connection nothing is fetched, so the screen keeps its layout defaults and the
        // cancel and home buttons never get listeners.
        if (UtilityServices.checkInternetConnection(this)) {
            new GetBookingDetail().execute();
        }
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
    	getMenuInflater().inflate(R.menu.main, menu);
    	// The notify item uses a custom action view. The counter badge inside it is shown only
    	// while the NotificationRecd flag is true.
    	RelativeLayout badgeLayout = 
    	         (RelativeLayout) menu.findItem(R.id.notify).getActionView();
    	mCounter = (TextView) badgeLayout.findViewById(R.id.counter);
        SharedPrefManager.getSharedPreferences(this);
        if (SharedPrefManager.getBoolean("NotificationRecd",false)) {
            mCounter.setVisibility(View.VISIBLE);
        }
    	// The whole action view and the icon inside it get the same handler. Either one clears the
    	// flag, hides the badge, opens current bookings and closes this screen.
    	menu.findItem(R.id.notify).getActionView().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				SharedPrefManager.putBoolean("NotificationRecd", false);
				mCounter.setVisibility(View.GONE);
				startActivity(new Intent(BookingConfirmActivity.this, CurrentBookingActivity.class));
				finish();
			}
		});
        badgeLayout.findViewById(R.id.icon_notification).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPrefManager.putBoolean("NotificationRecd", false);
                mCounter.setVisibility(View.GONE);
                startActivity(new Intent(BookingConfirmActivity.this, CurrentBookingActivity.class));
                finish();
            }
        });
		return true;
    }
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        // Every listed item returns true; only ids not listed take their result from the default
        // branch.
        boolean retVal = true;
        switch (item.getItemId()) {
	    case R.id.change_pwd_menu: startActivity(new Intent(this, ChangePwdActivity.class)); finish(); break;
        case android.R.id.home: finish(); break;
	    case R.id.logout_menu:
            SharedPrefManager.putBoolean("LoggedIn", false);
            SharedPrefManager.putString("UserId", "");
            startActivity(new Intent(this, SelectLangActivity.class));
            // finishAffinity closes this activity and those below it in the task that share its
            // affinity, so Back after logout cannot reach signed-in screens.
            finishAffinity();
            break;
        case R.id.home_menu: gotoMainActivity(); break;
        default: retVal = super.onOptionsItemSelected(item); break;
        }
        return retVal;
    }

    private void setActionBar() {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            // Color.rgb gives an opaque colour, here 0xFFFF0066, because the alpha is fixed at
            // 0xFF.
            actionBar.setBackgroundDrawable(new ColorDrawable(Color.rgb(0xFF, 0x00, 0x66)));
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setTitle(R.string.txt_booking_confirmed);
        }
    }

	private void init(){
		mBookingType = (TextView) findViewById(R.id.txtBookingType);
		mSvcName = (TextView) findViewById(R.id.txtsername);
		mBookDate = (TextView) findViewById(R.id.txtbookdate);
		mBookTime = (TextView) findViewById(R.id.txtbooktime);
		mDeliveryTime = (TextView) findViewById(R.id.txtdelivtime);
		mPayMode = (TextView) findViewById(R.id.txtpaymode);
		mSvcPrice = (TextView) findViewById(R.id.txtprice);
        mManicuristName = (TextView) findViewById(R.id.txtManicuristName);
        mRowManiName = (TableRow) findViewById(R.id.trManiName);
        mBtnCancel = (Button) findViewById(R.id.btnCancel);
        mBtnHome = (Button) findViewById(R.id.btnHome);
	}

    private void setData(){
        // If setData runs before a successful fetch, every field keeps its layout default.
        if (booking != null) {
            mBookingType.setText(UtilityServices.getBookingType(booking.getBookingType()));
            mSvcName.setText(booking.getServiceName());
            mBookDate.setText(booking.getBookingDt());
            mBookTime.setText(booking.getBookingTm());
            mDeliveryTime.setText(booking.getExpDelTm());
            mSvcPrice.setText(UtilityServices.getFormattedPrice(booking.getTotalBillValue()));
            mPayMode.setText(UtilityServices.getPaymentMode(booking.getPaymentMode()));
            // The manicurist row is revealed only for private bookings. For any other type it
            // keeps whatever visibility the layout gives it.
            if (booking.getBookingType() == Constants.BOOKING_TYPE_PRIVATE) {
                mRowManiName.setVisibility(View.VISIBLE);
                mManicuristName.setText(booking.getManicuristName());
            }
        }
    }

    private void setListeners(){
        mBtnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (UtilityServices.checkInternetConnection(BookingConfirmActivity.this)) {
                    // booking is non-null here because this listener is attached only after
                    // GetBookingDetail succeeded.
                    new CancelBooking().execute();
                }
            }
        });
        mBtnHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoMainActivity();
            }
        });
    }

    private void showDialog(String msg) {
        // The dialog cannot be cancelled, so OK is the only way out. OK always leads home, so the
        // user never stays on the screen of a booking that was just cancelled.
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setCancelable(false)
                .setTitle(R.string.txt_msg)
                .setMessage(msg)
                .setIcon(R.drawable.tick)
                .setNeutralButton(R.string.txt_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        gotoMainActivity();
                    }
                });
        builder.create().show();
    }

    private void gotoMainActivity(){
        // With CLEAR_TOP, if MainActivity is already in the task, the activities above it are
        // removed and it comes to the top.
        startActivity(new Intent(BookingConfirmActivity.this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        finish();
    }

    private class GetBookingDetail extends AsyncTask<String, String, String> {

        ProgressDialog dialog = null;

        @Override
        protected void onPreExecute() {
            dialog = new ProgressDialog(BookingConfirmActivity.this);
            dialog.setMessage(getString(R.string.txt_please_wait));
            dialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            ContentValues param = new ContentValues();
            param.put("userId", userId);
            // Only userId is sent. The booking object in the response is the one the screen shows.
            JSONObject rootObj = parser.makeHttpUrlRequest("https://service.example/u/b/getBooking", "POST", param);
            if (rootObj != null) {
                try {
                    String status = rootObj.getString("SvcStatus");
                    // Compared ignoring case, so "SUCCESS" counts too. On any other status booking
                    // stays null, but status and msg are still returned.
                    if ("Success".equalsIgnoreCase(status)) {
                        JSONObject bookingObj = rootObj.getJSONObject("booking");
                        // getString and getInt throw JSONException when a key is missing or has
                        // the wrong type. The catch then makes the task return null, and the user
                        // sees the generic server error.
                        booking = new Booking(bookingObj.getInt("privateRequest"), bookingObj
                                .getString("bookingNo"), bookingObj
                                .getString("serviceName"), bookingObj
                                .getString("bookingDt"), bookingObj
                                .getString("bookingTm"), bookingObj
                                .getString("expDelTm"), bookingObj
                                .getInt("totalBillValue"), bookingObj
                                .getInt("paymentMode"), bookingObj
                                .getInt("status"), bookingObj
                                .getString("feedback"), bookingObj
                                .getString("manicuristId"), bookingObj
                                .getString("manicuristName"), bookingObj
                                .getString("manicuristNumber"));
                    }
                    // Read after the booking is built, so a parse failure above skips this line
                    // and msg keeps its old value.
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
            // If the activity was destroyed while the request ran, return before touching its
            // dialog or views.
            if (isDestroyed())
                return;
            dialog.dismiss();
            if (result != null) {
                // Example: {"SvcStatus":"Success"} fills the screen and enables the buttons.
                // {"SvcStatus":"Failed","SvcMsg":"x"} shows the toast "x".
                if ("Success".equalsIgnoreCase(result)) {
                    setData();
                    setListeners();
                } else {
                    UtilityServices.showMsgToast(msg);
                }
            } else {
                // A null result means there was no response object or a JSON error occurred.
                UtilityServices.showMsgToast(getResources().getString(R.string.msg_server_error));
            }
        }
    }

    private class CancelBooking extends AsyncTask<String, String, String> {

        ProgressDialog dialog = null;

        @Override
        protected void onPreExecute() {
            dialog = new ProgressDialog(BookingConfirmActivity.this);
            dialog.setMessage(getString(R.string.txt_please_wait));
            dialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            ContentValues param = new ContentValues();
            param.put("userId", userId);
            // The booking number comes from the fetched booking and is sent together with the user
            // id.
            param.put("bookingNo",booking.getBookingNo());
            JSONObject rootObj = parser.makeHttpUrlRequest("https://service.example/u/b/cancelBooking", "POST", param);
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
            if (isDestroyed())
                return;
            dialog.dismiss();
            if (result != null) {
                // Here the match is case-sensitive: only exactly "Success" opens the confirmation
                // dialog, and any other status shows msg as a toast.
                if ("Success".equals(result)) {
                    showDialog(msg);
                } else {
                    UtilityServices.showMsgToast(msg);
                }
            } else {
                UtilityServices.showMsgToast(getResources().getString(R.string.msg_server_error));
            }
        }
    }
}
