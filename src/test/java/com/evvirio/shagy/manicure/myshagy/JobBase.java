package com.evvirio.shagy.manicure.myshagy;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.evvirio.shagy.manicure.myshagy.util.Constants;
import com.evvirio.shagy.manicure.myshagy.util.JSONParser;
import com.evvirio.shagy.manicure.myshagy.util.SharedPrefManager;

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
	What the job tests share: the stand-in server, AsyncTasks run in turn on the main looper, and screens opened
	from the intents that the app itself starts.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class JobBase {
    protected BookingServer server;
    protected String mobile, userId;

    @Before
    public void startServer() throws Exception {
        server = BookingServer.start();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    protected static void idle() {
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
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen was started", intent);
        Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        org.junit.Assert.assertEquals(expected, screen);
        T activity = (T) Robolectric.buildActivity(screen, intent).setup().get();
        idle();
        return activity;
    }

    protected static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    protected static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    protected static String newMobile() {
        return "3" + String.format("%09d", new Random().nextInt(1000000000));
    }

    /** Registers a new person with the server and keeps the session as a login does. */
    protected void logIn() throws Exception {
        mobile = newMobile();
        ContentValues user = new ContentValues();
        for (String field : new String[]{"name", "email", "dob", "gender", "address1", "country", "state", "city"})
            user.put(field, "the " + field);
        user.put("mobileNo", mobile);
        user.put("password", "secret");
        userId = new JSONParser().makeHttpUrlRequest(Constants.REGISTER_USER, "POST", user).getString("userId");
        SharedPrefManager.getSharedPreferences(RuntimeEnvironment.getApplication());
        SharedPrefManager.putBoolean("LoggedIn", true);
        SharedPrefManager.putString("UserId", userId);
    }
}
