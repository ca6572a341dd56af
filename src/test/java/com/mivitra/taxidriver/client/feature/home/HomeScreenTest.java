/*
 * Checks the app's start-up path and how the home screen reacts to bus events. One test starts
 * with a saved vehicle and checks the car label, the booked-off title, the visible controls, the
 * calendar permission request and a fresh access token. Another removes the saved vehicle, so the
 * main activity finishes and hands over to car selection, whose confirm saves type and plate and
 * reopens the main activity. The last posts DriverStatusEvent and ChangeConfigEvent on the app bus
 * and checks the queue row, the title and the toast.
 */
package com.mivitra.taxidriver.client.feature.home;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.mivitra.driverplus.R;
import com.mivitra.taxidriver.client.core.app.DriverApplication;
import com.mivitra.taxidriver.client.core.app.QUpMainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import unnamed.ChangeConfigEvent;
import unnamed.DriverStatusEvent;
import unnamed.ServerConfig;

/** Start, the home screen and car selection, events from the app and the start-up requests. */
public class HomeScreenTest extends HomeTestBase {

    @Test
    public void opensWithTheSavedCarAndTheControlsOfTheSettingsAndStatus() throws Exception {
        start();
        // The plate is random on each run (see setUpDriver), so the expected label is built from
        // the stored preference.
        assertEquals("Sedan - " + preferences.getPlateNumber(), text(R.id.tvCarTypeHome));
        assertEquals("Not available", activity.getSupportActionBar().getTitle().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnHailing).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.llQueue).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.llGoneInHome).getVisibility());
        // Only the latest permission request is compared, and it must hold the calendar permission
        // alone; location was already granted in setUpDriver.
        assertArrayEquals(new String[] {Manifest.permission.WRITE_CALENDAR},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // start() waits only for the map token, so the refresh of the access token is awaited
        // separately here.
        waitUntil(() -> !ServerConfig.getInstance(app).isAccessTokenExpired());
    }

    @Test
    public void withNoPlateOpensCarSelectionWhichSavesTheCarAndOpensHomeAgain() {
        // Deleting the "vehicle" key from the "driver" preferences is how a missing plate is set
        // up; commit() writes it before the activity is built.
        app.getSharedPreferences("driver", 0).edit().remove("vehicle").commit();
        QUpMainActivity main = Robolectric.buildActivity(QUpMainActivity.class).setup().get();
        // With no vehicle, the main activity must finish during setup and leave an intent for
        // SelectCarActivity as its next started activity.
        assertTrue(main.isFinishing());
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SelectCarActivity.class.getName(), intent.getComponent().getClassName());

        // The captured intent is reused, so car selection starts exactly as the main activity
        // asked.
        SelectCarActivity select = Robolectric.buildActivity(SelectCarActivity.class, intent).setup().get();
        ((EditText) select.findViewById(R.id.etCarType)).setText("Van");
        ((EditText) select.findViewById(R.id.etPlateNumber)).setText("51A-123");
        select.findViewById(R.id.btnConfirm).performClick();
        assertEquals("51A-123", preferences.getVehicle().getPlateNumber());
        assertEquals("Van", preferences.getVehicle().getType());
        assertEquals(QUpMainActivity.class.getName(),
                shadowOf(select).getNextStartedActivity().getComponent().getClassName());
        assertTrue(select.isFinishing());
    }

    @Test
    public void statusEventsFromTheAppEndTheShiftAndConfigEventsRefresh() throws Exception {
        // Status 1, stored before start, makes the screen open booked in, with the queue row
        // shown.
        preferences.updateStatusDriver(1);
        start();
        View queueRow = activity.findViewById(R.id.llQueue);
        assertEquals(View.VISIBLE, queueRow.getVisibility());

        // Status 2 with true must book the screen off silently, with no toast; the same status
        // with false, further down, must show the shift-ended toast.
        DriverApplication.bus(activity).post(new DriverStatusEvent(2, true));
        assertNull(ShadowToast.getLatestToast());
        assertEquals(View.GONE, queueRow.getVisibility());
        assertEquals("Not available", activity.getSupportActionBar().getTitle().toString());

        // The config event alone must bring the queue row back after the status event hid it.
        DriverApplication.bus(activity).post(new ChangeConfigEvent());
        assertEquals(View.VISIBLE, queueRow.getVisibility());

        DriverApplication.bus(activity).post(new DriverStatusEvent(2, false));
        assertEquals("Your shift has ended", ShadowToast.getTextOfLatestToast());
    }
}
