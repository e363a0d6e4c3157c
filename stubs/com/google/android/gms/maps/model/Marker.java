// Stand-in for Google's map renderer (play-services-maps needs Google Play services on a device),
// used here so the app's map code runs under Robolectric.
package com.google.android.gms.maps.model;

import java.util.List;

/**
 * A marker on the map's list of markers. Markers are equal only to themselves.
 */
public final class Marker {
    private final List<Marker> map;
    private LatLng position;

    /**
     * Made by GoogleMap.addMarker, which then adds it to {@code map}.
     */
    public Marker(List<Marker> map, MarkerOptions options) {
        if (options.position == null) {
            throw new IllegalArgumentException("no position set");
        }
        this.map = map;
        this.position = options.position;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public void remove() {
        map.remove(this);
    }
}
