/*
 * Exercises the stand queue, hailing and balance flows of the home screen against the server's
 * answers. The queue tests join the stand near the fix from a list dialog, check the position, the
 * elapsed-time label across a stop and restart, and leaving again. They also check that a far fix,
 * no fix, or a fix lost before confirming stops the join. The hailing tests check the confirm
 * dialog, the booking stored in preferences with ActionEvent 1, booking in first when booked off,
 * server refusals, a 401 that renews the map token and a forced hardware meter. The last two check
 * the low-balance dialog by zone.
 */
package com.mivitra.taxidriver.client.feature.home;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.location.LocationManager;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.mivitra.driverplus.R;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import unnamed.BaseActivity;
import unnamed.ServerConfig;

/** Stand queues, cab hailing and the driver balance, against the stand-in server. */
public class QueueAndHailingTest extends HomeTestBase {

    @Test
    public void joinsAStandNearTheFixKeepsItsTimeAcrossStopAndLeavesIt() throws Exception {
        preferences.updateStatusDriver(1);
        start();
        // The list of stands appears only once the server answers, so the dialog is awaited, not
        // assumed.
        activity.findViewById(R.id.btnStandQueue).performClick();
        waitForQueueList();
        // The stand near the fix must be the first item of the list.
        assertEquals("Gare du Nord",
                ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter().getItem(0).toString());
        confirm();
        waitUntil(() -> preferences.isJoinedQueue());
        assertEquals("stand3", preferences.getQueueId());
        // The position comes from the server, so only its form is checked: a whole number of at
        // least 1, with no leading zero.
        assertTrue(text(R.id.tvPosition).matches("Position: [1-9][0-9]*"));
        assertEquals("Leave queue", text(R.id.btnStandQueue));

        // 125 s is 2 min 5 s, and the label reads "00:02", so it shows hours and whole minutes and
        // drops the seconds.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(125));
        assertEquals("00:02", text(R.id.tvDuration));
        // After a stop, a restart and 1 s more, the label still reads "00:02": the elapsed time
        // must survive the stop instead of restarting from zero.
        controller.pause().stop();
        controller.start().resume();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("00:02", text(R.id.tvDuration));

        activity.findViewById(R.id.btnStandQueue).performClick();
        // Leaving must ask first; the queue stays joined until the confirm and the server's reply.
        assertEquals("Do you want to leave the queue?", dialogText());
        confirm();
        waitUntil(() -> !preferences.isJoinedQueue());
        assertEquals("Stand in queue", text(R.id.btnStandQueue));
        assertEquals(View.GONE, activity.findViewById(R.id.llDuration).getVisibility());
    }

    private void waitForQueueList() throws InterruptedException {
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ((AlertDialog) ShadowDialog.getLatestDialog()).getListView() != null);
    }

    @Test
    public void queueListAndJoiningNeedAFixAndAStandNearIt() throws Exception {
        preferences.updateStatusDriver(1);
        start();
        // 48.85, 2.30 lies about 5 km from the starting fix, so the server lists no stand; only
        // the last known location changes.
        setFix(48.85, 2.30);
        activity.findViewById(R.id.btnStandQueue).performClick();
        waitUntil(() -> dialogText().equals("There is no queue near you"));

        // With no last known location, the tap must fail with a toast; idle lets that toast show.
        shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
        activity.findViewById(R.id.btnStandQueue).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals("GPS is not enabled", ShadowToast.getTextOfLatestToast());

        setFix(LAT, LON);
        activity.findViewById(R.id.btnStandQueue).performClick();
        waitForQueueList();
        // The fix is removed after the list opens, so confirm on its own must show a second toast
        // (two in total, counting the one above) and join nothing.
        shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
        confirm();
        assertEquals(2, ShadowToast.shownToastCount());
        assertFalse(preferences.isJoinedQueue());
    }

    @Test
    public void hailingWhileAvailableStoresTheServersBookingAndStartsTheTrip() throws Exception {
        start();
        clickBookIn();
        waitUntil(() -> preferences.getStatusDriver() == 1);
        activity.findViewById(R.id.btnHailing).performClick();
        assertEquals("Start a cab hailing trip here?", dialogText());
        confirm();
        // ActionEvent code 1 is what this test takes as the start of the trip.
        waitUntil(() -> actions.contains(1));
        SharedPreferences stored = app.getSharedPreferences("driver", 0);
        // The booking is stored under "book_" plus the current id; the stored booking is used as
        // the assert's message, so a failure prints it.
        String bookId = stored.getString("currentBookId", "");
        String booking = stored.getString("book_" + bookId, "");
        assertTrue(booking, bookId.startsWith("B") && booking.contains("Rue de Dunkerque, Paris"));
        assertFalse(preferences.isJoinedQueue());
    }

    @Test
    public void hailingWhileBookedOffBooksInFirstThenHails() throws Exception {
        start();
        // Called directly with false while booked off; the driver must end booked in (status 1)
        // once the trip action arrives.
        home.processHailingCab(false);
        waitUntil(() -> actions.contains(1));
        assertEquals(1, preferences.getStatusDriver());
    }

    @Test
    public void hailingShowsTheServersRefusalAndAsksANewMapTokenOn401() throws Exception {
        start();
        // With true while booked off, the server's refusal must be shown and isProcessingHailing
        // cleared, so a new hail can start.
        home.processHailingCab(true);
        waitUntil(() -> dialogText().equals("The driver is booked off"));
        assertFalse(BaseActivity.isProcessingHailing);

        // The fixture is redone inside the same test. The token is emptied before start so that
        // start waits for a freshly issued map token.
        controller.pause().stop().destroy();
        setUpDriver();
        ServerConfig.getInstance(app).setTokenMap("");
        start();
        // A token the server never issued makes hailing answer 401; the dialog must show the code
        // after the message, and the token must then be replaced.
        ServerConfig.getInstance(app).setTokenMap("not-issued");
        home.processHailingCab(true);
        waitUntil(() -> dialogText().equals("Server unavailable.401"));
        waitUntil(() -> !ServerConfig.getInstance(app).getTokenMap().equals("not-issued"));
    }

    @Test
    public void forcedHardwareMeterStopsHailing() throws Exception {
        // With both settings on, hailing is blocked because BtMeterApplication.isMeterConnected
        // here always returns false.
        setting("hardwareMeter", true);
        setting("forceMeter", true);
        start();
        activity.findViewById(R.id.btnHailing).performClick();
        assertEquals("The meter is not connected. Connect it to start a trip.", dialogText());
    }

    @Test
    public void lowDepositInTheZoneOfTheFirstFixAsksToCheckTheBalance() throws Exception {
        // The first fix is set before start, in a zone where the deposit is low, so the balance
        // dialog comes up at start-up; confirming it posts ActionEvent 10 as the first action.
        setFix(10.7740, 106.7000);
        start();
        waitUntil(() -> dialogText().startsWith("Your balance"));
        assertEquals("Your balance is low: $20.46", dialogText());
        confirm();
        assertEquals(10, (int) actions.get(0));
    }

    @Test
    public void enoughDepositShowsNoBalanceDialog() throws Exception {
        start();
        activity.findViewById(R.id.btnHailing).performClick();
        // The fixed 500 ms wait and idle give a balance dialog the time to appear; the hailing
        // dialog must still be the latest, which shows that none came.
        Thread.sleep(500);
        shadowOf(getMainLooper()).idle();
        assertEquals("Start a cab hailing trip here?", dialogText());
    }
}
