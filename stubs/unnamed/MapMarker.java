// Stand-in for the map-provider module's marker wrapper (the maker's, not served): holds the icon
// and point and moves the SDK marker it wraps.
package unnamed;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

public class MapMarker<T> {
    private int resId;
    private double lat;
    private double lon;
    private T marker;

    public static class Builder<T> {
        private final MapMarker<T> mapMarker = new MapMarker<>();

        public Builder<T> resId(int resId) {
            mapMarker.resId = resId;
            return this;
        }

        public Builder<T> lat(double lat) {
            mapMarker.lat = lat;
            return this;
        }

        public Builder<T> lon(double lon) {
            mapMarker.lon = lon;
            return this;
        }

        public MapMarker<T> build() {
            return mapMarker;
        }
    }

    public int getResId() {
        return resId;
    }

    public double getLat() {
        return lat;
    }

    public double getLon() {
        return lon;
    }

    public T getMarker() {
        return marker;
    }

    public void setMarker(T marker) {
        this.marker = marker;
    }

    public void setPosition(double lat, double lon) {
        this.lat = lat;
        this.lon = lon;
        if (marker instanceof Marker) {
            ((Marker) marker).setPosition(new LatLng(lat, lon));
        } else if (marker instanceof com.tencent.tencentmap.mapsdk.maps.model.Marker) {
            ((com.tencent.tencentmap.mapsdk.maps.model.Marker) marker)
                    .setPosition(new com.tencent.tencentmap.mapsdk.maps.model.LatLng(lat, lon));
        }
    }

    public void setIcon(int resId) {
        this.resId = resId;
        if (marker instanceof Marker) {
            ((Marker) marker).setIcon(resId);
        } else if (marker instanceof com.tencent.tencentmap.mapsdk.maps.model.Marker) {
            ((com.tencent.tencentmap.mapsdk.maps.model.Marker) marker).setIcon(resId);
        }
    }
}
