/*
 * Base for the app's Robolectric tests: before each test it starts a BookingServer and makes
 * AsyncTasks run on the calling thread, so their results wait on the paused main looper until
 * idle() drains them. The helpers that act on a screen call idle() last, so each later assertion
 * sees the finished work. next() follows the intent that a screen started, and call() posts
 * straight to the server with the current userId. userId stays null until logIn() sets it, so
 * tests that call the server or fill the cart log in first.
 */
package com.evvirio.shagy.manicure.myshagy;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.evvirio.shagy.manicure.myshagy.util.Constants;
import com.evvirio.shagy.manicure.myshagy.util.JSONParser;
import com.evvirio.shagy.manicure.myshagy.util.SharedPrefManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Random;

import backend.BookingServer;

/*
	What the app's tests share: the stand-in server, AsyncTasks run in turn on the main looper, and screens opened
	from the intents that the app itself starts.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * Started anew before each test; tests read and change its users and bookings directly to
     * reach states.
     */
    protected BookingServer server;
    protected String mobile, userId;

    @Before
    public void startServer() throws Exception {
        server = BookingServer.start();
        // Runs doInBackground inline on execute.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    protected static void idle() {
        // Runs every task queued on the paused main looper, including AsyncTask results and posted
        // callbacks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static <T extends Activity> T open(Class<T> screen) {
        T activity = Robolectric.buildActivity(screen).setup().get();
        idle();
        return activity;
    }

    /** Opens the screen that the activity started last, with the intent that it started. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T next(Activity from, Class<T> expected) throws Exception {
        // Takes the intent off the queue of started activities, so a second call needs a second
        // started screen.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen was started", intent);
        Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // Exact class match, so a subclass of expected fails.
        org.junit.Assert.assertEquals(expected, screen);
        // Built with the started intent so its extras reach the new screen.
        T activity = (T) Robolectric.buildActivity(screen, intent).setup().get();
        idle();
        return activity;
    }

    protected static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /**
     * Runs no idle(): setting text alone triggers no queued work.
     */
    protected static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    protected static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    protected static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** A row of the list as its adapter makes it. */
    protected static View row(ListView list, int position) {
        // A null convertView makes the adapter inflate a new view each call, built from its data
        // as it is at that moment.
        return list.getAdapter().getView(position, null, list);
    }

    protected static void clickDialogButton(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        idle();
    }

    /**
     * params alternate key and value, e.g. call(url, "paymentMode", Constants.PAY_CASH); values
     * pass through String.valueOf, and an odd count throws on the last key.
     */
    protected JSONObject call(String url, Object... params) {
        ContentValues values = new ContentValues();
        values.put("userId", userId);
        for (int i = 0; i < params.length; i += 2)
            values.put((String) params[i], String.valueOf(params[i + 1]));
        return new JSONParser().makeHttpUrlRequest(url, "POST", values);
    }

    /**
     * One request per id, each with quantity 1; responses are ignored.
     */
    protected void addToCart(int... serviceIds) {
        for (int id : serviceIds)
            call(Constants.ADD_TO_CART, "service", "{\"serviceId\":" + id + ",\"qty\":1}");
    }

    protected static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Null when no alert dialog has been shown.
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    protected static String newMobile() {
        // "3" plus the random number zero-padded to nine digits; e.g. 42 gives "3000000042".
        return "3" + String.format("%09d", new Random().nextInt(1000000000));
    }

    /** Registers a new person with the server and keeps the session as a login does. */
    protected void logIn() throws Exception {
        mobile = newMobile();
        // getString throws JSONException if the response carries no userId.
        userId = call(Constants.REGISTER_USER, "mobileNo", mobile, "password", "secret", "name", "the name",
                "email", "the email", "address1", "the address1", "city", "the city").getString("userId");
        // Obtained with the application context before the static puts that follow.
        SharedPrefManager.getSharedPreferences(RuntimeEnvironment.getApplication());
        SharedPrefManager.putBoolean("LoggedIn", true);
        SharedPrefManager.putString("UserId", userId);
    }
}
