/*
 * Tests of tracking an assigned manicurist on the map and of push messages. book() makes a public
 * cash booking through the server, then forces its status and manicurist; dashboard() sets the
 * shadowed GPS feature, provider state, last location and permission before MainActivity opens,
 * and track() follows the track button's intent to MapsActivity. map() fetches the GoogleMap
 * through getMapAsync. The push tests drive FCMNotificationService and FCMInstanceId directly,
 * then check shared preferences, the server and the dashboard badge.
 */
package com.evvirio.shagy.manicure.myshagy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Menu;
import android.view.View;
import android.widget.PopupMenu;

import com.evvirio.shagy.manicure.myshagy.activity.CurrentBookingActivity;
import com.evvirio.shagy.manicure.myshagy.activity.MainActivity;
import com.evvirio.shagy.manicure.myshagy.activity.MapsActivity;
import com.evvirio.shagy.manicure.myshagy.service.FCMInstanceId;
import com.evvirio.shagy.manicure.myshagy.service.FCMNotificationService;
import com.evvirio.shagy.manicure.myshagy.util.Constants;
import com.evvirio.shagy.manicure.myshagy.util.SharedPrefManager;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import backend.BookingServer;

public class TrackingPushTest extends AppTestBase {
    /**
     * Set by book() and read by the tracking tests.
     */
    private BookingServer.Booking booking;

    private void book(int status) throws Exception {
        logIn();
        addToCart(1);
        call(Constants.BOOK_CART_PUBLIC, "paymentMode", Constants.PAY_CASH);
        booking = server.latestBooking(userId);
        booking.status = status;
        // Only an ASSIGNED booking gets a manicurist; other statuses get null.
        booking.manicurist = status == BookingServer.ASSIGNED ? BookingServer.MANICURISTS.get(0) : null;
    }

    /** Opens tracking from the dashboard on a device with GPS at a known place. */
    private static MapsActivity track(boolean gpsOn, boolean permitted) throws Exception {
        // Always on a device that has GPS.
        return next(dashboard(true, gpsOn, permitted), MapsActivity.class);
    }

    /** The dashboard after its track button is tapped, on a device with or without GPS. */
    private static MainActivity dashboard(boolean hasGps, boolean gpsOn, boolean permitted) {
        Application app = RuntimeEnvironment.getApplication();
        // Set before any screen opens, so the activities see this device.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, hasGps);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, gpsOn);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(4.6097);
        here.setLongitude(-74.0817);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        // Fine location is granted only when asked for; otherwise it stays ungranted.
        if (permitted)
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity main = open(MainActivity.class);
        click(main, R.id.btntrack);
        return main;
    }

    private static GoogleMap map(MapsActivity maps) {
        // A one-element array lets the callback hand back the map; idle() runs it, and null is
        // returned if it never ran.
        final GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) maps.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(
                new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(GoogleMap googleMap) {
                        map[0] = googleMap;
                    }
                });
        idle();
        return map[0];
    }

    @Test
    public void trackingShowsTheManicuristAndRefreshAddsTheTravelTime() throws Exception {
        book(BookingServer.ASSIGNED);
        MapsActivity maps = track(true, true);
        // The server's message for the assigned manicurist, with a 10 minute travel time.
        assertEquals("Ana Gomez is on the way", dialogMessage());
        assertEquals("Arrives in 10 mins", text(maps, R.id.tvTimeRemaining));
        GoogleMap map = map(maps);
        // The marker sits at the manicurist's latitude, and the camera is centred on the
        // manicurist's longitude.
        assertEquals(4.6486, map.getMarkers().get(0).getPosition().latitude, 1e-9);
        assertEquals(-74.0628, map.getCamera().target.longitude, 1e-9);

        // The manicurist comes from the static MANICURISTS list, so the change is undone in
        // finally to keep later tests unaffected.
        booking.manicurist.latitude = 4.7;
        try {
            shadowOf(maps).clickMenuItem(R.id.action_refresh);
            idle();
            // Refresh adds a marker, so the newest one is checked; the new position gives 21
            // minutes.
            assertEquals(4.7, map.getMarkers().get(map.getMarkers().size() - 1).getPosition().latitude, 1e-9);
            assertEquals("Arrives in 21 mins", text(maps, R.id.tvTimeRemaining));
        } finally {
            booking.manicurist.latitude = 4.6486;
        }
    }

    @Test
    public void withNoManicuristAssignedTheServersMessageShows() throws Exception {
        book(BookingServer.PENDING);
        // GPS is off and the booking is only pending, so no marker is drawn.
        MapsActivity maps = track(false, true);
        assertEquals("No manicurist is on the way yet", dialogMessage());
        assertTrue(map(maps).getMarkers().isEmpty());
        // Sending the resolution request the screen made opens location settings.
        shadowOf(maps).getLastIntentSenderRequest().send();
        Intent settings = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());
        // Cancelling that request ends in a toast that no location was detected.
        shadowOf(maps).callOnActivityResult(shadowOf(maps).getLastIntentSenderRequest().requestCode,
                Activity.RESULT_CANCELED, null);
        assertEquals(maps.getString(R.string.no_location_detected), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutGpsTrackingAsksForNoPermission() throws Exception {
        book(BookingServer.ASSIGNED);
        MapsActivity maps = next(dashboard(false, true, true), MapsActivity.class);
        // A device without the GPS feature gets no permission request, only the toast.
        assertNull(shadowOf(maps).getLastRequestedPermission());
        assertEquals(maps.getString(R.string.no_location_detected), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void leavingWhileTheManicuristIsFetchedLeavesNoDialog() throws Exception {
        book(BookingServer.ASSIGNED);
        // Takes the intent without opening MapsActivity, so the executor can be swapped first.
        Intent intent = shadowOf(dashboard(true, true, true)).getNextStartedActivity();
        List<Runnable> fetches = new ArrayList<>();
        // Queues fetches instead of running them, so the fetch is still pending while the screen
        // is torn down.
        ShadowPausedAsyncTask.overrideExecutor(fetches::add);
        ActivityController<MapsActivity> controller = Robolectric.buildActivity(MapsActivity.class, intent).setup();
        Dialog progress = ShadowDialog.getLatestDialog();
        // Leaving the screen closes the progress dialog.
        controller.pause().stop().destroy();
        assertFalse(progress.isShowing());
        fetches.forEach(Runnable::run);
        idle();
        // Fetches that finish after destroy show no new dialog.
        assertSame(progress, ShadowDialog.getLatestDialog());
    }

    @Test
    public void withoutPermissionTrackingAsksForIt() throws Exception {
        book(BookingServer.ASSIGNED);
        MapsActivity maps = track(true, false);
        // Only fine location is requested.
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                shadowOf(maps).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void aNewPushTokenIsKeptAndSentForThePersonLoggedIn() throws Exception {
        logIn();
        FCMNotificationService push = Robolectric.setupService(FCMNotificationService.class);
        // The new token starts FCMInstanceId; the test builds that service from the started intent
        // and runs its work directly.
        push.onNewToken("new");
        Intent started = shadowOf(push).getNextStartedService();
        Robolectric.buildIntentService(FCMInstanceId.class, started).create().handleIntent();
        idle();
        String token = FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken();
        // What is stored and sent is the FirebaseInstanceId token, not the string passed to
        // onNewToken.
        assertEquals(token, SharedPrefManager.getString("FCMId"));
        assertEquals(token, server.user(mobile).fcmId);
    }

    @Test
    public void aPushMessageShowsTheBadgeUntilItIsTapped() throws Exception {
        logIn();
        // Even an empty message turns on the notification badge.
        Robolectric.setupService(FCMNotificationService.class).onMessageReceived(new RemoteMessage(new Bundle()));
        MainActivity screen = open(MainActivity.class);
        // A PopupMenu gives a Menu to pass to onCreateOptionsMenu.
        Menu menu = new PopupMenu(screen, screen.findViewById(R.id.btnBooking)).getMenu();
        screen.onCreateOptionsMenu(menu);
        View badge = menu.findItem(R.id.notify).getActionView();
        assertEquals(View.VISIBLE, badge.findViewById(R.id.counter).getVisibility());
        badge.findViewById(R.id.icon_notification).performClick();
        idle();
        next(screen, CurrentBookingActivity.class);
        // A default of true means false is read only if false was stored.
        assertFalse(SharedPrefManager.getBoolean("NotificationRecd", true));
    }
}
