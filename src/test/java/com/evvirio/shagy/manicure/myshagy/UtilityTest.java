/*
 * Exercises the app's HTTP helper and display helpers against the booking server run in this JVM
 * and against Robolectric. It covers a register-then-login round trip and a directions query, null
 * on failed requests, the words and price format UtilityServices gives for codes, and the toast
 * shown when no network is active.
 */
package com.evvirio.shagy.manicure.myshagy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.net.ConnectivityManager;

import com.evvirio.shagy.manicure.myshagy.util.Constants;
import com.evvirio.shagy.manicure.myshagy.util.JSONParser;
import com.evvirio.shagy.manicure.myshagy.util.UtilityServices;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class UtilityTest extends AppTestBase {
    private final JSONParser parser = new JSONParser();

    @Test
    public void postEncodesTheBodyAndGetTheQueryString() throws Exception {
        ContentValues user = new ContentValues();
        user.put("mobileNo", newMobile());
        // The &, =, + and % in these values would split or garble the form fields if the body were
        // not URL-encoded.
        user.put("password", "p&ss=1 +%");
        user.put("name", "Ana & Co");
        JSONObject registered = parser.makeHttpUrlRequest(Constants.REGISTER_USER, "POST", user);
        user.remove("name");
        JSONObject loggedIn = parser.makeHttpUrlRequest(Constants.LOGIN_USER, "POST", user);
        // Login gives back the registered id only if the server decoded the same password that
        // register stored.
        assertEquals(registered.getString("userId"), loggedIn.getString("userId"));

        ContentValues route = new ContentValues();
        route.put("origin", "4.6486,-74.0628");
        route.put("destination", "4.6097,-74.0817");
        JSONObject directions = parser.makeHttpUrlRequest(Constants.GET_TIME, "GET", route);
        // Traced through BookingServer's directions: about 4.81 km between the two points, at 30
        // km/h, is 9.6 minutes, which rounds to 10.
        assertEquals("10 mins", directions.getJSONArray("routes").getJSONObject(0).getJSONArray("legs")
                .getJSONObject(0).getJSONObject("duration").getString("text"));
    }

    @Test
    public void aFailedRequestGivesNull() {
        assertNull(parser.makeHttpUrlRequest("https://unknown.example/u/l/login", "POST", new ContentValues()));
        // Null comes both from a host that can't be reached and from a path that BookingServer
        // answers with a 404 and a Failure body.
        assertNull(parser.makeHttpUrlRequest("https://booking.example/no/such/path", "GET", new ContentValues()));
    }

    @Test
    public void wordsForStatusesModesAndTypes() {
        // Called first for its effect on the static lookups below; its result is not used.
        UtilityServices.getInstance(RuntimeEnvironment.getApplication());
        assertEquals("Manicurist assigned", UtilityServices.getBookingStatus(Constants.STATUS_MANICURIST_ASSIGNED));
        assertEquals("Payment rejected", UtilityServices.getBookingStatus(Constants.STATUS_REJECTED_PAYMENT));
        assertEquals("PayU", UtilityServices.getPaymentMode(Constants.PAY_PAYU));
        assertEquals("Private", UtilityServices.getBookingType(Constants.BOOKING_TYPE_PRIVATE));
        assertEquals("Public", UtilityServices.getBookingType(Constants.BOOKING_TYPE_PUBLIC));
        assertEquals("", UtilityServices.getBookingStatus(0));
        assertEquals("$\u00a01.234.567", UtilityServices.getFormattedPrice(1234567));
    }

    @Test
    public void withoutNetworkThePersonIsTold() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(UtilityServices.checkInternetConnection(app));
        assertEquals(app.getString(R.string.msg_no_internet), ShadowToast.getTextOfLatestToast());
    }
}
