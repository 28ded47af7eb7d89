/*
 * Shared helpers for network checks, toasts, price formatting and turning booking codes into
 * display text. getInstance stores the application context in a static field that showMsgToast and
 * the label methods use, so it must run before them. checkInternetConnection uses the context it
 * is given instead.
 */
package com.evvirio.shagy.manicure.myshagy.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.evvirio.shagy.manicure.myshagy.R;
import com.evvirio.shagy.manicure.myshagy.payment.PayUConstants;

import java.text.NumberFormat;
import java.util.Currency;
import java.util.Locale;

/*
	Helpers every screen shares; getInstance keeps the context that the static calls use
 */
public class UtilityServices {
    private static UtilityServices instance;
    /**
     * Holds the application context rather than an activity, so keeping it in a static field does
     * not keep a screen alive. Each getInstance call replaces it.
     */
    private static Context context;

    public static UtilityServices getInstance(Context ctx) {
        context = ctx.getApplicationContext();
        if (instance == null)
            instance = new UtilityServices();
        return instance;
    }

    /**
     * True when a network is connected; otherwise tells the person and returns false.
     */
    public static boolean checkInternetConnection(Context ctx) {
        ConnectivityManager manager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        if (info != null && info.isConnected())
            return true;
        // The toast is shown here, so callers only need to skip their work when false comes back.
        Toast.makeText(ctx, R.string.msg_no_internet, Toast.LENGTH_LONG).show();
        return false;
    }

    public static void showMsgToast(String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
    }

    /**
     * A whole-peso amount with the currency sign and grouping.
     */
    public static String getFormattedPrice(int amount) {
        // The Colombian Spanish locale supplies the symbol placement and grouping style; the
        // currency itself comes from PayUConstants.
        NumberFormat format = NumberFormat.getCurrencyInstance(new Locale("es", "CO"));
        format.setCurrency(Currency.getInstance(PayUConstants.CURRENCY));
        // No decimals are shown, and since the input is already a whole number, nothing gets
        // rounded.
        format.setMaximumFractionDigits(0);
        return format.format(amount);
    }

    public static String getBookingType(int bookingType) {
        // Any value other than the private constant is labelled public.
        return context.getString(bookingType == Constants.BOOKING_TYPE_PRIVATE ? R.string.txt_type_private : R.string.txt_type_public);
    }

    public static String getPaymentMode(int paymentMode) {
        switch (paymentMode) {
            case Constants.PAY_CASH: return context.getString(R.string.txt_pay_cash);
            case Constants.PAY_CREDIT_CARD: return context.getString(R.string.txt_pay_card);
            case Constants.PAY_PAYU: return context.getString(R.string.txt_pay_payu);
            // An unknown code gives an empty label rather than an error.
            default: return "";
        }
    }

    public static String getBookingStatus(int status) {
        switch (status) {
            case Constants.STATUS_PENDING_PAYMENT: return context.getString(R.string.txt_status_pending_payment);
            case Constants.STATUS_PENDING: return context.getString(R.string.txt_status_pending);
            case Constants.STATUS_MANICURIST_ASSIGNED: return context.getString(R.string.txt_status_assigned);
            case Constants.STATUS_CANCELLED: return context.getString(R.string.txt_status_cancelled);
            case Constants.STATUS_COMPLETED: return context.getString(R.string.txt_status_completed);
            case Constants.STATUS_FEEDBACK_RECEIVED: return context.getString(R.string.txt_status_feedback);
            case Constants.STATUS_REJECTED: return context.getString(R.string.txt_status_rejected);
            case Constants.STATUS_REJECTED_PAYMENT: return context.getString(R.string.txt_status_rejected_payment);
            default: return "";
        }
    }

    /**
     * Sizes a list that stands inside another list so that all its rows show.
     */
    public static void setListHeight(ListView listView) {
        ListAdapter adapter = listView.getAdapter();
        int height = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each row is created fresh, with no recycled view, and measured at its natural size.
            View item = adapter.getView(i, null, listView);
            item.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            height += item.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Dividers sit only between rows: 3 rows of 100 px with a 2 px divider give 300 + 2 × 2 =
        // 304, and an empty list gets 0. The list must already have layout params, which means it
        // sits inside a parent.
        params.height = height + listView.getDividerHeight() * Math.max(0, adapter.getCount() - 1);
        listView.setLayoutParams(params);
    }
}
