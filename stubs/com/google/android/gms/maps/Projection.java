// Stand-in for Google's map renderer (play-services-maps needs Google Play services on a device),
// used here so the app's map code runs under Robolectric.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

/**
 * What a 1080x1920 px view shows around the camera target, in Web Mercator with a world of
 * 256 px at zoom 0. A snapshot: it does not follow later camera moves, so it may be read on
 * any thread.
 */
public final class Projection {
    private static final double WIDTH = 1080;
    private static final double HEIGHT = 1920;

    private final VisibleRegion visibleRegion;

    Projection(CameraPosition camera) {
        double size = 256 * Math.pow(2, camera.zoom);
        double x = (camera.target.longitude + 180) / 360 * size;
        double sin = Math.sin(Math.toRadians(camera.target.latitude));
        double y = (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * size;
        double west = -180;
        double east = 180 - 1e-9;
        if (size > WIDTH) {
            west = (x - WIDTH / 2) / size * 360 - 180;
            east = (x + WIDTH / 2) / size * 360 - 180;
        }
        visibleRegion = new VisibleRegion(new LatLngBounds(
                new LatLng(latitude(y + HEIGHT / 2, size), west),
                new LatLng(latitude(y - HEIGHT / 2, size), east)));
    }

    private static double latitude(double y, double size) {
        double n = Math.PI * (1 - 2 * Math.max(0, Math.min(size, y)) / size);
        return Math.toDegrees(Math.atan(Math.sinh(n)));
    }

    public VisibleRegion getVisibleRegion() {
        return visibleRegion;
    }
}
