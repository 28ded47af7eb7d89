/*
 * Shows the signed-in user's current booking and lets them act on it. onCreate binds the views,
 * styles the action bar and, when a connection exists, starts GetBookingDetail. That task posts
 * the stored user id and builds a Booking from the reply. On success it fills the screen through
 * setData and only then wires the buttons through setListeners. Cancel, retry and make-public each
 * run their own AsyncTask that posts the booking number and reports back through the shared msg
 * field, either with a dialog that leads to MainActivity or with a toast.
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

public class CurrentBookingActivity extends Activity
{
    /**
     * One parser, created in onCreate, used by the doInBackground of every task in this class.
     */
    private JSONParser parser;
    /**
     * Read from shared preferences once in onCreate, with an empty string when nothing is stored,
     * and sent as given in every request.
     */
    private String userId;
    /**
     * Last server message, written on a background thread when a reply carries SvcMsg and read in
     * onPostExecute; a reply without SvcMsg leaves the previous text in place.
     */
    private String msg = "";

    private TextView mBookingType, mSvcName, mBookDate, mBookTime, mDeliveryTime, mPayMode, mBookingStatus, mSvcPrice,
            mManicuristName, mManicuristNo;

    /**
     * setData only ever makes these rows visible, so their starting visibility comes from the
     * layout.
     */
    private TableRow mRowManiName, mRowManiNumber;

    /**
     * setData shows these according to booking status; they get click handlers only after a
     * successful fetch.
     */
    private Button mBtnCancel, mBtnRetry, mBtnMakePublic, mBtnFeedback;

    /**
     * Stays null until GetBookingDetail parses a successful reply; the action tasks read its
     * booking number and manicurist id from it.
     */
    private Booking booking = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_current_booking);
        // The static helpers are given this context before getString below and the toasts in the
        // tasks rely on them.
        SharedPrefManager.getSharedPreferences(this);
        UtilityServices.getInstance(this);
        parser = new JSONParser();
        userId = SharedPrefManager.getString("UserId", "");
        // Views must be bound before the fetch can finish and setData writes into them.
        init();
        setActionBar();

        // Without a connection nothing is fetched, the layout keeps its defaults and no button
        // gets a listener.
        if(UtilityServices.checkInternetConnection(this))
            new GetBookingDetail().execute();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        boolean flag = true;
        super.onOptionsItemSelected(item);
        switch (item.getItemId())
        {
            // The menu's home item returns to MainActivity and clears the activities above it,
            // while the up arrow (android.R.id.home) just closes this screen.
            case R.id.home_menu:
                startActivity(new Intent(this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                finish();
                break;
            case R.id.logout_menu:
                // Logout clears the login flag and the stored user id, then finishAffinity closes
                // this and every activity below it in the task, leaving SelectLangActivity on top.
                SharedPrefManager.putBoolean("LoggedIn", false);
                SharedPrefManager.putString("UserId", "");
                startActivity(new Intent(this, SelectLangActivity.class));
                finishAffinity();
                break;
            case android.R.id.home:
                finish();
                break;
            case R.id.change_pwd_menu:
                startActivity(new Intent(this, ChangePwdActivity.class));
                break;
            default:
                // Items not handled here fall back to the framework's result.
                flag = super.onOptionsItemSelected(item);
                break;
        }
        return flag;
    }

    private void setActionBar()
    {
        //action bar settings
        ActionBar bar = getActionBar();
        // The bar gets a fixed pink background of rgb(255, 0, 102) and an up arrow whose taps
        // reach onOptionsItemSelected as android.R.id.home.
        bar.setBackgroundDrawable(new ColorDrawable(Color.rgb(255, 0, 102)));
        bar.setDisplayHomeAsUpEnabled(true);
        bar.setHomeButtonEnabled(true);
        bar.setTitle(R.string.txt_current_booking);
    }

    private void init()
    {
        mBookingType = (TextView) findViewById(R.id.txtBookingType);
        mSvcName = (TextView) findViewById(R.id.txtsername);
        mBookDate = (TextView) findViewById(R.id.txtbookdate);
        mBookTime = (TextView) findViewById(R.id.txtbooktime);
        mDeliveryTime = (TextView) findViewById(R.id.txtdelivtime);
        mPayMode = (TextView) findViewById(R.id.txtpaymode);
        mBookingStatus = (TextView) findViewById(R.id.txtBookingStatus);
        mSvcPrice = (TextView) findViewById(R.id.txtprice);
        mManicuristName = (TextView) findViewById(R.id.txtManicuristName);
        mManicuristNo = (TextView) findViewById(R.id.txtManicuristNo);
        mRowManiName = (TableRow) findViewById(R.id.trManiName);
        mRowManiNumber = (TableRow) findViewById(R.id.trManiNum);
        mBtnCancel = (Button) findViewById(R.id.btnCancel);
        mBtnRetry = (Button) findViewById(R.id.btnRetry);
        mBtnMakePublic = (Button) findViewById(R.id.btnMakePublic);
        mBtnFeedback = (Button) findViewById(R.id.btnFeedback);
    }

    private void setData()
    {
        if(booking != null)
        {
            mBookingType.setText(UtilityServices.getBookingType(booking.getBookingType()));
            mSvcName.setText(booking.getServiceName());
            mBookDate.setText(booking.getBookingDt());
            mBookTime.setText(booking.getBookingTm());
            mDeliveryTime.setText(booking.getExpDelTm());
            mSvcPrice.setText(UtilityServices.getFormattedPrice(booking.getTotalBillValue()));
            mPayMode.setText(UtilityServices.getPaymentMode(booking.getPaymentMode()));
            mBookingStatus.setText(UtilityServices.getBookingStatus(booking.getStatus()));
            // A private booking shows the manicurist name whatever its status.
            if (booking.getBookingType() == Constants.BOOKING_TYPE_PRIVATE)
            {
                mRowManiName.setVisibility(View.VISIBLE);
                mManicuristName.setText(booking.getManicuristName());
            }

            // Pending or pending-payment bookings can be cancelled. A private one also gets retry
            // and make public, so a pending private booking shows all three buttons and a pending
            // public one only cancel. A status that matches none of these branches leaves every
            // button hidden.
            if (booking.getStatus() == Constants.STATUS_PENDING_PAYMENT || booking.getStatus() == Constants.STATUS_PENDING)
            {
                mBtnCancel.setVisibility(View.VISIBLE);
                if (booking.getBookingType() == Constants.BOOKING_TYPE_PRIVATE)
                {
                    mBtnRetry.setVisibility(View.VISIBLE);
                    mBtnMakePublic.setVisibility(View.VISIBLE);
                }
            }
            else if (booking.getStatus() == Constants.STATUS_MANICURIST_ASSIGNED)
            {
                // Once a manicurist is assigned, both name and number rows are shown and the name
                // is written again even for a public booking.
                mBtnFeedback.setVisibility(View.VISIBLE);
                mRowManiName.setVisibility(View.VISIBLE);
                mRowManiNumber.setVisibility(View.VISIBLE);
                mManicuristName.setText(booking.getManicuristName());
                mManicuristNo.setText(booking.getManicuristNumber());
            }
            else if (booking.getStatus() == Constants.STATUS_COMPLETED)
            {
                // A completed booking offers only feedback.
                mBtnFeedback.setVisibility(View.VISIBLE);
            }
            else if (booking.getStatus() == Constants.STATUS_REJECTED)
            {
                // A rejected booking can be cancelled or made public, but not retried.
                mBtnCancel.setVisibility(View.VISIBLE);
                mBtnMakePublic.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            // Reached when setData runs with no booking; the dialog's OK button leads back to
            // MainActivity.
            showDialog(getString(R.string.txt_no_booking_found));
        }
    }

    private void setListeners()
    {
        mBtnFeedback.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // FeedbackActivity is started without extras and this screen closes.
                startActivity(new Intent(CurrentBookingActivity.this, FeedbackActivity.class));
                finish();
            }
        });

        mBtnCancel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Connectivity is checked on each tap, and each tap builds a new task because an
                // AsyncTask instance can be executed only once.
                if(UtilityServices.checkInternetConnection(CurrentBookingActivity.this))
                    new CancelBooking().execute();
            }
        });

        mBtnRetry.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if(UtilityServices.checkInternetConnection(CurrentBookingActivity.this))
                    new RetryBooking().execute();
            }
        });

        mBtnMakePublic.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if(UtilityServices.checkInternetConnection(CurrentBookingActivity.this))
                    new MakeBookingPublic().execute();
            }
        });
    }

    private void showDialog(String msg)
    {
        // The dialog cannot be dismissed by back or an outside tap, so OK is the only exit and it
        // always goes to MainActivity.
        AlertDialog.Builder builder =  new AlertDialog.Builder(this).setCancelable(false)
                .setTitle(R.string.txt_msg)
                .setMessage(msg)
                .setIcon(R.drawable.tick)
                .setNeutralButton(R.string.txt_ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                        gotoMainActivity();
                    }
                });

        builder.create().show();
    }

    private void gotoMainActivity()
    {
        // With FLAG_ACTIVITY_CLEAR_TOP, an existing MainActivity in the back stack is brought
        // forward and the activities above it are removed.
        startActivity(new Intent(this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        finish();
    }

    /**
     * Fetches the booking; the result is the SvcStatus string, or null when there is no reply or a
     * JSON key is missing. Params and progress are unused.
     */
    private class GetBookingDetail extends AsyncTask<String, String, String>
    {
        ProgressDialog dialog = null;

        @Override
        protected void onPreExecute()
        {
            // The progress dialog is created on the UI thread before the request and dismissed in
            // onPostExecute.
            dialog = new ProgressDialog(CurrentBookingActivity.this);
            dialog.setMessage(getString(R.string.txt_please_wait));
            dialog.show();
        }

        @Override
        protected String doInBackground(String... params)
        {
            ContentValues param = new ContentValues();
            param.put("userId", userId);

            // Blocking POST on the background thread; a null result is treated as a server error.
            JSONObject rootObj = parser.makeHttpUrlRequest("https://api.example/u/b/getBooking", "POST", param);

            if (rootObj != null)
            {
                try
                {
                    String status = rootObj.getString("SvcStatus");
                    // Matched ignoring case, so "success" or "SUCCESS" also builds a booking.
                    if("Success".equalsIgnoreCase(status))
                    {
                        JSONObject bookingObj = rootObj.getJSONObject("booking");
                        // Every key must be present with the right type. Otherwise getString or
                        // getInt throws, booking stays null and the catch below makes the task
                        // return null.
                        booking = new Booking(bookingObj.getInt("privateRequest"), bookingObj.getString("bookingNo"),
                                bookingObj.getString("serviceName"), bookingObj.getString("bookingDt"),
                                bookingObj.getString("bookingTm"), bookingObj.getString("expDelTm"),
                                bookingObj.getInt("totalBillValue"), bookingObj.getInt("paymentMode"),
                                bookingObj.getInt("status"), bookingObj.getString("feedback"),
                                bookingObj.getString("manicuristId"), bookingObj.getString("manicuristName"),
                                bookingObj.getString("manicuristNumber"));

                    }
                    // The message is kept for failure replies too, so the toast can show the
                    // server's reason.
                    if (rootObj.has("SvcMsg"))
                        msg = rootObj.getString("SvcMsg");

                    return status;
                }
                catch (JSONException ex)
                {
                    ex.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String status)
        {
            // If the activity was destroyed while the request ran, nothing is touched, because the
            // dialog and views belong to a window that is gone.
            if (isDestroyed())
                return;
            dialog.dismiss();
            if (status != null)
            {
                // Success fills the screen and attaches listeners in that order. Any other status
                // shows the server message, and null shows the generic server error.
                if ("Success".equalsIgnoreCase(status))
                {
                    setData();
                    setListeners();
                }
                else
                    UtilityServices.showMsgToast(msg);
            }
            else
                UtilityServices.showMsgToast(getResources().getString(R.string.msg_server_error));
        }
    }

    /**
     * Cancels the loaded booking by posting the user id and its booking number. The result is the
     * SvcStatus string, or null on no reply or a missing key.
     */
    private class CancelBooking extends AsyncTask<String, String, String>
    {
        ProgressDialog dialog = null;

        @Override
        protected void onPreExecute()
        {
            dialog = new ProgressDialog(CurrentBookingActivity.this);
            dialog.setMessage(getString(R.string.txt_please_wait));
            dialog.show();
        }

        @Override
        protected String doInBackground(String... params)
        {
            ContentValues param = new ContentValues();
            param.put("userId", userId);
            // booking is set here, since the cancel button gets a listener only after a successful
            // fetch.
            param.put("bookingNo", booking.getBookingNo());

            JSONObject rootObj = parser.makeHttpUrlRequest("https://api.example/u/b/cancelBooking", "POST", param);

            if (rootObj != null)
            {
                try
                {
                    String status = rootObj.getString("SvcStatus");
                    if (rootObj.has("SvcMsg"))
                        msg = rootObj.getString("SvcMsg");
                    // The status is returned even when it is not a success, so onPostExecute can
                    // tell a server refusal from a failed request.
                    return status;
                }
                catch (JSONException ex)
                {
                    ex.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String status)
        {
            // A destroyed activity is skipped for the same reason as in GetBookingDetail.
            if (isDestroyed())
                return;
            dialog.dismiss();
            if (status != null)
            {
                // Compared with equals here, so a status that differs from "Success" only in case
                // takes the toast branch. On success the dialog shows the server message and then
                // returns to MainActivity.
                if ("Success".equals(status))
                    showDialog(msg);
                else
                    UtilityServices.showMsgToast(msg);
            }
            else
                UtilityServices.showMsgToast(getResources().getString(R.string.msg_server_error));
        }
    }

    /**
     * Retries a private booking by also sending the stored manicurist id; setData shows this
     * button only for pending private bookings.
     */
    private class RetryBooking extends AsyncTask<String, String, String>
    {
        ProgressDialog dialog = null;

        @Override
        protected void onPreExecute()
        {
            dialog = new ProgressDialog(CurrentBookingActivity.this);
            dialog.setMessage(getString(R.string.txt_please_wait));
            dialog.show();
        }

        @Override
        protected String doInBackground(String... params)
        {
            ContentValues param = new ContentValues();
            param.put("userId", userId);
            param.put("bookingNo", booking.getBookingNo());
            // The manicurist id comes from the fetched booking as the server sent it.
            param.put("manicuristId", booking.getManicuristId());

            JSONObject rootObj = parser.makeHttpUrlRequest("https://api.example/p/b/retry", "POST", param);

            if (rootObj != null)
            {
                try
                {
                    // The same reply handling as CancelBooking: the status is returned and SvcMsg,
                    // when present, is kept in msg.
                    String status = rootObj.getString("SvcStatus");
                    if (rootObj.has("SvcMsg"))
                        msg = rootObj.getString("SvcMsg");
                    return status;
                }
                catch (JSONException ex)
                {
                    ex.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String status)
        {
            // If the activity is gone, the task stops before dismissing the dialog or showing
            // anything.
            if (isDestroyed())
                return;
            dialog.dismiss();
            if (status != null)
            {
                // On an exact "Success" the message dialog appears and its OK button leaves this
                // screen; otherwise the server message, or the generic error for null, is shown as
                // a toast.
                if ("Success".equals(status))
                    showDialog(msg);
                else
                    UtilityServices.showMsgToast(msg);
            }
            else
                UtilityServices.showMsgToast(getResources().getString(R.string.msg_server_error));
        }
    }

    /**
     * Asks the server to make the booking public, sending the same user id, booking number and
     * manicurist id as RetryBooking. setData shows this button for private pending bookings and
     * for rejected ones.
     */
    private class MakeBookingPublic extends AsyncTask<String, String, String>
    {
        ProgressDialog dialog = null;

        @Override
        protected void onPreExecute()
        {
            dialog = new ProgressDialog(CurrentBookingActivity.this);
            dialog.setMessage(getString(R.string.txt_please_wait));
            dialog.show();
        }

        @Override
        protected String doInBackground(String... params)
        {
            ContentValues param = new ContentValues();
            param.put("userId", userId);
            param.put("bookingNo", booking.getBookingNo());
            param.put("manicuristId", booking.getManicuristId());

            // The request runs on the background thread, and a null reply becomes a null result.
            JSONObject rootObj = parser.makeHttpUrlRequest("https://api.example/p/b/makepublic", "POST", param);

            if (rootObj != null)
            {
                try
                {
                    String status = rootObj.getString("SvcStatus");
                    if (rootObj.has("SvcMsg"))
                        msg = rootObj.getString("SvcMsg");
                    // The status string is handed to onPostExecute whatever its value, with msg
                    // updated first when the reply has SvcMsg.
                    return status;
                }
                catch (JSONException ex)
                {
                    ex.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String status)
        {
            // Nothing is touched after the activity has been destroyed.
            if (isDestroyed())
                return;
            dialog.dismiss();
            if (status != null)
            {
                // As with the other actions, success ends at MainActivity through the dialog,
                // while failure keeps the user on this screen with a toast.
                if ("Success".equals(status))
                    showDialog(msg);
                else
                    UtilityServices.showMsgToast(msg);
            }
            else
                UtilityServices.showMsgToast(getResources().getString(R.string.msg_server_error));
        }
    }
}
