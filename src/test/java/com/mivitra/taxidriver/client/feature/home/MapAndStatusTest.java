/*
 * Checks how the home screen follows the position and the book-in state. The first test moves the
 * GPS fix by a small step and a larger one: the driver marker must always follow, but the camera
 * only after the small step, until the location button recentres it. The second books in and off
 * from the menu and checks the title, heading colour, menu icon, marker icon and queue row for
 * each status the server sets. The third restores a joined queue from preferences and checks that
 * booking off asks first and then leaves the queue.
 */
package com.mivitra.taxidriver.client.feature.home;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.view.MenuItem;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.mivitra.driverplus.R;

import java.time.Duration;

import org.junit.Test;

/** The map and live position, and booking in and off, against the stand-in server. */
public class MapAndStatusTest extends HomeTestBase {

    @Test
    public void driverMarkerFollowsEachFixAndTheCameraOnlyWhenNear() throws Exception {
        start();
        // The driver marker is the first marker the map got; the cast holds only if addMarker
        // built a Google Maps marker.
        Marker marker = (Marker) map.getMarkers().get(0);
        assertEquals(LAT, marker.getPosition().latitude, 1e-9);
        assertEquals(R.drawable.ic_driver_un, marker.getIcon());

        // A 0.001° step (about 110 m of latitude) must move both the marker and the camera. The
        // 0.01° step (about 1.1 km) moves only the marker, so the target stays at LAT + .001.
        moveTo(LAT + .001);
        assertEquals(LAT + .001, marker.getPosition().latitude, 1e-9);
        assertEquals(LAT + .001, map.target().latitude, 1e-9);
        moveTo(LAT + .01);
        assertEquals(LAT + .01, marker.getPosition().latitude, 1e-9);
        assertEquals(LAT + .001, map.target().latitude, 1e-9);

        activity.findViewById(R.id.btnLocation).performClick();
        // Exact double equality works because the target is expected to be the fix's own value,
        // not a computed one.
        waitUntil(() -> map.target().latitude == LAT + .01);
    }

    private void moveTo(double lat) {
        // After the fix is delivered, 1.1 s of main-looper time passes, so main-thread tasks
        // delayed by up to that long run before the asserts.
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(setFix(lat, LON));
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1100));
    }

    @Test
    public void bookInAndOffFromTheMenuFollowTheServersAnswer() throws Exception {
        start();
        Marker marker = (Marker) map.getMarkers().get(0);
        // The camera is moved to 0,0 first, so the later wait on LAT can pass only if book-in
        // recentres the map on the fix.
        map.newLatLngZoom(new LatLng(0, 0), false);
        clickBookIn();
        // Status 1 is booked in and 2 is booked off, as the titles checked after each wait show.
        waitUntil(() -> preferences.getStatusDriver() == 1);
        assertEquals("Available", activity.getSupportActionBar().getTitle().toString());
        assertEquals(app.getColor(R.color.colorDivider), headingColor());
        // getCreatedFromResId tells which drawable resource the menu icon was loaded from.
        assertEquals(R.drawable.btn_power_off, shadowOf(menuItem().getIcon()).getCreatedFromResId());
        assertEquals(R.drawable.ic_driver, marker.getIcon());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.llQueue).getVisibility());
        // On book-in the server pushes the "location" event, which recentres the map.
        waitUntil(() -> map.target().latitude == LAT);

        clickBookIn();
        waitUntil(() -> preferences.getStatusDriver() == 2);
        assertEquals("Not available", activity.getSupportActionBar().getTitle().toString());
        assertEquals(app.getColor(R.color.grey), headingColor());
        assertEquals(R.drawable.btn_power_on, shadowOf(menuItem().getIcon()).getCreatedFromResId());
    }

    @Test
    public void bookingOffWhileInARestoredQueueAsksFirstAndLeavesIt() throws Exception {
        // A booked-in status and a joined queue for stand3 at position 1 are saved before start,
        // so the screen must restore them: position 1 is shown and the duration row is visible.
        preferences.updateStatusDriver(1);
        preferences.updateOperation(true, "stand3", "1");
        start();
        assertEquals("Position: 1", text(R.id.tvPosition));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.llDuration).getVisibility());

        clickBookIn();
        // Booking off from the queue must ask first; the status changes only after confirm and the
        // server's reply.
        assertEquals("Booking off will leave the queue. Continue?", dialogText());
        confirm();
        waitUntil(() -> preferences.getStatusDriver() == 2);
        assertFalse(preferences.isJoinedQueue());
        assertEquals(View.GONE, activity.findViewById(R.id.llQueue).getVisibility());
        assertEquals("Stand in queue", text(R.id.btnStandQueue));
    }

    private MenuItem menuItem() {
        return (MenuItem) field(home, "bookInMenuItem");
    }

    /**
     * Reads the heading view's solid background colour; the cast fails if the background is not a
     * plain ColorDrawable.
     */
    private int headingColor() {
        return ((ColorDrawable) activity.findViewById(R.id.viewHeading).getBackground()).getColor();
    }
}
