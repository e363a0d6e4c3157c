/*
 * Drives the map screen opened from a web tab. The page's JavaScript interface offers a map
 * button, and the test taps it. It then reads the markers and camera of the GoogleMap that the
 * KarteFragment on top fills. Each test calls showMap before map, since the map fragment exists
 * only once the button is selected. The tests vary location permission, the marker source (a
 * service URL, none, or the page's own JSON), special characters in the query, and leaving the
 * screen before the reply.
 */
package de.torsarex.tabs.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import de.torsarex.AppTest;
import de.torsarex.MainActivity;
import de.torsarex.R;
import de.torsarex.tabs.geschaefte.KarteFragment;

import org.junit.Test;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import webservice.WebserviceStub;

public class KarteTest extends AppTest {
    private MainActivity a;

    /** The page offers its map, and the user taps the map button. */
    private void showMap(String stadt, String branche, String mapUrl) {
        // Kept in the field so tests can later read the top fragment, answer the permission
        // request and press back on the same activity.
        a = launch();
        WebViewFragment f = tab(a, 3);
        ((WebViewFragment.MyJavaScriptInterFace) htmlout(f)).setActionBarKarteButton(stadt, branche, mapUrl);
        // Runs queued main-thread work so the button offered just before is in place when select
        // taps it.
        shadowOf(Looper.getMainLooper()).idle();
        select(a, R.id.showKarte);
        // With "filterframework" the app asks the page for its markers by evaluating JavaScript.
        // The test checks that request and answers it with two merchants, one with a site-relative
        // URL and one with an absolute URL.
        if ("filterframework".equals(mapUrl)) {
            assertTrue(page(f).getLastEvaluatedJavascript().contains("window.HTMLOUT.setMapJson"));
            ((WebViewFragment.MyJavaScriptInterFace) htmlout(f)).setMapJson("["
                    + "{\"title\":\"Mode Müller\",\"urlRelative\":true,\"url\":\"/app/haendler/1/\",\"lat\":51.5136,\"lng\":7.4653},"
                    + "{\"title\":\"Café Bohne\",\"urlRelative\":false,\"url\":\"https://example.org/bohne\",\"lat\":51.4827,\"lng\":7.2195}]");
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * getMapAsync answers through a callback, so the lambda stores the map in a one-element array.
     * idleUntil then runs work until both the map and at least one marker are there; callers that
     * need an exact count wait again.
     */
    private static GoogleMap map(KarteFragment karte) throws Exception {
        GoogleMap[] map = new GoogleMap[1];
        karte.getMapAsync(m -> map[0] = m);
        idleUntil(() -> map[0] != null && !map[0].getMarkers().isEmpty());
        return map[0];
    }

    /**
     * LatLng.equals compares with Double.compare, so the coordinates must match the parsed values
     * exactly, with no tolerance. A miss fails the test and names the point searched.
     */
    private static Marker at(GoogleMap map, double lat, double lng) {
        for (Marker m : map.getMarkers()) {
            if (m.getPosition().equals(new LatLng(lat, lng))) {
                return m;
            }
        }
        throw new AssertionError("no marker at " + lat + "," + lng);
    }

    @Test
    public void grantedShowsTheCitysMerchantsClusteredAndFollowsTheLocation() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // The branch is the string "null", not a null reference, and no map URL is given. The
        // single marker expected is the city's merchants clustered at the starting zoom.
        showMap("Dortmund", "null", null);
        GoogleMap map = map((KarteFragment) top(a));
        idleUntil(() -> map.getMarkers().size() == 1);

        float zoom = map.getCameraPosition().zoom;
        // A click on the cluster must zoom in to the next whole level: from zoom 10.4 the expected
        // value is floor(11.4) = 11.
        map.clickMarker(map.getMarkers().get(0));
        assertEquals(Math.floor(zoom + 1), map.getCameraPosition().zoom, 0);

        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(51.5140);
        fix.setLongitude(7.4650);
        // A new fix must move the camera onto it at zoom 15. The map's animateCamera moves at
        // once, so the check holds right after idling.
        shadowOf((LocationManager) a.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(new LatLng(51.5140, 7.4650), map.getCameraPosition().target);
        assertEquals(15, map.getCameraPosition().zoom, 0);
    }

    @Test
    public void filterframeworkShowsThePagesMerchantsAndOpensTheirPage() throws Exception {
        // With the service stub stopped, the two markers expected below are those handed over in
        // showMap's JSON.
        WebserviceStub.stop();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        showMap("Dortmund", "Mode", "filterframework");
        GoogleMap map = map((KarteFragment) top(a));
        idleUntil(() -> map.getMarkers().size() == 2);

        // Tapping each marker in turn must swap the info window's title. Mode Müller's relative
        // URL then opens prefixed with the site address.
        map.clickMarker(at(map, 51.4827, 7.2195));
        assertEquals("Café Bohne", ((TextView) map.getInfoWindow().findViewById(R.id.txtTitle)).getText().toString());
        map.clickMarker(at(map, 51.5136, 7.4653));
        assertEquals("Mode Müller", ((TextView) map.getInfoWindow().findViewById(R.id.txtTitle)).getText().toString());

        map.clickInfoWindow();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(site + "/app/haendler/1/", ((WebViewFragment) top(a)).getUrlToLoad());
    }

    @Test
    public void deniedShowsToastAndStillTheMerchants() throws Exception {
        // No permission is granted here, so the app asks for it; the test answers both requested
        // entries as denied.
        showMap("Dortmund", "Mode", app.getString(R.string.webservice) + "haendlerservice/map/?stadt=Dortmund&branche=Mode");
        ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
        a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals("Ortungsdienste nicht erlaubt", ShadowToast.getTextOfLatestToast());
        GoogleMap map = map((KarteFragment) top(a));
        // Denial must not stop loading: the service's three merchants still appear, one of them at
        // this point.
        idleUntil(() -> map.getMarkers().size() == 3);
        at(map, 51.5142, 7.4671);
    }

    @Test
    public void cityAndBranchWithSpaceUmlautOrAmpersandFindTheirMerchants() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Space, umlaut and ampersand in city and branch must survive the request so the merchant
        // at Lünen's point is found.
        showMap("Lünen", "Essen & Trinken", null);
        at(map((KarteFragment) top(a)), 51.6163, 7.5255);
    }

    @Test
    public void leavingTheMapBeforeTheReplyArrives() throws Exception {
        // The paused executor holds background AsyncTask work, so the reply can be released only
        // after back has left the map.
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        showMap("Dortmund", "Mode", null);
        KarteFragment karte = (KarteFragment) top(a);
        a.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotSame(karte, top(a));

        // Delivering the reply to a fragment no longer shown must not throw; the test passes when
        // these calls complete.
        background.runAll();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
