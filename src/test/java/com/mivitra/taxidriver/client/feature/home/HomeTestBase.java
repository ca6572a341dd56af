/*
 * Shared Robolectric fixture for the home tests. setUpDriver runs before each test and prepares
 * permissions, GPS, the first fix and the preferences, but starts nothing. A test then calls
 * start, which builds and shows QUpMainActivity, takes its HomeFragment and map, records every
 * ActionEvent code in actions and waits until the map and the token are ready. The helpers poll
 * the main looper until a condition holds, read private fields by reflection, and press or read
 * the latest dialog. closeApp drains the looper and tears the activity down, but only if start
 * ran.
 */
package com.mivitra.taxidriver.client.feature.home;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.mivitra.driverplus.R;
import com.mivitra.taxidriver.client.core.app.DriverApplication;
import com.mivitra.taxidriver.client.core.app.QUpMainActivity;
import com.mivitra.mapprovider.map.QUpMap;
import com.squareup.otto.Subscribe;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import unnamed.ActionEvent;
import unnamed.BaseActivity;
import unnamed.DriverPreferences;
import unnamed.ServerConfig;
import unnamed.Vehicle;

/**
 * Starts the app as its users do, against the stand-in server, with a GPS fix in Paris near a stand
 * queue, where the driver's deposit is enough.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HomeTestBase {
    /**
     * The fix every test starts from; the tests compare map and marker latitudes against it,
     * sometimes offset, with a 1e-9 tolerance.
     */
    static final double LAT = 48.8806;
    static final double LON = 2.3545;

    Application app;
    DriverPreferences preferences;
    ActivityController<QUpMainActivity> controller;
    QUpMainActivity activity;
    HomeFragment home;
    QUpMap map;
    /**
     * Codes of every ActionEvent posted on the bus after start, in arrival order; the list is
     * final and is never cleared, so it fills for a whole test.
     */
    final List<Integer> actions = new ArrayList<>();

    @Before
    public void setUpDriver() {
        app = RuntimeEnvironment.getApplication();
        // Fine location is granted and GPS enabled before any activity exists, so the first
        // location lookup after start finds a fix.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        setFix(LAT, LON);
        // Banners are off by default; BannerAdsTest turns them back on before it calls start.
        setting("addBannersOn", false);
        preferences = DriverPreferences.getInstance(app);
        // A random plate keeps a saved vehicle present, which start needs in order to stay on the
        // home screen instead of car selection (see HomeScreenTest).
        preferences.setVehicle(new Vehicle("Sedan", "T-" + UUID.randomUUID()));
        // The flag is static, so it is reset here; otherwise a value set by one test would carry
        // over to the next one in the same JVM.
        BaseActivity.isShowAdd = true;
    }

    @After
    public void closeApp() {
        // Queued main-thread work runs before teardown, so callbacks the test posted land on a
        // live activity.
        shadowOf(getMainLooper()).idle();
        // controller is null when a test never called start.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    void setting(String key, boolean on) {
        // commit() writes synchronously, so the value is stored before start reads it.
        app.getSharedPreferences("driver", 0).edit().putBoolean(key, on).commit();
    }

    Location setFix(double lat, double lon) {
        // The wall-clock time and the elapsed-realtime nanos are both set to now, so the fix
        // carries a current timestamp.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        // Only the last known location changes; listeners hear nothing until a test passes the
        // returned fix to simulateLocation.
        shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        return location;
    }

    void start() throws InterruptedException {
        // setup() runs create, start, postCreate, resume and visible in turn.
        controller = Robolectric.buildActivity(QUpMainActivity.class).setup();
        activity = controller.get();
        // Robolectric leaves the window's visibility GONE, which keeps chronometers still.
        activity.getWindow().getDecorView().dispatchWindowVisibilityChanged(View.VISIBLE);
        // The fragment in R.id.container must be a HomeFragment; otherwise the cast fails the
        // test.
        home = (HomeFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        map = activity.findViewById(R.id.map);
        // An anonymous subscriber on the activity's bus; Otto finds onAction through its
        // @Subscribe annotation and its ActionEvent parameter.
        DriverApplication.bus(activity).register(new Object() {
            @Subscribe
            public void onAction(ActionEvent event) {
                actions.add(event.getAction());
            }
        });
        // Start counts as done only once the map has a camera target and the server config holds a
        // map token, because the tests act on both.
        waitUntil(() -> map.target() != null && !ServerConfig.getInstance(app).getTokenMap().isEmpty());
    }

    /**
     * Polls up to 1000 times, 10 ms apart (at least 10 s in all), and runs due main-looper tasks
     * between checks so that results posted to the main thread are delivered. The final assert
     * fails the test if the condition never held.
     */
    void waitUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    void clickBookIn() {
        // Sends the fragment's private book-in item through the activity's menu path, as a tap on
        // the options menu would; the field must be set after start.
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, (MenuItem) field(home, "bookInMenuItem"));
    }

    /**
     * Looks the name up only on the owner's own class, not on its superclasses, so an inherited
     * field is not found. Any reflection failure becomes an AssertionError that fails the test.
     */
    static Object field(Object owner, String name) {
        try {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
    }

    static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Gives "" when no dialog has been shown or the latest one is closed, so polls on
        // dialogText never meet a null.
        return dialog != null && dialog.isShowing()
                ? String.valueOf(((TextView) dialog.findViewById(android.R.id.message)).getText()) : "";
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
