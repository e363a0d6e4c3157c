/*
 * Wraps a Haendler as a clustering item, with its map position taken once from the Haendler's
 * latitude and longitude.
 */
package de.torsarex.dto;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

public class MyMarkerItem implements ClusterItem {
    private final LatLng mPosition;
    private Haendler haendler;

    public MyMarkerItem(Haendler h) {
        // The position is fixed here, so later changes to the Haendler's coordinates do not move
        // the marker.
        this.mPosition = new LatLng(h.getLat(), h.getLng());
        haendler = h;

    }

    @Override
    public LatLng getPosition() {
        return mPosition;
    }

    public Haendler getHaendler() {
        return haendler;
    }
}
