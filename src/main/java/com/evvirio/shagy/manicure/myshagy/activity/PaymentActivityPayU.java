/*
 * Books the user's cart with the server as unpaid, then pays that booking through a web checkout
 * inside a WebView. onCreate starts BookCart when online. A "Success" reply stores bookingNo and
 * calls openCheckout, which builds a self-submitting HTML form signed with an MD5 digest and loads
 * it. The WebViewClient watches for the checkout's redirect to RESPONSE_URL and, going by its
 * transactionState, either opens BookingConfirmActivity or runs FailPayment, which reports the
 * failure and returns to the dashboard. BookCart must have set bookingNo before openCheckout or
 * FailPayment use it.
 */
package com.evvirio.shagy.manicure.myshagy.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evvirio.shagy.manicure.myshagy.R;
import com.evvirio.shagy.manicure.myshagy.payment.PayUConstants;
import com.evvirio.shagy.manicure.myshagy.util.Constants;
import com.evvirio.shagy.manicure.myshagy.util.JSONParser;
import com.evvirio.shagy.manicure.myshagy.util.SharedPrefManager;
import com.evvirio.shagy.manicure.myshagy.util.UtilityServices;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/*
	Books the cart pending payment, then pays it through PayU's web checkout
 */
public class PaymentActivityPayU extends Activity {

	private JSONParser parser;
	private WebView mWebView;
	/**
	 * bookingNo stays null until BookCart succeeds. msg is shared by both tasks and keeps its last
	 * value when a reply has no SvcMsg.
	 */
	private String userId, bookingNo, msg = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_payment);
		SharedPrefManager.getSharedPreferences(this);
		UtilityServices.getInstance(this);
		parser = new JSONParser();
		userId = SharedPrefManager.getString("UserId", "");
		init();
		setActionBar();
		// Offline, nothing is booked and the page stays blank; this screen offers no retry.
		if (UtilityServices.checkInternetConnection(this))
			new BookCart().execute();
	}

	private void setActionBar() {
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setBackgroundDrawable(new ColorDrawable(Color.rgb(255, 0, 102)));
			actionBar.setTitle(R.string.txt_payment);
		}
	}

	private void init() {
		mWebView = (WebView) findViewById(R.id.webView);
		// JavaScript must be on, or the form's onload submit in openCheckout never runs.
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// The checkout sends the person back to the response page with the transaction's state
				if (url.startsWith(Constants.RESPONSE_URL)) {
					// Stopping the load keeps the response page itself from showing; only its
					// query string is needed.
					view.stopLoading();
					String state = Uri.parse(url).getQueryParameter("transactionState");
					// Only the values "4" and "7" lead to the confirmation screen. Any other
					// value, or a missing parameter (getQueryParameter then gives null), takes the
					// failure path. If the device is offline at that moment, neither branch runs.
					if ("4".equals(state) || "7".equals(state)) {
						startActivity(new Intent(PaymentActivityPayU.this, BookingConfirmActivity.class));
						finish();
					}
					else if (UtilityServices.checkInternetConnection(PaymentActivityPayU.this))
						new FailPayment().execute();
				}
			}
		});
	}

	// Open PayU's web checkout with a form that posts itself
	private void openCheckout() {
		Intent intent = getIntent();
		String merchantId = getString(R.string.payu_merchant_id);
		// The amount arrives as an int, so it is signed and posted without decimals; with no extra
		// present it is "0".
		String amount = String.valueOf(intent.getIntExtra("amount", 0));
		// The signature joins the API key, merchant id, reference, amount and currency with "~".
		// For example, reference B12 and amount 45000 give "…~B12~45000~" plus the currency,
		// hashed to 32 lowercase hex characters. The same amount and bookingNo strings are posted
		// below, so they must match exactly.
		String signature = md5(getString(R.string.payu_api_key) + "~" + merchantId + "~" + bookingNo + "~" + amount
				+ "~" + PayUConstants.CURRENCY);
		String[][] fields = {{"merchantId", merchantId}, {"accountId", getString(R.string.payu_account_id)},
				{"description", intent.getStringExtra("description")}, {"referenceCode", bookingNo},
				{"amount", amount}, {"tax", "0"}, {"taxReturnBase", "0"}, {"currency", PayUConstants.CURRENCY},
				{"signature", signature}, {"test", String.valueOf(PayUConstants.IS_TEST)},
				{"buyerFullName", intent.getStringExtra("buyerFullName")},
				{"buyerEmail", intent.getStringExtra("buyerEmail")}, {"telephone", intent.getStringExtra("telephone")},
				{"shippingAddress", intent.getStringExtra("shippingAddress")},
				{"shippingCity", intent.getStringExtra("shippingCity")},
				{"shippingCountry", intent.getStringExtra("shippingCountry")},
				{"responseUrl", Constants.RESPONSE_URL}, {"confirmationUrl", Constants.CONFIRMATION_URL}};
		StringBuilder html = new StringBuilder("<html><body onload=\"document.forms[0].submit()\"><form method=\"post\" action=\"")
				.append(PayUConstants.PAYMENTS_PRD_URL_INIT).append("\">");
		// Each value is HTML-escaped, so quotes or ampersands in names or addresses cannot break
		// the attribute. A missing extra becomes an empty value.
		for (String[] field : fields)
			html.append("<input type=\"hidden\" name=\"").append(field[0]).append("\" value=\"")
					.append(TextUtils.htmlEncode(field[1] == null ? "" : field[1])).append("\"/>");
		html.append("</form></body></html>");
		// Using the checkout URL as the base gives the inline page that origin; the form's action
		// already names the full address.
		mWebView.loadDataWithBaseURL(PayUConstants.PAYMENTS_PRD_URL_INIT, html.toString(), "text/html", "UTF-8", null);
	}

	private static String md5(String text) {
		try {
			StringBuilder hex = new StringBuilder();
			// With %02x each byte prints as two unsigned hex digits, for example -1 as "ff" and 10
			// as "0a", so the 16 digest bytes always give 32 characters.
			for (byte b : MessageDigest.getInstance(PayUConstants.ALGORITHM_MD5).digest(text.getBytes(StandardCharsets.UTF_8)))
				hex.append(String.format("%02x", b));
			return hex.toString();
		}
		catch (NoSuchAlgorithmException ex) {
			// A missing digest algorithm cannot be recovered from here, so it is rethrown as an
			// unchecked exception.
			throw new IllegalStateException(ex);
		}
	}

	private void gotoMainActivity() {
		// CLEAR_TOP drops the screens above an existing MainActivity, so Back does not return into
		// the payment flow.
		startActivity(new Intent(this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
		finish();
	}

	private class BookCart extends AsyncTask<String, String, String> {

		ProgressDialog dialog = null;

		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(PaymentActivityPayU.this);
			dialog.setMessage(getString(R.string.txt_please_wait));
			dialog.show();
		}

		@Override
		protected String doInBackground(String... params) {
			ContentValues param = new ContentValues();
			param.put("userId", userId);
			param.put("paymentMode", Constants.PAY_PAYU);
			// The booking is created without payment approval; if the checkout is not paid,
			// FailPayment later reports it by bookingNo.
			param.put("paymentApproval", 0);
			String url = Constants.BOOK_CART_PUBLIC;
			// Private bookings go to a different endpoint and also carry the chosen manicurist;
			// every other BookingType books as public.
			if (getIntent().getIntExtra("BookingType", 0) == Constants.BOOKING_TYPE_PRIVATE) {
				url = Constants.BOOK_CART_PRIVATE;
				param.put("manicuristId", getIntent().getStringExtra("ManicuristId"));
			}
			JSONObject rootObj = parser.makeHttpUrlRequest(url, "POST", param);
			if (rootObj != null) {
				try {
					String status = rootObj.getString("SvcStatus");
					if ("Success".equalsIgnoreCase(status))
						bookingNo = rootObj.getString("bookingNo");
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
			// equalsIgnoreCase accepts null, so a failed request falls through to the error toast.
			if ("Success".equalsIgnoreCase(response)) {
				openCheckout();
				return;
			}
			UtilityServices.showMsgToast(response != null ? msg : getString(R.string.msg_server_error));
			// Without a booking there is nothing to pay, so the screen closes after the toast.
			finish();
		}
	}

	private class FailPayment extends AsyncTask<String, String, String> {

		ProgressDialog dialog = null;

		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(PaymentActivityPayU.this);
			dialog.setMessage(getString(R.string.txt_please_wait));
			dialog.show();
		}

		@Override
		protected String doInBackground(String... params) {
			ContentValues param = new ContentValues();
			param.put("userId", userId);
			param.put("bookingNo", bookingNo);
			JSONObject rootObj = parser.makeHttpUrlRequest(Constants.FAILED_PAYMENT, "POST", param);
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
			// Whatever the server answers, the user is sent back to the dashboard once the toast
			// is shown.
			UtilityServices.showMsgToast(response != null ? msg : getString(R.string.msg_server_error));
			gotoMainActivity();
		}
	}
}
