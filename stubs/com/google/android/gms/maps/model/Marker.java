// Stand-in for Google Maps' Marker (a renderer's SDK, not served): keeps its position and icon.
package com.google.android.gms.maps.model;

public final class Marker {
    private LatLng position;
    private int icon;

    public Marker(LatLng position, int icon) {
        this.position = position;
        this.icon = icon;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public int getIcon() {
        return icon;
    }

    /**
     * Takes a drawable resource id, unlike Google Maps' Marker.setIcon, which takes a
     * BitmapDescriptor.
     */
    public void setIcon(int icon) {
        this.icon = icon;
    }
}
