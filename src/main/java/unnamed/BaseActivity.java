/*
 * Each screen lazily opens its own socket.io connection on the first send and closes it in
 * onDestroy. Answers arrive on the socket's thread and are moved to the main thread, then go to
 * the request's listener; pushed "location" events fan out to every listening fragment. While
 * started, the screen asks for a GPS update every second and posts each fix on the Otto bus, where
 * started BaseFragments receive it.
 */
package unnamed;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

import com.mivitra.taxidriver.client.core.app.DriverApplication;

import org.json.JSONObject;

import java.net.URI;

import io.socket.client.IO;
import io.socket.client.Socket;

/**
 * Base of the app's screens: holds the screen's socket to the dispatch server and posts each GPS
 * fix on the app's bus while the screen is shown.
 */
public abstract class BaseActivity extends AppCompatActivity implements LocationListener, SocketRequest.Listener {
    /**
     * Static, so these are shared by all screens and last as long as the process.
     */
    public static boolean isShowAdd = true;
    public static boolean isProcessingHailing;
    public static Vehicle carInfoTrip;

    private Socket socket;

    /**
     * Emits the request's event with its payload; the answer reaches the request's listener on the
     * main thread. Safe to call from any thread.
     */
    public synchronized void send(SocketRequest request) {
        // The fleet and plate go into the connection query once, when the socket is made; a plate
        // changed later reaches the server only through a new screen's socket.
        if (socket == null) {
            IO.Options options = new IO.Options();
            options.query = "fleetId=" + ServerConfig.getInstance(this).getFleetId()
                    + "&plate=" + Uri.encode(DriverPreferences.getInstance(this).getPlateNumber());
            socket = IO.socket(URI.create(ServerConfig.getInstance(this).getServerLocation()), options);
            socket.on("location", args -> deliver(null, "location", args));
            socket.connect();
        }
        // A request without a payload is emitted with no arguments rather than a null one.
        Object[] payload = request.getPayload() != null ? new Object[] {request.getPayload()} : new Object[0];
        socket.emit(request.getEvent(), payload, args -> deliver(request.getListener(), request.getEvent(), args));
    }

    /** A pushed event, with no listener, goes to each of the screen's fragments that listens. */
    private void deliver(SocketRequest.Listener listener, String event, Object[] args) {
        // The answer is parsed on the socket's thread; only the delivery moves to the main thread,
        // where listeners and fragments may touch views.
        SocketResponse response = new SocketResponse((JSONObject) args[0]);
        runOnUiThread(() -> {
            if (listener != null) {
                listener.onSocketResponse(event, response);
                return;
            }
            for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                if (fragment instanceof SocketRequest.Listener) {
                    ((SocketRequest.Listener) fragment).onSocketResponse(event, response);
                }
            }
        });
    }

    public void getMapToken() {
        send(new SocketRequest("getMapToken", this));
    }

    @Override
    public void onSocketResponse(String event, SocketResponse response) {
        if ("getMapToken".equals(event) && response.isSuccess()) {
            ServerConfig.getInstance(this).setTokenMap(((JSONObject) response.getModel()).optString("token"));
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Without the location permission this call throws SecurityException; it is caught, so the
        // screen runs on with no fixes.
        try {
            ((LocationManager) getSystemService(Context.LOCATION_SERVICE))
                    .requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this);
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onStop() {
        ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        DialogUtils.closeMessage();
        // The socket is null when this screen never sent a request.
        if (socket != null) {
            socket.close();
        }
        super.onDestroy();
    }

    @Override
    public void onLocationChanged(Location location) {
        // A Bus built with new Bus() must be used on the main thread; this callback runs there
        // because updates were requested from onStart on the main looper.
        DriverApplication.bus(this).post(location);
    }
}
