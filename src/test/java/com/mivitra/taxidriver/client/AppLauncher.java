/*
 * Runs inside Robolectric's simulated Android, so no device is used. A granted permission and an
 * enabled GPS provider let BaseActivity's update request succeed, and a last known fix feeds
 * BaseFragment.requestLocation. Car selection is built from the very intent home started, and home
 * is rebuilt from the intent selection starts. The main looper then runs for about three seconds
 * before the window is drawn to a bitmap.
 */
package com.mivitra.taxidriver.client;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.EditText;

import com.mivitra.driverplus.R;
import com.mivitra.taxidriver.client.core.app.QUpMainActivity;
import com.mivitra.taxidriver.client.feature.home.SelectCarActivity;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app under Robolectric, its host here, as on a phone with the location permission
 * granted and a GPS fix (-Dlat, -Dlon). On a fresh start home opens car selection: the car type
 * and plate given as -Dcar.type and -Dcar.plate are typed in and confirmed, as a driver would.
 * Then a picture of the home screen, with the dialog it shows, is saved to target/home.png. start.sh runs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Without this grant, BaseActivity's requestLocationUpdates would throw SecurityException,
        // which it catches, and no fixes would flow.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = app.getSystemService(LocationManager.class);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(Double.parseDouble(System.getProperty("lat", "48.8806")));
        fix.setLongitude(Double.parseDouble(System.getProperty("lon", "2.3545")));
        // BaseFragment.requestLocation reads this fix.
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);

        Activity home = Robolectric.buildActivity(QUpMainActivity.class).setup().get();
        // Null when home started no activity, and then the selection steps are skipped.
        Intent selectCar = shadowOf(home).getNextStartedActivity();
        if (selectCar != null) {
            Activity select = Robolectric.buildActivity(SelectCarActivity.class, selectCar).setup().get();
            ((EditText) select.findViewById(R.id.etCarType)).setText(System.getProperty("car.type"));
            ((EditText) select.findViewById(R.id.etPlateNumber)).setText(System.getProperty("car.plate"));
            // Runs onConfirmClick; a missing plate sets an error and starts nothing, so the assert
            // below fails.
            select.findViewById(R.id.btnConfirm).performClick();
            Intent homeAgain = shadowOf(select).getNextStartedActivity();
            assertNotNull("car selection needs -Dcar.plate", homeAgain);
            // A new home instance is built from the intent SelectCarActivity started; the first
            // one is left as it is.
            home = Robolectric.buildActivity(QUpMainActivity.class, homeAgain).setup().get();
        }
        // 150 rounds of a 20 ms sleep, about 3 s in all, let socket answers, which arrive on other
        // threads and are posted to the main looper, run before the picture is taken.
        for (int i = 0; i < 150; i++) {
            Thread.sleep(20);
            shadowOf(getMainLooper()).idle();
        }
        View screen = home.getWindow().getDecorView();
        // Sized from the laid-out decor view; a zero width or height would make createBitmap
        // throw.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(picture);
        screen.draw(canvas);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only the newest dialog is drawn, and only while it still shows.
        if (dialog != null && dialog.isShowing()) {
            View window = dialog.getWindow().getDecorView();
            // Centers the dialog on the screen: for a 1080-wide screen and a 900-wide dialog the
            // shift is 90 px.
            canvas.translate((picture.getWidth() - window.getWidth()) / 2f, (picture.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
        }
        try (FileOutputStream out = new FileOutputStream("target/home.png")) {
            // The quality value is ignored for PNG, which is lossless; the target directory must
            // already exist or the stream throws.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Home screen saved to target/home.png");
    }
}
