/*
 * Subclasses give a layout id; the view is inflated and bound here, and the fragment joins the bus
 * in onStart and leaves in onStop, so it receives bus events only while started. Requests go
 * through the host activity's socket, whose answers and pushed events come back through
 * onSocketResponse on the main thread. Preferences and the last GPS fix are read through the host
 * activity.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;

import com.mivitra.taxidriver.client.core.app.DriverApplication;

/**
 * Base of the app's screens' fragments: lays out getLayoutResId() with its ButterKnife bindings, is
 * on the app's bus while started, and sends its requests through the host's socket.
 */
public abstract class BaseFragment extends Fragment implements SocketRequest.Listener {
    /** The meter is paired over Bluetooth, the only connection this app sets up. */
    private static final int CONNECTION_BLUETOOTH = 1;

    /** Receives the last known GPS fix, or null. */
    public interface LocationCallback {
        void onLocation(Location location);
    }

    /**
     * Bound to the main looper, so posted work runs on the main thread whichever thread posts it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public abstract int getLayoutResId();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutResId(), container, false);
        // Binds the subclass's ButterKnife fields to the freshly inflated view before it is
        // returned.
        ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        DriverApplication.bus(getActivity()).register(this);
    }

    @Override
    public void onStop() {
        DriverApplication.bus(getActivity()).unregister(this);
        super.onStop();
    }

    /** Hands the last known fix from the LocationManager, or null, to the callback on the main thread. */
    public void requestLocation(LocationCallback callback) {
        Location location = null;
        Activity activity = getActivity();
        try {
            if (activity != null) {
                location = ((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE))
                        .getLastKnownLocation(LocationManager.GPS_PROVIDER);
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        }
        Location fix = location;
        // Delivery is always posted, never called inline, so the callback runs after
        // requestLocation returns even when the fix is found at once.
        post(() -> callback.onLocation(fix));
    }

    public void post(Runnable runnable) {
        handler.post(runnable);
    }

    public View findViewInActivity(int id) {
        return getActivity() != null ? getActivity().findViewById(id) : null;
    }

    public int getColorCompat(int colorId) {
        return ContextCompat.getColor(getActivity(), colorId);
    }

    /**
     * The host must extend BaseActivity; any other activity makes this cast fail.
     */
    public void sendRequest(SocketRequest request) {
        ((BaseActivity) getActivity()).send(request);
    }

    /**
     * Empty by default, so pushed events a fragment does not handle are dropped.
     */
    @Override
    public void onSocketResponse(String event, SocketResponse response) {
    }

    public void postEvent(Object event) {
        DriverApplication.bus(getActivity()).post(event);
    }

    public int getConnectionType() {
        // Always 1 here; a subclass may override it.
        return CONNECTION_BLUETOOTH;
    }

    public void setCurrentBookId(String bookId) {
        DriverPreferences.getInstance(getActivity()).setCurrentBookId(bookId);
    }

    public String getRequestTag() {
        // Tags requests with the subclass's simple name, for example "HomeFragment".
        return getClass().getSimpleName();
    }
}
