/*
 * End-to-end tests of booking, screen by screen against the server: ticking services, editing the
 * cart, paying in cash or through PayU, confirming or cancelling, acting on the current booking
 * and leaving feedback. Each test logs in a new user; some walk from screen to screen with next(),
 * others fill the cart or book through call() and open the screen under test directly. To reach a
 * later state, a test writes status or manicurist straight onto the server's Booking and reopens
 * the screen so it loads the booking again.
 */
package com.evvirio.shagy.manicure.myshagy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.evvirio.shagy.manicure.myshagy.activity.BookingConfirmActivity;
import com.evvirio.shagy.manicure.myshagy.activity.CartActivity;
import com.evvirio.shagy.manicure.myshagy.activity.CurrentBookingActivity;
import com.evvirio.shagy.manicure.myshagy.activity.FeedbackActivity;
import com.evvirio.shagy.manicure.myshagy.activity.MainActivity;
import com.evvirio.shagy.manicure.myshagy.activity.NewBookingActivity;
import com.evvirio.shagy.manicure.myshagy.activity.PaymentActivityPayU;
import com.evvirio.shagy.manicure.myshagy.payment.PayUConstants;
import com.evvirio.shagy.manicure.myshagy.util.Constants;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.math.BigInteger;
import java.security.MessageDigest;

import backend.BookingServer;

public class BookingTest extends AppTestBase {

    /**
     * Hidden means GONE, not INVISIBLE.
     */
    private static void assertShown(Activity activity, boolean shown, int... ids) {
        for (int id : ids)
            assertEquals(shown ? View.VISIBLE : View.GONE, activity.findViewById(id).getVisibility());
    }

    @Test
    public void newBookingTicksServicesIntoTheCart() throws Exception {
        logIn();
        MainActivity main = open(MainActivity.class);
        click(main, R.id.btnBooking);
        NewBookingActivity booking = next(main, NewBookingActivity.class);
        ListView categories = booking.findViewById(R.id.listView1);
        // The server offers three categories, and row 0 is Manicure.
        assertEquals(3, categories.getAdapter().getCount());
        View manicure = row(categories, 0);
        assertEquals("Manicure", text(manicure, R.id.txtCatName));
        ListView services = manicure.findViewById(R.id.lvSvc);
        assertEquals("Gel manicure", text(row(services, 1), R.id.chName));
        // Amounts show a currency sign, a non-breaking space and dot grouping: 35000 reads
        // "35.000".
        assertEquals("$\u00a035.000", text(row(services, 1), R.id.txtPrice));
        click(booking, R.id.btnProceed);
        // With nothing ticked, proceeding only shows a toast and starts no screen, so next() below
        // sees the later start.
        assertEquals(booking.getString(R.string.txt_no_service_selected), ShadowToast.getTextOfLatestToast());

        // Ticking Gel shows its price as the running total; ticking it again clears the total to
        // an empty string, not zero.
        services.performItemClick(row(services, 1), 1, 1);
        idle();
        assertEquals("$\u00a035.000", text(booking, R.id.txtview));
        assertTrue(((CheckBox) row(services, 1).findViewById(R.id.chName)).isChecked());
        services.performItemClick(row(services, 1), 1, 1);
        idle();
        assertEquals("", text(booking, R.id.txtview));
        // Classic alone is ticked when proceeding, so the cart holds one line.
        services.performItemClick(row(services, 0), 0, 0);
        idle();
        click(booking, R.id.btnProceed);

        CartActivity cart = next(booking, CartActivity.class);
        ListView cartList = cart.findViewById(R.id.listSvc);
        assertEquals(1, cartList.getAdapter().getCount());
        assertEquals("Classic manicure", text(row(cartList, 0), R.id.tvSvcName));
        assertEquals("$\u00a020.000", text(cart, R.id.tvSubtotal));
        // Tax is 19% of the 20000 subtotal and shows unformatted; the total is 20000 + 3800 =
        // 23.800.
        assertEquals("3800", text(cart, R.id.tvTax));
        assertEquals("$\u00a023.800", text(cart, R.id.tvAmount));
    }

    @Test
    public void aTickTheServerRefusesIsTakenBack() throws Exception {
        logIn();
        NewBookingActivity booking = open(NewBookingActivity.class);
        ListView services = row((ListView) booking.findViewById(R.id.listView1), 0).findViewById(R.id.lvSvc);
        View classic = row(services, 0), gel = row(services, 1);
        // The first tick succeeds while the user still exists.
        services.performItemClick(classic, 0, 0);
        idle();
        // With the user gone, each later cart request gets "Unknown user".
        server.usersById.remove(userId);
        // The refused untick leaves Classic checked and the total at 20.000.
        services.performItemClick(classic, 0, 0);
        idle();
        assertEquals("Unknown user", ShadowToast.getTextOfLatestToast());
        assertTrue(((CheckBox) classic.findViewById(R.id.chName)).isChecked());
        assertEquals("$\u00a020.000", text(booking, R.id.txtview));
        // A refused tick leaves Gel unchecked and the total unchanged.
        services.performItemClick(gel, 1, 1);
        idle();
        assertFalse(((CheckBox) gel.findViewById(R.id.chName)).isChecked());
        assertEquals("$\u00a020.000", text(booking, R.id.txtview));
    }

    @Test
    public void cartChangesQuantitiesAndRemovesUntilEmpty() throws Exception {
        logIn();
        // Subtotal 45000: service 1 costs 20000, so service 3 costs 25000.
        addToCart(1, 3);
        CartActivity cart = open(CartActivity.class);
        ListView list = cart.findViewById(R.id.listSvc);
        EditText qty = row(list, 0).findViewById(R.id.tvSvcQty);
        qty.setText("");
        // Done on an empty quantity sets an error on the field.
        qty.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(cart.getString(R.string.ui_no_qty), qty.getError().toString());
        qty.setText("1");
        // Text changes alone reach no server; only Done sends the quantity.
        qty.setText("12");
        idle();
        assertEquals("typing sends nothing", 45000, call(Constants.GET_CART).getInt("subTotal"));
        // After the update, the dialog's neutral button reopens the cart: 12 × 20000 + 25000 =
        // 265000.
        qty.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();
        assertEquals("Cart updated", dialogMessage());
        clickDialogButton(DialogInterface.BUTTON_NEUTRAL);
        cart = next(cart, CartActivity.class);
        assertEquals("$\u00a0265.000", text(cart, R.id.tvSubtotal));
        assertEquals("12", text(row((ListView) cart.findViewById(R.id.listSvc), 0), R.id.tvSvcQty));

        // The first row's imgadd view removes that line, and each removal reopens the cart, so the
        // loop follows each new screen.
        for (int left = 2; left > 0; left--) {
            row((ListView) cart.findViewById(R.id.listSvc), 0).findViewById(R.id.imgadd).performClick();
            idle();
            assertEquals("Removed from your cart", dialogMessage());
            clickDialogButton(DialogInterface.BUTTON_NEUTRAL);
            cart = next(cart, CartActivity.class);
        }
        // With the cart empty, the dialog's button leads to NewBookingActivity.
        assertEquals(cart.getString(R.string.txt_no_booking), dialogMessage());
        clickDialogButton(DialogInterface.BUTTON_NEUTRAL);
        next(cart, NewBookingActivity.class);
    }

    @Test
    public void cashBooksPrivatelyWithTheChosenManicurist() throws Exception {
        logIn();
        addToCart(1);
        CartActivity cart = open(CartActivity.class);
        ((CheckBox) cart.findViewById(R.id.chkChooseManicurist)).setChecked(true);
        idle();
        ListView names = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.listManicurist);
        assertEquals("Laura Ruiz", text(row(names, 1), R.id.txtManiName));
        // Row 1 is the manicurist the server knows as M2; picking it shows the name row on the
        // cart.
        names.performItemClick(row(names, 1), 1, 1);
        idle();
        assertEquals("Laura Ruiz", text(cart, R.id.txtManicuristName));
        assertEquals(View.VISIBLE, cart.findViewById(R.id.trManiName).getVisibility());
        // A chosen manicurist makes the booking Private; its total matches the cart, 23.800.
        click(cart, R.id.btnCash);

        BookingConfirmActivity confirm = next(cart, BookingConfirmActivity.class);
        assertEquals("Private", text(confirm, R.id.txtBookingType));
        assertEquals("Laura Ruiz", text(confirm, R.id.txtManicuristName));
        assertEquals("Classic manicure", text(confirm, R.id.txtsername));
        assertEquals("Cash", text(confirm, R.id.txtpaymode));
        assertEquals("$\u00a023.800", text(confirm, R.id.txtprice));
        BookingServer.Booking booking = server.latestBooking(userId);
        // A cash booking waits as PENDING on the server.
        assertEquals(BookingServer.PENDING, booking.status);
        assertEquals("M2", booking.manicurist.id);
    }

    @Test
    public void confirmationCancelsTheBookingOrGoesHome() throws Exception {
        logIn();
        addToCart(1);
        CartActivity cart = open(CartActivity.class);
        click(cart, R.id.btnCash);
        BookingConfirmActivity confirm = next(cart, BookingConfirmActivity.class);
        // With no manicurist chosen the booking is Public and the name row is hidden.
        assertEquals("Public", text(confirm, R.id.txtBookingType));
        assertEquals(View.GONE, confirm.findViewById(R.id.trManiName).getVisibility());
        click(confirm, R.id.btnCancel);
        BookingServer.Booking booking = server.latestBooking(userId);
        assertEquals(BookingServer.CANCELLED, booking.status);
        // The message carries the server's booking number.
        assertEquals("Booking " + booking.bookingNo + " cancelled", dialogMessage());
        clickDialogButton(DialogInterface.BUTTON_NEUTRAL);
        next(confirm, MainActivity.class);

        // Opened with no intent, the confirmation screen still offers Home to the dashboard.
        confirm = open(BookingConfirmActivity.class);
        click(confirm, R.id.btnHome);
        next(confirm, MainActivity.class);
    }

    @Test
    public void currentBookingOffersWhatItsStatusAllows() throws Exception {
        logIn();
        addToCart(1);
        // Booked privately with M1, whom the retry message names as Ana Gomez.
        call(Constants.BOOK_CART_PRIVATE, "paymentMode", Constants.PAY_CASH, "manicuristId", "M1");
        BookingServer.Booking booking = server.latestBooking(userId);
        CurrentBookingActivity current = open(CurrentBookingActivity.class);
        assertEquals("Pending", text(current, R.id.txtBookingStatus));
        // A pending private booking can be cancelled, retried or made public; the phone and
        // feedback stay hidden.
        assertShown(current, true, R.id.btnCancel, R.id.btnRetry, R.id.btnMakePublic, R.id.trManiName);
        assertShown(current, false, R.id.btnFeedback, R.id.trManiNum);
        click(current, R.id.btnRetry);
        assertEquals("Request sent again to Ana Gomez", dialogMessage());

        // Rejected keeps Cancel and Make public but drops Retry.
        booking.status = BookingServer.REJECTED;
        current = open(CurrentBookingActivity.class);
        assertShown(current, true, R.id.btnCancel, R.id.btnMakePublic);
        assertShown(current, false, R.id.btnRetry, R.id.btnFeedback);
        // Making it public clears privateRequest and puts the booking back to PENDING.
        click(current, R.id.btnMakePublic);
        assertEquals(0, booking.privateRequest);
        assertEquals(BookingServer.PENDING, booking.status);

        current = open(CurrentBookingActivity.class);
        assertEquals("Public", text(current, R.id.txtBookingType));
        // A public booking offers neither Retry nor Make public.
        assertShown(current, false, R.id.btnRetry, R.id.btnMakePublic);
        click(current, R.id.btnCancel);
        assertEquals(BookingServer.CANCELLED, booking.status);

        // An assigned booking shows the manicurist's phone and Feedback and can no longer be
        // cancelled.
        booking.status = BookingServer.ASSIGNED;
        booking.manicurist = BookingServer.MANICURISTS.get(0);
        current = open(CurrentBookingActivity.class);
        assertShown(current, true, R.id.btnFeedback, R.id.trManiNum);
        assertShown(current, false, R.id.btnCancel);
        assertEquals("3001234567", text(current, R.id.txtManicuristNo));
        click(current, R.id.btnFeedback);
        next(current, FeedbackActivity.class);
    }

    @Test
    public void feedbackIsTakenOnlyOnceTheServiceCanBeJudged() throws Exception {
        logIn();
        addToCart(1);
        call(Constants.BOOK_CART_PUBLIC, "paymentMode", Constants.PAY_CASH);
        BookingServer.Booking booking = server.latestBooking(userId);
        FeedbackActivity feedback = open(FeedbackActivity.class);
        // A booking not yet completed only shows the message that feedback can't be given.
        assertEquals(feedback.getString(R.string.txt_cant_give_feedback), text(feedback, R.id.tvMsg));

        booking.status = BookingServer.COMPLETED;
        feedback = open(FeedbackActivity.class);
        assertShown(feedback, false, R.id.tvMsg);
        click(feedback, R.id.btnSubmit);
        // Submitting with no option chosen shows a toast.
        assertEquals(feedback.getString(R.string.txt_ui_no_option), ShadowToast.getTextOfLatestToast());
        click(feedback, R.id.btnFeedbackOption);
        // Item 1 of the option list shows as "Good" and is sent as "2".
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        idle();
        assertEquals("Good", text(feedback, R.id.lblfeedvalue));
        click(feedback, R.id.btnSubmit);
        assertEquals("Thank you for your feedback", dialogMessage());
        assertEquals(BookingServer.FEEDBACK_RECEIVED, booking.status);
        assertEquals("2", booking.feedback);

        // Once feedback is received, reopening shows that it was already given.
        feedback = open(FeedbackActivity.class);
        assertEquals(feedback.getString(R.string.txt_feedback_already_given), text(feedback, R.id.tvMsg));
    }

    @Test
    public void payNowOpensTheCheckoutAndItsAnswerDecidesTheBooking() throws Exception {
        logIn();
        addToCart(1);
        CartActivity cart = open(CartActivity.class);
        // Pay now books at once, PENDING_PAYMENT with PayU as the mode, before the checkout page
        // loads.
        click(cart, R.id.btnPayNow);
        PaymentActivityPayU pay = next(cart, PaymentActivityPayU.class);
        BookingServer.Booking booking = server.latestBooking(userId);
        assertEquals(BookingServer.PENDING_PAYMENT, booking.status);
        assertEquals(Constants.PAY_PAYU, booking.paymentMode);
        WebView web = pay.findViewById(R.id.webView);
        String form = shadowOf(web).getLastLoadDataWithBaseURL().data;
        // %032x restores the leading zeros that BigInteger drops from the MD5 hex; the amount
        // 23800 is the cart total without formatting.
        String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5")
                .digest(("~~" + booking.bookingNo + "~23800~COP").getBytes("UTF-8"))));
        // Each expected field of the form the WebView loads must appear in its HTML.
        for (String field : new String[]{"action=\"" + PayUConstants.PAYMENTS_PRD_URL_INIT + "\"",
                "name=\"referenceCode\" value=\"" + booking.bookingNo + "\"", "name=\"amount\" value=\"23800\"",
                "name=\"currency\" value=\"COP\"", "name=\"signature\" value=\"" + md5 + "\"",
                "name=\"buyerFullName\" value=\"the name\"", "name=\"shippingCity\" value=\"the city\"",
                "name=\"responseUrl\" value=\"" + Constants.RESPONSE_URL + "\""})
            assertTrue(field, form.contains(field));

        // A page start at the response URL carries the result; transactionState=6 here ends with
        // the booking rejected, a toast and the dashboard.
        shadowOf(web).getWebViewClient().onPageStarted(web, Constants.RESPONSE_URL + "?transactionState=6", null);
        idle();
        assertEquals(BookingServer.REJECTED_PAYMENT, booking.status);
        assertEquals("The payment was not approved: booking " + booking.bookingNo + " is cancelled",
                ShadowToast.getTextOfLatestToast());
        next(pay, MainActivity.class);

        // A second booking, for service 2 (Gel manicure), with transactionState=4, leads to the
        // confirmation screen instead.
        addToCart(2);
        cart = open(CartActivity.class);
        click(cart, R.id.btnPayNow);
        pay = next(cart, PaymentActivityPayU.class);
        web = pay.findViewById(R.id.webView);
        shadowOf(web).getWebViewClient().onPageStarted(web, Constants.RESPONSE_URL + "?transactionState=4", null);
        idle();
        BookingConfirmActivity confirm = next(pay, BookingConfirmActivity.class);
        assertEquals("Gel manicure", text(confirm, R.id.txtsername));
        assertEquals("PayU", text(confirm, R.id.txtpaymode));
    }
}
