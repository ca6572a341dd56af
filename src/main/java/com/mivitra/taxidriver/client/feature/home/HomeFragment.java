/*
 * Drives the driver's home screen: a map with a live driver marker, the available/unavailable
 * (book in/off) toggle, taxi-stand queueing with a position poll and a duration clock, street-hail
 * trip creation and a rotating banner overlay. User actions and location callbacks build JSON
 * payloads that go out through sendRequest as named socket events. onSocketResponse routes each
 * reply by event name to a handler that updates views and DriverPreferences. Queue and
 * availability state is kept both in fields and in DriverPreferences so refreshDriverStatus can
 * restore it when the view is rebuilt. Lifecycle callbacks stop and restart the clock and the
 * one-minute position poll, and bus events arrive through the @Subscribe methods.
 */
package com.mivitra.taxidriver.client.feature.home;

import android.Manifest;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.TypeEvaluator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import ca.centrodyne.meter.BtMeterApplication;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mivitra.driverplus.R;
import com.mivitra.mapprovider.map.QUpMap;
import com.mivitra.taxidriver.client.core.app.QUpMainActivity;
import com.squareup.otto.Subscribe;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ActionEvent;
import unnamed.Banner;
import unnamed.BannerAdsResponse;
import unnamed.BaseActivity;
import unnamed.BaseFragment;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import unnamed.Booking;
import unnamed.ChangeConfigEvent;
import unnamed.CurrencyUtils;
import unnamed.DialogUtils;
import io.reactivex.disposables.Disposable;
import unnamed.DriverPreferences;
import unnamed.DriverStatusEvent;
import unnamed.GeoCodingCallback;
import unnamed.GeoCodingClient;
import unnamed.GeoCodingResponse;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import unnamed.JsonRequestUtils;
import unnamed.MapMarker;
import unnamed.MapResponse;
import io.reactivex.Observable;
import unnamed.QueueAdapter;
import unnamed.QueueItem;
import unnamed.RegionUtils;
import com.bumptech.glide.request.RequestListener;
import unnamed.RxSchedulers;
import unnamed.ServerConfig;
import unnamed.ServiceList;
import unnamed.SocketRequest;
import unnamed.SocketResponse;
import com.bumptech.glide.request.target.Target;
import unnamed.Vehicle;

/**
 * Leans on BaseFragment for requestLocation, sendRequest, postEvent, findViewInActivity and
 * getColorCompat. The location callbacks here each check for a null Location before using it.
 */
public class HomeFragment extends BaseFragment {

    @BindView(R.id.viewHeadingHome)
    View viewHeadingHome;
    /**
     * Its text is overwritten on every tick by onChronometerTick with an hh:mm string, replacing
     * the chronometer's own format.
     */
    @BindView(R.id.tvDuration)
    Chronometer tvDuration;
    @BindView(R.id.tvPosition)
    TextView tvPosition;
    @BindView(R.id.llDuration)
    LinearLayout llDuration;
    @BindView(R.id.llQueue)
    LinearLayout llQueue;
    @BindView(R.id.llGoneInHome)
    LinearLayout llGoneInHome;
    @BindView(R.id.tvCarTypeHome)
    TextView tvCarTypeHome;
    @BindView(R.id.tvPlateNumberHome)
    TextView tvPlateNumberHome;
    @BindView(R.id.btnHailing)
    ImageButton btnHailing;
    @BindView(R.id.btnSelectCar)
    Button btnSelectCar;
    @BindView(R.id.btnStandQueue)
    Button btnStandQueue;

    /**
     * Injected; its title and background switch between the available and unavailable look in
     * applyDriverStatus and the book-in/off handlers.
     */
    @Inject
    ActionBar actionBar;

    /**
     * One request code serves both the calendar permission asked in onViewCreated and the phone
     * permission asked when a call banner is tapped.
     */
    private final int permissionRequestCode = 102;
    /**
     * Overlay attached to the activity window. Null means no overlay is current, which addAdsView
     * uses as its guard and removeAdsView restores.
     */
    private RelativeLayout adsLayout = null;

    /**
     * Single background thread that runs the queue-position poll. onDestroy shuts it down, after
     * which it accepts no new tasks.
     */
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    private ScheduledFuture<?> positionTimer;
    /**
     * Poll body; the server's answer comes back later as the getPosition socket event.
     */
    private Runnable mPositionTask = () -> fetchQueuePosition();

    private QUpMap map;
    private MapMarker<Object> driverMarker;
    private MenuItem bookInMenuItem;
    private Booking cabHailingRequest;
    private GeoCodingClient geoCodingClient;
    private AnimatorSet markerAnimator;
    /**
     * Set in onStop so onStart restarts the clock and poll only after a real stop, not on the
     * fragment's first start.
     */
    private boolean wasStopped;
    private BannerAds bannerAds;
    /**
     * Chronometer base in SystemClock.elapsedRealtime milliseconds. Zero means start counting from
     * now; a non-zero value continues an earlier count.
     */
    private long chronometerBase;
    private boolean inQueue = false;
    /**
     * Guards all marker work: location updates that arrive before the map reports loaded do not
     * create or move the marker.
     */
    private boolean mapLoaded = false;
    /**
     * Makes the deposit balance check run once per fragment instance, on the first non-null
     * location fix.
     */
    private boolean balanceChecked = false;
    private boolean queueRequested = false;
    /**
     * Set when a hail had to book the driver in first. onBookInResponse continues the hail only
     * while it is set; a manual book-in clears it.
     */
    boolean pendingHailing;
    Location lastLocation;
    /**
     * Milliseconds shown on the queue clock, refreshed each tick and saved in onStop.
     */
    private long elapsedTime = 0;

    private void loadMap() {
        // Reset first so marker code waits for the new map instance to finish loading before
        // touching it.
        mapLoaded = false;
        // The map is initialised only after a location request completes, so it can open centred
        // on the driver.
        requestLocation(this::initMap);
    }

    private void initMap(Location location) {
        // The location callback can come back after the fragment has been detached, and
        // getChildFragmentManager needs an attached fragment.
        if (!isAdded()) return;
        // Without a fix the map is initialised with a null start position.
        LatLng initialPosition = location != null
                ? new LatLng(location.getLatitude(), location.getLongitude()) : null;

        map.initialize(getChildFragmentManager(),
                DriverPreferences.getInstance(getActivity()).isSwitchMap(),
                initialPosition,
                new QUpMap.MapListener() {
                    @Override
                    public void onMapLoaded() {
                        // From here on markers may be placed. The built-in location dot and
                        // rotation are turned off, and the driver marker drawn by this class shows
                        // the position instead.
                        mapLoaded = true;
                        map.setMyLocationEnabled(false);
                        map.setRotateGesturesEnabled(false);
                        map.setOnMarkerClickListener();
                        moveToCurrentLocation();
                    }

                    @Override
                    public void onEnableClick(boolean isEnable) {}

                    @Override
                    public void onRequest() {}
                });
    }

    /**
     * Also run by the location button and by the "location" socket event.
     */
    void moveToCurrentLocation() {
        requestLocation(this::onLocationReceived);
    }

    private void onLocationReceived(Location location) {
        // Camera and marker move only once the map has loaded, but the balance check runs on the
        // first non-null fix even before that.
        if (location == null) return;
        LatLng currentLocation = new LatLng(location.getLatitude(), location.getLongitude());
        if (mapLoaded) {
            showDriverMarker(currentLocation);
        }
        if (!balanceChecked) {
            balanceChecked = true;
            requestDriverBalance(currentLocation);
        }
    }

    private void requestDriverBalance(LatLng currentLocation) {
        // Skipped unless the driver-deduction setting is on. The geo array is longitude first: a
        // fix at latitude 10.5, longitude 20.25 is sent as [20.25, 10.5].
        if (!DriverPreferences.getInstance(getActivity()).isShowDriverDeduc()) return;

        JSONObject jsonPayload = new JSONObject();
        try {
            JSONArray geo = new JSONArray();
            geo.put(currentLocation.longitude);
            geo.put(currentLocation.latitude);
            jsonPayload.put("geo", geo);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        SocketRequest socket = new SocketRequest(jsonPayload, "checkDriverBalance", this);
        socket.setMode(14);
        sendRequest(socket);
    }

    /**
     * Recentres the camera on the fix, then moves the existing marker or creates one. The icon
     * follows the stored status, with 1 giving the available icon and any other value the
     * unavailable one.
     */
    private void showDriverMarker(LatLng currentLocation) {
        map.newLatLngZoom(currentLocation, false);
        if (driverMarker != null) {
            driverMarker.setPosition(currentLocation.latitude, currentLocation.longitude);
        } else {
            int icon = DriverPreferences.getInstance(getActivity()).getStatusDriver() == 1 ? R.drawable.ic_driver
                    : R.drawable.ic_driver_un;
            driverMarker = new MapMarker.Builder<>()
                    .resId(icon)
                    .lat(currentLocation.latitude)
                    .lon(currentLocation.longitude)
                    .build();
            // The map returns its own marker object, which is stored on the MapMarker so
            // animateMarker and setIcon can act on it later.
            Object marker = map.addMarker(driverMarker);
            driverMarker.setMarker(marker);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The map is a custom view fetched by hand rather than through a ButterKnife binding.
        map = ButterKnife.findById(view, R.id.map);
        // Posted, so loading starts after the rest of view setup in this method has run.
        post(() -> loadMap());
        setHasOptionsMenu(true);
        FragmentActivity activity = getActivity();

        View llToolbar = view.findViewById(R.id.tvToolbar);
        Vehicle vehicle = DriverPreferences.getInstance(activity).getVehicle();
        if(vehicle != null) {
            String plateNumber = vehicle.getPlateNumber();
            String carType = vehicle.getType();

            // With type "Sedan" and plate "ABC123" the line reads "Sedan - ABC123". A stored plate
            // also switches the hint and button text to the continue and select-a-different-car
            // wording.
            if(!TextUtils.isEmpty(carType)) {
                tvCarTypeHome.setText(String.format("%s - %s", carType, plateNumber));
            }
            if(!TextUtils.isEmpty(plateNumber)) {
                tvPlateNumberHome.setText(getString(R.string.continue_select));
                btnSelectCar.setText(getString(R.string.select_dif_car));
            }
        }

        llToolbar.setVisibility(View.GONE);
        llGoneInHome.setVisibility(View.GONE);

        // Asks for calendar write access once per view creation if it is not yet granted.
        if ((ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_CALENDAR)) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(
                    new String[] {Manifest.permission.WRITE_CALENDAR},
                    permissionRequestCode);
        }
        // Applies stored car, status and queue state to the views; it may also leave this screen
        // for car selection.
        refreshDriverStatus();
        requestBannerAds();
    }

    private void requestBannerAds(){
        // Banners are requested only when the setting is on; the reply is handled in
        // onBannerAdsResponse.
        if (DriverPreferences.getInstance(getActivity()).isAddBannersOn()) {
            SocketRequest socket = new SocketRequest("getBannerAds", this);
            socket.setMode(14);
            sendRequest(socket);
        }
    }

    @SuppressLint("InflateParams")
    public void addAdsView(){
        // Acts only when no overlay is current, so repeated banner replies do not stack overlays.
        if (adsLayout == null) {
            Activity activity = getActivity();
            if (activity == null) {
                return;
            }
            List<Banner> banners = DriverPreferences.getInstance(activity)
                    .getBanners();
            // Static flag shared across activities. Once the close button clears it, addAdsView
            // adds nothing until it is set true again.
            if(!BaseActivity.isShowAdd)
                return;
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            LayoutInflater inflater = activity.getLayoutInflater();
            // Inflated without a parent and then added to the window's content view, so it floats
            // over the whole activity rather than inside this fragment's layout.
            adsLayout = (RelativeLayout) inflater.inflate(R.layout.ads_home_view, null, false);
            adsLayout.setLayoutParams(params);
            ImageView imvAds = adsLayout.findViewById(R.id.imvAds);
            ImageButton btnClose = adsLayout.findViewById(R.id.btnClose);
            RelativeLayout llParent = adsLayout.findViewById(R.id.llParent);
            RelativeLayout.LayoutParams l = (RelativeLayout.LayoutParams) llParent.getLayoutParams();
            // Pins the inner container to the bottom of the overlay.
            l.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);
            activity.getWindow().addContentView(adsLayout, params);
            // An existing rotator is reused and just restarted.
            if (bannerAds == null) {
                bannerAds = new BannerAds(imvAds, banners);
            }
            bannerAds.startRotation();
            btnClose.setOnClickListener(this::onCloseAdsClick);
        }
    }

    private void onCloseAdsClick(View clickedView) {
        // Clearing the shared flag keeps later banner replies from showing the overlay again.
        BaseActivity.isShowAdd = false;
        removeAdsView();
    }

    public void removeAdsView(){
        // Acts when an overlay exists, also one a failed image load hid, and only hides it; the view
        // stays in the window's content view.
        if (adsLayout != null){
            adsLayout.setVisibility(View.GONE);
            if(bannerAds != null)
                bannerAds.stopRotation();
            bannerAds = null;
            adsLayout = null;
        }
    }

    @Override
    public void onDestroyView() {
        // The overlay lives in the activity window, not in this fragment's views, so it is hidden
        // and its rotation disposed here.
        removeAdsView();
        super.onDestroyView();
    }

    private void refreshDriverStatus(){
        Activity activity = getActivity();
        DriverPreferences appData = DriverPreferences.getInstance(activity);
        String plate = appData.getPlateNumber();
        // An empty stored plate means no car is chosen: car selection is started and the host
        // activity finished. Otherwise the views follow preferences, with status 1 treated as
        // available.
        if(!TextUtils.isEmpty(plate)){
            int status = appData.getStatusDriver();

            if (appData.getCarHailing()) {
                btnHailing.setVisibility(View.VISIBLE);
            } else {
                btnHailing.setVisibility(View.GONE);
            }

            // Queue controls appear only when the driver is available (status 1) and queue
            // standing is enabled.
            if (status == 1 && appData.getStandInQueue()) {
                llQueue.setVisibility(View.VISIBLE);
            } else {
                llQueue.setVisibility(View.GONE);
            }

            // Restores a saved queue membership: position text, the clock from the saved base, and
            // the one-minute poll.
            if (appData.isJoinedQueue()) {
                tvPosition.setVisibility(View.VISIBLE);
                llDuration.setVisibility(View.VISIBLE);
                tvPosition.setText(getString(R.string.position, appData.getPosition()));
                btnStandQueue.setText(getString(R.string.leave_queue));
                inQueue = true;
                chronometerBase = appData.getTime();
                startDurationTimer();
                startPositionTimer();
            } else {
                resetQueueState();
            }

            if (status == 1) {
                if (findViewInActivity(R.id.viewHeading) != null) {
                    findViewInActivity(R.id.viewHeading).setBackgroundColor(getColorCompat(R.color.colorDivider));
                    viewHeadingHome.setBackgroundColor(getColorCompat(R.color.colorDivider));
                }
            } else {
                if (findViewInActivity(R.id.viewHeading) != null) {
                    findViewInActivity(R.id.viewHeading).setBackgroundColor(getColorCompat(R.color.grey));
                    viewHeadingHome.setBackgroundColor(getColorCompat(R.color.grey));
                }
            }
        } else {
            Intent intent = SelectCarActivity.getIntent(activity, 1);
            startActivity(intent);
            activity.finish();
        }
    }

    @Subscribe
    public void changeConfigEvent(ChangeConfigEvent changeCarConfig) {
        refreshDriverStatus();
    }

    private void startDurationTimer() {
        // A zero base starts the clock from now at 00:00; a saved base continues the earlier
        // count.
        if (chronometerBase != 0) {
            tvDuration.setBase(chronometerBase);
        } else {
            tvDuration.setBase(SystemClock.elapsedRealtime());
        }
        tvDuration.setOnChronometerTickListener(this::onChronometerTick);
        tvDuration.start();
    }

    private void onChronometerTick(Chronometer chronometer) {
        // Keeps elapsedTime current so onStop can save it.
        elapsedTime = (int) (SystemClock.elapsedRealtime() - chronometer.getBase());
        tvDuration.setText(getTime(elapsedTime));
    }

    /**
     * Seconds are dropped, minutes wrap at 60 and hours do not. For example, 3,725,000 ms gives
     * 3725 s, so 1 h 2 min and "01:02"; 90,000,000 ms gives "25:00".
     */
    public String getTime(long time) {
        long seconds = time / 1000;
        long hours = seconds / (60 * 60);
        long minutes = seconds / 60 % 60;
        return String.format(Locale.US,"%02d:%02d", hours, minutes);
    }

    private void requestQueueList() {
        requestLocation(this::fetchQueueList);
    }

    private void fetchQueueList(Location location) {
        FragmentActivity activity = getActivity();
        // Without a fix only a GPS toast is shown and nothing is sent. With one, the progress
        // dialog stays up until the getListQueue reply closes it.
        if (location != null) {
            DialogUtils.showProgress(activity);
            JSONObject jsonGetListQueue = JsonRequestUtils.getJSONGetListQueue(
                    ServerConfig.getInstance(activity).getFleetId(),
                    location.getLatitude(),
                    location.getLongitude());
            sendRequest(new SocketRequest(jsonGetListQueue, "getListQueue", this));
        } else {
            DialogUtils.showToast(activity, getString(R.string.gps_not_enable), true);
        }
    }

    private void requestJoinQueue(String queueId) {
        // The queue id is captured by the callback, so the join uses the zone picked in the dialog
        // even though the location arrives later.
        requestLocation(location -> sendJoinQueue(queueId, location));
    }

    private void sendJoinQueue(String queueId, Location location) {
        if (location == null) {
            DialogUtils.showToast(getActivity(), getString(R.string.gps_not_enable), true);
            return;
        }
        DialogUtils.showProgress(getActivity());
        JSONObject jsonJoinQueue = JsonRequestUtils.getJSONGetJoinQueue(queueId,
                location.getLatitude(), location.getLongitude());
        sendRequest(new SocketRequest(jsonJoinQueue, "joinQueue", this));
    }

    private void leaveQueue() {
        DialogUtils.showProgress(getActivity());
        // Uses the queue id saved at join time. The reply clears the queue state only when it
        // carries code 1.
        JSONObject jsonLeaveQueue = JsonRequestUtils.getJSONGetLeaveQueue(
                DriverPreferences.getInstance(getActivity()).getQueueId());
        sendRequest(new SocketRequest(jsonLeaveQueue, "leaveQueue", this));
    }

    /**
     * Runs on the scheduler thread once a minute while in the queue. The payload carries the
     * stored queue id, and the answer updates tvPosition in onSocketResponse.
     */
    private void fetchQueuePosition() {
        JSONObject jsonPosition = JsonRequestUtils.getJSONGetLeaveQueue(
                DriverPreferences.getInstance(getActivity()).getQueueId());
        sendRequest(new SocketRequest(jsonPosition, "getPosition", this));
    }

    @OnClick(R.id.btnLocation)
    void onLocationClick() {
        moveToCurrentLocation();
    }

    @OnClick(R.id.btnStandQueue)
    void onStandQueueClick() {
        // Not in the queue: the flag is set and showQueueDialog gets null, which makes it fetch
        // the list first. In the queue: leaving needs a confirmation.
        if (!inQueue) {
            queueRequested = true;
            showQueueDialog(null);
        } else {
            DialogUtils.showMessageConfirm(getActivity(), R.string.confirm_leave_queue, this::leaveQueue);
        }
    }

    @Subscribe
    public void updateCurrentLocation(Location location) {
        try {
            // Bus location updates do nothing until the map has loaded. After that the marker is
            // created if missing and then glides to the new point.
            if (mapLoaded) {
                LatLng currentLocation = new LatLng(location.getLatitude(), location.getLongitude());

                if (driverMarker == null) {
                    int icon = DriverPreferences.getInstance(getActivity()).getStatusDriver() == 1 ? R.drawable.ic_driver
                            : R.drawable.ic_driver_un;
                    driverMarker = new MapMarker.Builder<>()
                            .resId(icon)
                            .lat(currentLocation.latitude)
                            .lon(currentLocation.longitude)
                            .build();
                    Object marker = map.addMarker(driverMarker);
                    driverMarker.setMarker(marker);
                }

                // The camera follows only while its centre lies within 0.002 degrees of the fix on
                // both axes, so a driver who panned away is not pulled back. Target (10.0000,
                // 20.0000) with fix (10.0015, 20.0010) follows; with fix (10.0030, 20.0000) the
                // camera stays put.
                LatLng target = map.target();
                if (Math.abs(target.latitude - currentLocation.latitude) < .002
                        && Math.abs(target.longitude - currentLocation.longitude) < .002) {
                    map.newLatLngZoom(currentLocation, true);
                }

                animateMarker(driverMarker.getMarker(),
                        currentLocation.latitude,
                        currentLocation.longitude);
            }
        } catch (Exception ex) {
            // Any exception, such as a null location, is printed and that update is skipped.
            ex.printStackTrace();
        }
    }

    @OnClick(R.id.btnHailing)
    void onHailingClick() {
        FragmentActivity activity = getActivity();
        DriverPreferences appData = DriverPreferences.getInstance(activity);

        // With both the hardware meter and forced-meter settings on, a message is shown and the
        // method returns without the hail confirmation. When the connection type is not 3 and the
        // meter is not connected one message appears, otherwise the other. Without both settings
        // on, the driver confirms and hailCabNow runs.
        if (appData.getHardwareMeter() && appData.isForceMeter()) {
            if(getConnectionType() != 3 && !BtMeterApplication.getAppInstance().isMeterConnected()) {
                DialogUtils.showMessage(activity, R.string.printer_not_connect_start_trip);
                return;
            } else {
                DialogUtils.showMessage(activity, R.string.printer_connect_start_trip);
                return;
            }
        }
        DialogUtils.showMessageConfirm(
                activity,
                R.string.confirm_cab_hailing,
                this::hailCabNow);
    }

    private void hailCabNow() {
        // forceNow is true, so a hail from the button geocodes and sends straight away even when
        // the stored status is 2.
        processHailingCab(true);
    }

    /**
     * With forceNow false and driver status 2, the driver is booked in first. pendingHailing makes
     * the bookIn response continue the hail. Otherwise the current location is geocoded and hailed
     * straight away.
     */
    public void processHailingCab(final boolean forceNow) {
        requestLocation(location -> hailCabAtLocation(forceNow, location));
    }

    /**
     * Also the continuation of a hail that first needed a book-in: onBookInResponse calls it with
     * forceNow true so the book-in is not repeated.
     */
    private void hailCabAtLocation(boolean forceNow, Location location) {
        if(location != null) {
            // This static flag is shared across activities. The geocoding error callbacks and the
            // hailing response clear it.
            BaseActivity.isProcessingHailing = true;
            if(DriverPreferences.getInstance(getActivity()).getStatusDriver() == 2 && !forceNow) {
                pendingHailing = true;
                sendRequest(new SocketRequest("bookIn", this));
            } else {
                geoCodeAndHail(location);
            }
        } else {
            // No fix means no request will finish to clear the flag, so it is cleared here before
            // the error is shown.
            BaseActivity.isProcessingHailing = false;
            DialogUtils.showMessage(getActivity(), R.string.error_car_hailing_no_gps);
        }
    }

    /**
     * Animates the marker's "position" property linearly over 1000 ms. A Google Maps Marker gets a
     * Google LatLng target; any other object is handled as a Tencent map marker with a Tencent
     * LatLng, each with its own evaluator.
     */
    public void animateMarker(Object marker, double latitude, double longitude) {
        ObjectAnimator markerAnimation;
        if (marker instanceof Marker) {
            LatLng toPosition = new LatLng(latitude, longitude);
            markerAnimation = ObjectAnimator.ofObject(marker, "position",
                    latLngEvaluator(), toPosition);
        } else {
            com.tencent.tencentmap.mapsdk.maps.model.LatLng toPosition
                    = new com.tencent.tencentmap.mapsdk.maps.model.LatLng(latitude, longitude);
            markerAnimation = ObjectAnimator.ofObject(marker, "position",
                    tencentLatLngEvaluator(), toPosition);
        }
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setDuration(1000);
        animatorSet.setInterpolator(new LinearInterpolator());
        animatorSet.play(markerAnimation);

        // A running animation is cancelled so two animators never drive the same marker. With a
        // single target value the new animator starts from wherever the marker is at that moment.
        if (markerAnimator != null && markerAnimator.isRunning()) {
            markerAnimator.cancel();
        }
        markerAnimator = animatorSet;
        markerAnimator.start();
    }

    private TypeEvaluator<LatLng> latLngEvaluator() {
        // Method reference to the linear interpolation helper below.
        return this::interpolateLatLng;
    }

    private TypeEvaluator<com.tencent.tencentmap.mapsdk.maps.model.LatLng> tencentLatLngEvaluator() {
        return this::interpolateTencentLatLng;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.book_in_menu, menu);
        // The power item exists only from here on, so the stored status is applied again to give
        // it the right icon.
        bookInMenuItem = menu.findItem(R.id.action_bookIn);
        applyDriverStatus(DriverPreferences.getInstance(getActivity()).getStatusDriver());
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Subscribe
    public void onDriverUpdateStatus(DriverStatusEvent event) {
        int status = event.getStatus();
        // Status 2 also hides and clears the queue. isIgnoreJob suppresses the end-of-shift toast
        // but not the reset.
        if (status == 2) {
            if (!event.isIgnoreJob()) {
                DialogUtils.showToast(getActivity(), R.string.end_shift, true);
            }
            llQueue.setVisibility(View.GONE);
            resetQueueState();
        }
        applyDriverStatus(status);
    }

    /**
     * Status 1 gives the available look and any other value the unavailable one. The menu item and
     * marker may not exist yet, and the heading view sits in the activity and may be absent, hence
     * the null checks.
     */
    private void applyDriverStatus(int status) {
        if (status == 1) {
            if (bookInMenuItem != null) {
                bookInMenuItem.setIcon(R.drawable.btn_power_off);
            }
            actionBar.setTitle(R.string.available);
            actionBar.setBackgroundDrawable(new ColorDrawable(getColorCompat(R.color.colorPrimary)));

            if (driverMarker != null) {
                driverMarker.setIcon(R.drawable.ic_driver);
            }

            if (findViewInActivity(R.id.viewHeading) != null) {
                findViewInActivity(R.id.viewHeading).setBackgroundColor(getColorCompat(R.color.colorDivider));
                viewHeadingHome.setBackgroundColor(getColorCompat(R.color.colorDivider));
            }
        } else {
            if (bookInMenuItem != null) {
                bookInMenuItem.setIcon(R.drawable.btn_power_on);
            }
            actionBar.setTitle(R.string.notAvailable);
            actionBar.setBackgroundDrawable(new ColorDrawable(getColorCompat(R.color.grey)));

            if (driverMarker != null) {
                driverMarker.setIcon(R.drawable.ic_driver_un);
            }

            if (findViewInActivity(R.id.viewHeading) != null) {
                findViewInActivity(R.id.viewHeading).setBackgroundColor(getColorCompat(R.color.grey));
                viewHeadingHome.setBackgroundColor(getColorCompat(R.color.grey));
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == R.id.action_bookIn) {
            FragmentActivity activity = getActivity();
            DriverPreferences appData = DriverPreferences.getInstance(activity);
            // The power item acts on the stored status. 1 books off, asking first while in the
            // queue because booking off also resets it. 2 books in with pendingHailing cleared so
            // the reply starts no hail. Other values only show a toast.
            switch (appData.getStatusDriver()) {
                case 1:
                    if (inQueue) {
                        DialogUtils.showMessageConfirm(activity, R.string.confirm_book_off, this::bookOff);
                    } else {
                        bookOff();
                    }
                    break;
                case 2:
                    DialogUtils.showProgress(activity);
                    pendingHailing = false;
                    sendRequest(new SocketRequest("bookIn", this));
                    break;
                default:
                    DialogUtils.showToast(activity, getString(R.string.book_off_error), true);
                    break;
            }

            return true;
        } else {
            return super.onOptionsItemSelected(menuItem);
        }
    }

    private void bookOff() {
        DialogUtils.showProgress(getActivity());
        sendRequest(new SocketRequest("bookOff", this));
    }

    /**
     * Straight-line interpolation on each axis: at fraction 0.25 from latitude 10 to 14 the result
     * is 10 + 4 × 0.25 = 11.
     */
    private LatLng interpolateLatLng(float fraction, LatLng startValue, LatLng endValue) {
        double lat = (endValue.latitude - startValue.latitude) * fraction + startValue.latitude;
        double lng = (endValue.longitude - startValue.longitude) * fraction + startValue.longitude;
        return new LatLng(lat, lng);
    }

    /**
     * Same arithmetic as interpolateLatLng, for the Tencent coordinate type.
     */
    private com.tencent.tencentmap.mapsdk.maps.model.LatLng interpolateTencentLatLng(float fraction,
                                                                                     com.tencent.tencentmap.mapsdk.maps.model.LatLng startValue,
                                                                                     com.tencent.tencentmap.mapsdk.maps.model.LatLng endValue) {
        double lat = (endValue.latitude - startValue.latitude) * fraction + startValue.latitude;
        double lng = (endValue.longitude - startValue.longitude) * fraction + startValue.longitude;
        return new com.tencent.tencentmap.mapsdk.maps.model.LatLng(lat, lng);
    }

    @Override
    public int getLayoutResId() {
        return R.layout.home_fragment;
    }

    private void onBookInResponse(Object object) {
        // Code 1 stores status 1, applies the available look and shows queue controls when
        // allowed. If a hail was waiting on this book-in, it fetches the location again and hails
        // with forceNow true. Code 2 means over shift and any other code is a generic error. Both
        // failure branches clear the pending and processing flags.
        int bookInResult = (int) object;
        switch (bookInResult) {
            case 1:
                if (driverMarker != null) {
                    driverMarker.setIcon(R.drawable.ic_driver);
                }
                FragmentActivity activity = getActivity();
                DriverPreferences.getInstance(activity).updateStatusDriver(1);
                actionBar.setTitle(R.string.available);
                bookInMenuItem.setIcon(R.drawable.btn_power_off);
                actionBar.setBackgroundDrawable(new ColorDrawable(getColorCompat(R.color.colorPrimary)));

                if (findViewInActivity(R.id.viewHeading) != null) {
                    findViewInActivity(R.id.viewHeading).setBackgroundColor(getColorCompat(R.color.colorDivider));
                    viewHeadingHome.setBackgroundColor(getColorCompat(R.color.colorDivider));
                }
                if(DriverPreferences.getInstance(activity).getStandInQueue()) {
                    llQueue.setVisibility(View.VISIBLE);
                }
                if (pendingHailing) {
                    pendingHailing = false;
                    requestLocation(location -> hailCabAtLocation(true, location));
                }
                break;
            case 2:
                pendingHailing = false;
                BaseActivity.isProcessingHailing = false;
                DialogUtils.showToast(getActivity(), R.string.error_over_shift, true);
                break;
            default:
                pendingHailing = false;
                BaseActivity.isProcessingHailing = false;
                DialogUtils.showToast(getActivity(), R.string.book_off_error, true);
                break;
        }
    }

    private GeoCodingClient geoCodingClient() {
        FragmentActivity activity = getActivity();

        // Built on first use and then reused, so the region flag, server location, fleet id and
        // map token are read only once. onDestroy cleans it.
        if (geoCodingClient == null) {
            geoCodingClient = new GeoCodingClient(
                    RegionUtils.getInstance(activity).isInChina(),
                    ServerConfig.getInstance(activity).getServerLocation(),
                    ServerConfig.getInstance(activity).getFleetId(),
                    ServerConfig.getInstance(activity).getTokenMap(),
                    "android_v3_driverplus",
                    getRequestTag());
        }

        return geoCodingClient;
    }

    /**
     * Reverse-geocodes the fix, sent as "lat,lng" text such as "10.5,20.25". The reply's pickup
     * goes into a new Booking kept in cabHailingRequest, which onCabHailingResponse completes
     * later.
     */
    private void geoCodeAndHail(Location location) {
        try {
            DialogUtils.showProgress(getActivity());
            lastLocation = location;
            geoCodingClient()
                    .geoCoding(lastLocation.getLatitude() + "," + lastLocation.getLongitude(),
                            new GeoCodingCallback() {
                                @Override
                                public void onResponse(MapResponse geoCodingResponse) {
                                    try {
                                        GeoCodingResponse response = (GeoCodingResponse) geoCodingResponse;
                                        // Replaced on each hail; the cabHailing reply handler
                                        // reads whatever this field holds when it arrives.
                                        cabHailingRequest = new Booking();
                                        cabHailingRequest.setPickup(response.getSearchDetail());
                                        JSONObject jsonHailing = new JSONObject(cabHailingRequest.toJson());
                                        SocketRequest socket = new SocketRequest(jsonHailing, "cabHailing", HomeFragment.this);
                                        HomeFragment.this.sendRequest(socket);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        BaseActivity.isProcessingHailing = false;
                                        DialogUtils.showMessage(getActivity(), R.string.server_unavailable);
                                    }
                                }

                                @Override
                                public void onFailure(String errorMessage) {
                                    // The geocode failure text from the server is appended to the
                                    // message after "Error Code: ".
                                    BaseActivity.isProcessingHailing = false;
                                    DialogUtils.showMessage(getActivity(),
                                            getString(R.string.server_unavailable) + " Error Code: " + errorMessage);
                                }

                                @Override
                                public void onAuthError() {
                                    BaseActivity.isProcessingHailing = false;
                                    BaseActivity activity = (BaseActivity) getActivity();
                                    // Asks the host activity for a new map token; the hail itself
                                    // is not retried here.
                                    activity.getMapToken();
                                    DialogUtils.showMessage(getActivity(),
                                            getString(R.string.server_unavailable) + "401");
                                }

                                @Override
                                public void onNetworkError() {
                                    BaseActivity.isProcessingHailing = false;
                                    DialogUtils.showToast(getActivity(), R.string.no_connection, false);
                                }
                            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onBookOffResponse(Object object) {
        // Code 1 stores status 2, applies the unavailable look and hides and resets the queue,
        // which also saves not-joined. Any other code only shows an error toast.
        int bookOffResult = (int) object;
        if (bookOffResult == 1) {
            if (driverMarker != null) {
                driverMarker.setIcon(R.drawable.ic_driver_un);
            }
            DriverPreferences.getInstance(getActivity()).updateStatusDriver(2);
            actionBar.setTitle(R.string.notAvailable);
            bookInMenuItem.setIcon(R.drawable.btn_power_on);
            actionBar.setBackgroundDrawable(new ColorDrawable(getColorCompat(R.color.grey)));

            if (findViewInActivity(R.id.viewHeading) != null) {
                findViewInActivity(R.id.viewHeading).setBackgroundColor(getColorCompat(R.color.grey));
                viewHeadingHome.setBackgroundColor(getColorCompat(R.color.grey));
            }
            llQueue.setVisibility(View.GONE);
            resetQueueState();
        } else {
            DialogUtils.showToast(getActivity(), R.string.book_off_error, true);
        }
    }

    @Override
    public void onSocketResponse(String event, SocketResponse socketResponse) {
        // Unsuccessful responses return before any dispatch. Events whose request opened a
        // progress dialog close it first; getPosition, getBannerAds and checkDriverBalance opened
        // none.
        if (!socketResponse.isSuccess()) {
            return;
        }
        switch (event) {
            case "bookOff":
                DialogUtils.closeMessage();
                onBookOffResponse(socketResponse.getModel());
                break;
            case "bookIn":
                DialogUtils.closeMessage();
                onBookInResponse(socketResponse.getModel());
                break;
            case "location":
                moveToCurrentLocation();
                break;
            case "cabHailing":
                DialogUtils.closeMessage();
                onCabHailingResponse(socketResponse.getModel());
                break;
            case "getListQueue":
                DialogUtils.closeMessage();
                onGetListQueueResponse(socketResponse.getModel());
                break;
            case "joinQueue":
                DialogUtils.closeMessage();
                onJoinQueueResponse(socketResponse.getModel());
                break;
            case "leaveQueue":
                DialogUtils.closeMessage();
                onLeaveQueueResponse(socketResponse.getModel());
                break;
            case "getPosition":
                // Poll replies can arrive after the fragment is detached, and getString needs an
                // attached fragment.
                if (getActivity() != null) {
                    String position = (String) socketResponse.getModel();
                    tvPosition.setText(getString(R.string.position, position));
                }
                break;
            case "getBannerAds":
                onBannerAdsResponse(socketResponse.getModel());
                break;
            case "checkDriverBalance":
                showDepositBalance((JSONObject) socketResponse.getModel());
                break;
        }
    }

    private void showDepositBalance(JSONObject model) {
        try{
            FragmentActivity activity = getActivity();
            if (activity == null) return;

            // A warning appears only when code is false. The entry matching the zone currency
            // supplies the balance: zone "USD" with entries EUR "5" and USD "12.5" gives 12.5,
            // rounded by CurrencyUtils. An empty value counts as 0, and no matching entry leaves
            // balance null in the message.
            boolean code = model.getBoolean("code");
            if(!code){
                String zoneCurrencyISO = model.getString("zoneCurrencyISO");
                JSONObject driverDeposit = model.getJSONObject("driverDeposit");
                JSONArray valueByCurrencies = driverDeposit.getJSONArray("valueByCurrencies");

                int valueByCurLength = valueByCurrencies.length();
                String balance = null;
                for(int i = 0; i < valueByCurLength; i++){
                    JSONObject obj = valueByCurrencies.getJSONObject(i);
                    String currencyISO = obj.getString("currencyISO");
                    if(zoneCurrencyISO.equals(currencyISO)){
                        String stringValue = obj.getString("value");
                        double value = !TextUtils.isEmpty(stringValue) ? Double.parseDouble(stringValue) : 0;
                        balance = CurrencyUtils.roundNumber(zoneCurrencyISO, value);
                        break;
                    }
                }

                // The check-balance button posts an ActionEvent with code 10 through
                // requestBalanceCheck.
                DialogUtils.showMessageConfirm(activity, getString(R.string.cash_run_out, balance),
                        R.string.close, R.string.check_balance, this::requestBalanceCheck);
            }
        }catch (Throwable e){
            e.printStackTrace();
        }
    }

    private void requestBalanceCheck() {
        postEvent(new ActionEvent(10));
    }

    private void onBannerAdsResponse(Object object) {
        BannerAdsResponse response = BannerAdsResponse.get(object);
        // Banners are stored before addAdsView because it reads them back from preferences. A null
        // or empty list leaves any current overlay as it is.
        if( (response.getResponse() != null) && !response.getResponse().isEmpty()) {
            DriverPreferences.getInstance(getActivity()).addBanners(response);
            addAdsView();
        }
    }

    private void onLeaveQueueResponse(Object object) {
        try {
            int result = ((JSONObject) object).getInt("code");
            // Any code other than 1 keeps the queue state and shows an error.
            if (result != 1) {
                DialogUtils.showMessage(getActivity(), R.string.server_unavailable);
            } else {
                resetQueueState();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void resetQueueState() {
        // Zeroing the base makes the next join start the clock at 00:00. Saving not-joined keeps
        // refreshDriverStatus from restoring the membership later.
        inQueue = false;
        chronometerBase = 0;
        elapsedTime = 0;
        btnStandQueue.setText(getString(R.string.stand_in_queue));
        btnStandQueue.setVisibility(View.VISIBLE);
        tvPosition.setVisibility(View.GONE);
        llDuration.setVisibility(View.GONE);
        tvDuration.stop();
        cancelPositionTimer();
        DriverPreferences.getInstance(getActivity()).setJoinQueue(false);
    }

    private void onJoinQueueResponse(Object object) {
        try {
            JSONObject result = (JSONObject) object;
            // Code 1 starts a fresh clock and the poll and saves the joined flag, queue id and
            // position for refreshDriverStatus. Code 0 and every other code show the same failure
            // message.
            switch (result.getInt("code")) {
                case 1:
                    String position = result.getString("position");
                    inQueue = true;
                    chronometerBase = 0;
                    elapsedTime = 0;
                    tvPosition.setVisibility(View.VISIBLE);
                    llDuration.setVisibility(View.VISIBLE);
                    tvPosition.setText(getString(R.string.position, position));
                    btnStandQueue.setText(getString(R.string.leave_queue));
                    startDurationTimer();
                    startPositionTimer();

                    FragmentActivity activity = getActivity();
                    DriverPreferences.getInstance(activity).updateOperation(true, result.getString("queueId"), position);
                    DialogUtils.showMessage(activity, String.format(getString(R.string.join_queue_ok), position));
                    break;
                case 0:
                    DialogUtils.showMessage(getActivity(), R.string.join_queue_fail);
                    break;
                default:
                    DialogUtils.showMessage(getActivity(), R.string.join_queue_fail);
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        // The map needs the host's pause and resume forwarded to it.
        if (map != null) {
            map.onPause();
        }
        super.onPause();
    }

    @Override
    public void onStop() {
        // Saves the elapsed time and rebases the clock so onStart continues it, with the time
        // spent stopped included. For example, 90,000 ms at realtime 1,000,000 gives base 910,000;
        // restarted 60 s later it shows 150,000 ms, "00:02". The poll is also cancelled while
        // stopped.
        tvDuration.stop();
        DriverPreferences.getInstance(getActivity()).updateDuration(elapsedTime, SystemClock.elapsedRealtime());
        chronometerBase = SystemClock.elapsedRealtime() - elapsedTime;
        wasStopped = true;
        cancelPositionTimer();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        if (geoCodingClient != null) {
            geoCodingClient.clean();
        }
        // Interrupts any running poll. The executor cannot be restarted, so this instance never
        // polls again.
        scheduler.shutdownNow();
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (map != null) {
            map.onResume();
        }
        try{
            FragmentActivity activity = getActivity();
            if (activity == null) return;
            ServerConfig conf = ServerConfig.getInstance(activity);
            // An expired access token makes the host activity, cast to QUpMainActivity, fetch a
            // new one. Any throwable, including a failed cast, is ignored.
            if(conf.isAccessTokenExpired()) {
                ((QUpMainActivity)activity).getAccessToken();

            }
        }catch (Throwable e){}
    }

    @Override
    public void onStart() {
        super.onStart();
        // Only after a real stop: the clock restarts from the base onStop saved, and the poll
        // resumes only while in the queue.
        if (wasStopped) {
            startDurationTimer();
            if (inQueue) {
                startPositionTimer();
            }
        }
        wasStopped = false;
    }

    private void cancelPositionTimer() {
        if (positionTimer != null) {
            // cancel(true) also interrupts a poll that is running. Nulling the field makes repeat
            // calls do nothing.
            positionTimer.cancel(true);
            positionTimer = null;
        }
    }

    private void startPositionTimer() {
        cancelPositionTimer();
        // Cancelling first keeps a single poll. The first run comes after 100 ms, then one every
        // 60,000 ms.
        positionTimer = scheduler.scheduleAtFixedRate(mPositionTask, 100, 1000 * 60, TimeUnit.MILLISECONDS);
    }

    private void onGetListQueueResponse(Object object) {
        JSONArray jsListQueue = (JSONArray) object;
        List<QueueItem> result = null;
        // A null or empty array gives a null result.
        if (jsListQueue != null && jsListQueue.length() > 0) {
            Gson gson = new Gson();
            Type type = new TypeToken<List<QueueItem>>() {}.getType();
            result = gson.fromJson(jsListQueue.toString(), type);
        }
        if (queueRequested) {
            queueRequested = false;
            showQueueDialog(result);
        }
    }

    private void showQueueDialog(List<QueueItem> zones) {
        // Zones present: single-choice dialog. None but queueRequested set: fetch the list.
        // Otherwise: the empty-list message.
        if (zones != null && !zones.isEmpty()) {
            // One-element array so the lambdas can write the choice. It starts at 0 to match the
            // preselected row, so confirming without a tap joins the first queue.
            final int[] selectedIndex = new int[1];
            FragmentActivity activity = getActivity();
            QueueAdapter queueAdapter = new QueueAdapter(activity, zones);
            DialogUtils.getBuilder(activity)
                    .setTitle(getString(R.string.queuing))
                    .setSingleChoiceItems(queueAdapter, 0, (dialog, which) -> onQueueItemSelected(selectedIndex, queueAdapter, dialog, which))
                    .setPositiveButton(R.string.queue, (dialog, which) -> onQueueConfirm(queueAdapter, selectedIndex, dialog, which))
                    .setNegativeButton(R.string.cancel, HomeFragment::onQueueCancel)
                    .create().show();
        } else if (queueRequested) {
            requestQueueList();
        } else {
            DialogUtils.showMessage(getActivity(), getString(R.string.list_queue_empty));
        }
    }

    private static void onQueueItemSelected(int[] selectedIndex, QueueAdapter adapter, DialogInterface dialog, int which) {
        // Keeps the stored choice and the adapter's highlighted row in step.
        selectedIndex[0] = which;
        adapter.setSelectedIndex(which);
    }

    private void onQueueConfirm(QueueAdapter adapter, int[] selectedIndex, DialogInterface dialog, int which) {
        dialog.cancel();
        QueueItem zone = adapter.getItem(selectedIndex[0]);
        // A null item from the adapter leaves the driver out of any queue, with the dialog already
        // closed.
        if (zone != null) {
            requestJoinQueue(zone.getId());
        }
    }

    private static void onQueueCancel(DialogInterface dialog, int which) {
        dialog.cancel();
    }

    private void onCabHailingResponse(Object object) {
        try {
            // Cleared before parsing, so the shared flag drops whatever the reply says.
            BaseActivity.isProcessingHailing = false;
            JSONObject result = (JSONObject) object;
            // Code 1 completes the Booking built in geoCodeAndHail and starts the trip. -1, 2 and
            // 3 each map to their own message; any other code is a generic error.
            switch (result.getInt("code")) {
                case 1:
                    FragmentActivity activity = getActivity();
                    DriverPreferences appData = DriverPreferences.getInstance(activity);
                    Vehicle vehicle = appData.getVehicle();
                    String fleetId = ServerConfig.getInstance(activity).getFleetId();
                    cabHailingRequest.setBookId(result.getString("bookId"));
                    cabHailingRequest.setTip(result.getDouble("tip"));
                    cabHailingRequest.setIsStartTrip(true);
                    cabHailingRequest.setStatus(3);
                    cabHailingRequest.setVehicleType(vehicle.getType());
                    cabHailingRequest.setFleetId(fleetId);
                    JSONObject jsRequest = result.getJSONObject("request");

                    // serviceActive and services are optional in the request object and are copied
                    // only when present.
                    if(jsRequest.has("serviceActive")) {
                        cabHailingRequest.setServiceActive(jsRequest.getBoolean("serviceActive"));
                    }
                    if(jsRequest.has("services")) {
                        cabHailingRequest.setServices(ServiceList.get(jsRequest.getString("services")));
                    }

                    // Static trip car info shared across activities is cleared before the new
                    // trip; the queue flag is saved as left.
                    BaseActivity.carInfoTrip = null;
                    appData.setJoinQueue(false);
                    appData.cleanTrackingAndMessage(cabHailingRequest.getBookId());
                    appData.addBook(cabHailingRequest);

                    // The booking is stored and made current before the trip-start event is
                    // posted.
                    setCurrentBookId(cabHailingRequest.getBookId());
                    startHailingTrip();
                    break;
                case -1:
                    DialogUtils.showMessage(getActivity(), R.string.error_car_hailing_off);
                    break;
                case 2:
                    DialogUtils.showMessage(getActivity(), R.string.driver_is_book_off);
                    break;
                case 3:
                    DialogUtils.showMessage(getActivity(), R.string.car_hailing_out_zone);
                    break;
                default:
                    DialogUtils.showMessage(getActivity(), R.string.server_unavailable);
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void startHailingTrip() {
        try {
            // Posts an ActionEvent with code 1; a failure to post is printed and ignored.
            postEvent(new ActionEvent(1));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rotates banner images in the overlay's ImageView and reacts to taps according to the banner
     * loaded last. Holds the Rx subscription that drives the rotation; stopRotation disposes it.
     */
    class BannerAds {
        private ImageView imageView;
        private List<Banner> banners;
        private int currentIndex = 0;
        private Banner currentBanner;
        private Disposable adsSubscription;

        BannerAds(ImageView imageView, List<Banner> banners) {
            this.banners = banners;
            this.imageView = imageView;
            imageView.setOnClickListener(this::onBannerClick);
        }

        private void onBannerClick(View view) {
            FragmentActivity activity = getActivity();
            if (activity == null) return;

            // The action text chooses the behaviour, and unknown actions do nothing.
            switch (currentBanner.getAction()) {
                case "Make a call":
                    // check permission
                    if ((ContextCompat.checkSelfPermission(activity, Manifest.permission.CALL_PHONE)) != PackageManager.PERMISSION_GRANTED) {
                        requestPermissions(
                                new String[] {Manifest.permission.CALL_PHONE},
                                permissionRequestCode);
                        break;
                    }
                    // The dial URI is "tel: " followed by the banner's action text.
                    String uri = "tel: " + currentBanner.getTxtAction();
                    Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(uri));
                    startActivity(intent);
                    break;
                case "Send an email":
                    Intent email = new Intent(Intent.ACTION_SEND);
                    email.putExtra(Intent.EXTRA_EMAIL, new String[]{currentBanner.getTxtAction()});
                    email.putExtra(Intent.EXTRA_SUBJECT, "");
                    email.putExtra(Intent.EXTRA_TEXT, "");

                    email.setType("message/rfc822");

                    // Opens a chooser so the driver picks the mail app; the banner text is the
                    // only recipient.
                    startActivity(Intent.createChooser(email, "Choose an Email client :"));
                    break;
                case "Link to website":
                    // Parse or launch failures, such as no app able to open the link, are ignored.
                    try {
                        Uri webpage = Uri.parse(currentBanner.getTxtAction());
                        Intent webPageIntent = new Intent(Intent.ACTION_VIEW, webpage);
                        startActivity(webPageIntent);
                    } catch (Exception ignored) {
                    }
                    break;
                default:
                    break;
            }
        }

        void stopRotation() {
            // Disposes only a live subscription, so calling it twice is harmless.
            if (adsSubscription != null && !adsSubscription.isDisposed()) {
                adsSubscription.dispose();
            }
        }

        void startRotation() {
            // Emits after 100 ms and then every 5 s; each tick loads the next banner.
            // RxSchedulers.apply picks the threads.
            adsSubscription =
                    Observable.interval(100, 5000, TimeUnit.MILLISECONDS)
                            .compose(RxSchedulers.apply())
                            .subscribe(this::showNextBanner, Throwable::printStackTrace);
        }

        /**
         * Uses currentIndex, not the tick value, and wraps after the last banner: with 3 banners
         * the order is 0, 1, 2, 0, and so on. The URL is the server's image base joined to the
         * banner's path.
         */
        private void showNextBanner(Long index) {
            FragmentActivity activity = getActivity();
            if (activity == null) return;

            String url = ServerConfig.getInstance(activity).getImageUrl() + banners.get(currentIndex).getUrl();
            PassThroughTransform passThroughTransform = new PassThroughTransform(activity);

            Glide.with((Activity) activity)
                    .load(url)
                    .listener(imageListener)
                    .transform(passThroughTransform)
                    .into(imageView);
            // currentBanner becomes the banner whose load has just started, and the click handler
            // acts on it.
            currentBanner = banners.get(currentIndex);
            currentIndex++;

            if (currentIndex > banners.size() - 1) {
                currentIndex = 0;
            }
        }

        /**
         * Hides the overlay when a load fails and shows it when one succeeds. Returning false
         * leaves Glide's default handling in place.
         */
        private RequestListener<String, GlideDrawable> imageListener = new RequestListener<String, GlideDrawable>() {
            @Override
            public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                if (adsLayout != null) {
                    adsLayout.setVisibility(View.GONE);
                }
                return false;
            }

            @Override
            public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                if (adsLayout != null && getActivity()!=null) {
                    adsLayout.setVisibility(View.VISIBLE);
                }
                return false;
            }
        };

        /**
         * Returns the bitmap unchanged, while getId gives Glide a fixed key for its cache.
         */
        class PassThroughTransform extends BitmapTransformation {
            PassThroughTransform(Context context) {
                super(context);
            }

            @Override
            public Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
                return toTransform;
            }

            @Override
            public String getId() {
                return "fixXHDPIDensity()";
            }
        }
    }
}
