// Stand-in for the map-provider module's map view (the maker's, not served; it wraps map SDKs that
// render): a plain view that keeps its camera target and markers and draws no map.
package com.mivitra.mapprovider.map;

import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.List;

import unnamed.MapMarker;

public class QUpMap extends FrameLayout {

    public interface MapListener {
        void onMapLoaded();

        void onEnableClick(boolean isEnable);

        void onRequest();
    }

    private boolean switchMap;
    private LatLng target;
    private final List<Object> markers = new ArrayList<>();

    public QUpMap(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(0xFFE8EAED);
    }

    /** switchMap picks the Tencent SDK's markers instead of Google's. */
    public void initialize(FragmentManager fragmentManager, boolean switchMap, LatLng initialPosition,
                           MapListener listener) {
        this.switchMap = switchMap;
        target = initialPosition;
        // Fires onMapLoaded on the next message-queue pass, though no map ever loads.
        post(listener::onMapLoaded);
    }

    /**
     * Empty, as are the next two: there is no map to act on.
     */
    public void setMyLocationEnabled(boolean enabled) {
    }

    public void setRotateGesturesEnabled(boolean enabled) {
    }

    public void setOnMarkerClickListener() {
    }

    public void newLatLngZoom(LatLng latLng, boolean animate) {
        // Only stores target; animate is ignored.
        target = latLng;
    }

    public LatLng target() {
        return target;
    }

    public Object addMarker(MapMarker<?> mapMarker) {
        Object marker = switchMap
                ? new com.tencent.tencentmap.mapsdk.maps.model.Marker(
                        new com.tencent.tencentmap.mapsdk.maps.model.LatLng(mapMarker.getLat(), mapMarker.getLon()),
                        mapMarker.getResId())
                : new Marker(new LatLng(mapMarker.getLat(), mapMarker.getLon()), mapMarker.getResId());
        markers.add(marker);
        return marker;
    }

    public List<Object> getMarkers() {
        return markers;
    }

    public void onPause() {
    }

    public void onResume() {
    }
}
