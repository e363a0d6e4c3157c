/*
 * Exercises the bridge between a web tab's page and the app. Calls on the page's JavaScript
 * interface change the options menu, the calendar and gallery data, and the pull-to-refresh state.
 * The WebView client's link and error callbacks choose between stacking a new page, starting
 * another app, loading the error page or showing a toast. Each test launches the activity, takes
 * one tab's WebViewFragment and drives its interface or client directly. It then idles the main
 * looper and checks menus, started intents, the fragment on top, or the page's loaded URL and
 * scripts.
 */
package de.torsarex.tabs.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.CalendarContract;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Menu;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.widget.ImageView;

import de.torsarex.AppTest;
import de.torsarex.MainActivity;
import de.torsarex.R;
import de.torsarex.tabs.geschaefte.sub.PicFragment;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class WebPageTest extends AppTest {

    /**
     * Casts the fragment's interface object to the type whose methods the page calls.
     */
    private WebViewFragment.MyJavaScriptInterFace out(WebViewFragment f) {
        return (WebViewFragment.MyJavaScriptInterFace) htmlout(f);
    }

    @Test
    public void pageAsksForMenuItemsThatOpenShareAndLoad() {
        MainActivity a = launch();
        WebViewFragment f = tab(a, 0);
        Menu menu = optionsMenu(a);
        // Before the page asks for them, every page-driven item is hidden and only settings shows.
        for (int id : new int[]{R.id.loadUrl, R.id.loadUrl2, R.id.shareButton, R.id.showKarte, R.id.showKalendar}) {
            assertFalse(menu.findItem(id).isVisible());
        }
        assertTrue(menu.findItem(R.id.menu_settings).isVisible());

        out(f).setActionBarUrlButton(site + "/app/events/", "Events");
        out(f).setActionBarUrlButton2(site + "/app/staedte/", "Städte");
        out(f).addShareURL(site + "/app/angebote/7/", "Sommerjacke");
        // Runs queued main-thread work so the menu read below reflects the three calls.
        shadowOf(Looper.getMainLooper()).idle();
        menu = optionsMenu(a);
        assertEquals("Events", menu.findItem(R.id.loadUrl).getTitle());
        assertEquals("Städte", menu.findItem(R.id.loadUrl2).getTitle());
        assertTrue(menu.findItem(R.id.shareButton).isVisible());

        select(a, R.id.shareButton);
        // The share item starts a chooser. The send intent, with the URL as text and the title as
        // subject, travels in its EXTRA_INTENT.
        Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(site + "/app/angebote/7/", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Sommerjacke", send.getStringExtra(Intent.EXTRA_SUBJECT));

        // The second URL button puts a new page fragment on top, set to load that URL.
        select(a, R.id.loadUrl2);
        assertEquals(site + "/app/staedte/", ((WebViewFragment) top(a)).getUrlToLoad());
    }

    @Test
    public void calendarItemSendsTheEventWithOrWithoutEnd() throws Exception {
        MainActivity a = launch();
        WebViewFragment f = tab(a, 2);
        // The pattern matches the strings handed to addKalendar, so the expected millisecond times
        // come from the same text.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S");

        out(f).addKalendar("2026-12-24 18:00:00.0", "2026-12-24 20:30:00.0", "Dortmund", "Weihnachtsmarkt");
        shadowOf(Looper.getMainLooper()).idle();
        select(a, R.id.showKalendar);
        Intent event = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_EDIT, event.getAction());
        assertEquals("Weihnachtsmarkt", event.getStringExtra(CalendarContract.Events.TITLE));
        assertEquals("Dortmund", event.getStringExtra(CalendarContract.Events.EVENT_LOCATION));
        assertEquals(sdf.parse("2026-12-24 18:00:00.0").getTime(), event.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
        assertEquals(sdf.parse("2026-12-24 20:30:00.0").getTime(), event.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0));

        // An end given as the string "null" must leave the end-time extra out entirely, not set it
        // to 0.
        out(f).addKalendar("2026-12-31 22:00:00.0", "null", "Bochum", "Silvester");
        shadowOf(Looper.getMainLooper()).idle();
        select(a, R.id.showKalendar);
        event = shadowOf(a).getNextStartedActivity();
        assertEquals(sdf.parse("2026-12-31 22:00:00.0").getTime(), event.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
        assertFalse(event.hasExtra(CalendarContract.EXTRA_EVENT_END_TIME));
    }

    @Test
    public void linksGoToStackAudioBrowserOrToast() {
        MainActivity a = launch();
        WebViewFragment f = tab(a, 1);

        // An http link to the app's own domain stays in the app: it opens a new page fragment at
        // the site address with the same path.
        assertTrue(client(f).shouldOverrideUrlLoading(webView(f), "http://" + a.getString(R.string.domain) + "/app/angebote/12/"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(site + "/app/angebote/12/", ((WebViewFragment) top(a)).getUrlToLoad());

        assertTrue(client(f).shouldOverrideUrlLoading(webView(f), "http://radio.example.org:8000/listen.pls"));
        Intent audio = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, audio.getAction());
        assertEquals(Uri.parse("http://radio.example.org:8000/"), audio.getData());
        assertEquals("audio/*", audio.getType());

        // Any other web address is handed to an outside app with its URL unchanged.
        assertTrue(client(f).shouldOverrideUrlLoading(webView(f), "https://example.org/agb"));
        assertEquals(Uri.parse("https://example.org/agb"), shadowOf(a).getNextStartedActivity().getData());

        // With checkActivities on, Robolectric throws ActivityNotFoundException for an intent that
        // no activity resolves. The unknown scheme must therefore end in the error toast, which
        // quotes the URL.
        shadowOf(app).checkActivities(true);
        assertTrue(client(f).shouldOverrideUrlLoading(webView(f), "unbekannt:nichts"));
        assertEquals("Fehler URL :unbekannt:nichts", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void galleryLinkShowsThePagesPictures() throws Exception {
        MainActivity a = launch();
        WebViewFragment f = tab(a, 1);
        String pics = a.getString(R.string.pic_url);
        // The page first hands over its pictures as JSON, with both URLs under the app's pic_url.
        out(f).fillGallerie("{\"gallery\":[{\"picUrl\":\"" + pics + "galerie1.png\"},{\"picUrl\":\"" + pics + "galerie2.png\"}]}");
        shadowOf(Looper.getMainLooper()).idle();

        // The hwgal link opens a PicFragment whose gallery holds one view per picture from that
        // JSON. The images arrive later, so the test waits until both views have drawables.
        assertTrue(client(f).shouldOverrideUrlLoading(webView(f), "hwgal://1"));
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup gallery = (ViewGroup) ((PicFragment) top(a)).getView().findViewById(R.id.gallery);
        assertEquals(2, gallery.getChildCount());
        idleUntil(() -> ((ImageView) gallery.getChildAt(0)).getDrawable() != null
                && ((ImageView) gallery.getChildAt(1)).getDrawable() != null);
        assertNotNull(((BitmapDrawable) ((ImageView) gallery.getChildAt(1)).getDrawable()).getBitmap());
    }

    @Test
    public void loadErrorShowsErrorPageAndPullToRefreshReloads() throws Exception {
        MainActivity a = launch();
        WebViewFragment f = tab(a, 0);
        // A failed sub-resource, here a favicon outside the main frame, must leave the page alone,
        // so the last loaded URL stays tab 0's address.
        client(f).onReceivedError(webView(f), new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(site + "/favicon.ico"); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        }, new WebResourceError() {
            public int getErrorCode() { return -2; }
            public CharSequence getDescription() { return "Host nicht gefunden"; }
        });
        assertEquals(site + "/app/push/", page(f).getLastLoadedUrl());
        // The older callback, given the page's own URL, counts as a page failure and loads the
        // bundled error page.
        client(f).onReceivedError(webView(f), -2, "Host nicht gefunden", f.getUrlToLoad());
        assertEquals("file:///android_asset/error.html", page(f).getLastLoadedUrl());

        SwipeRefreshLayout swipe = (SwipeRefreshLayout) f.getView().findViewById(R.id.pull_to_refresh_layout);
        // SwipeRefreshLayout offers no getter for its listener, so the private mListener field is
        // read to fire a pull-to-refresh as the gesture would.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        assertEquals(site + "/app/push/", page(f).getLastLoadedUrl());
        // appRefresh called while the error page shows must reload the last real address, not the
        // error page.
        webView(f).loadUrl("file:///android_asset/error.html");
        out(f).appRefresh();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(site + "/app/push/", page(f).getLastLoadedUrl());

        // The page can switch loading off: then the pull gesture stays disabled even at the top.
        // Once it is switched back on, the gesture is enabled only at scroll position 0, so it
        // must be off at 50.
        out(f).deactivateLoading();
        shadowOf(Looper.getMainLooper()).idle();
        scrolled(f, 0);
        assertFalse(swipe.isEnabled());
        out(f).activateLoading();
        shadowOf(Looper.getMainLooper()).idle();
        scrolled(f, 50);
        assertFalse(swipe.isEnabled());
        scrolled(f, 0);
        assertTrue(swipe.isEnabled());
    }

    private static void scrolled(WebViewFragment f, int y) {
        // scrollTo changes the position, and the hidden dispatchOnScrollChanged is called by
        // reflection so the scroll-changed listeners react to it.
        webView(f).scrollTo(0, y);
        ReflectionHelpers.callInstanceMethod(f.getView().getViewTreeObserver(), "dispatchOnScrollChanged");
    }

    @Test
    public void geolocationReachesThePageOrReportsAnError() throws Exception {
        MainActivity a = launch();
        WebViewFragment f = tab(a, 0);
        // Without location permission, the page must get its error callback.
        out(f).checkGeolocation("1");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(page(f).scripts.contains("loadGeolocationError()"));

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locations = (LocationManager) a.getSystemService(Context.LOCATION_SERVICE);
        // The network provider is switched off, so the fix below arrives through GPS only.
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        out(f).checkGeolocation("1");
        shadowOf(Looper.getMainLooper()).idle();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(51.5136);
        fix.setLongitude(7.4653);
        shadowOf(locations).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        // The coordinates are written into the page's myLat and myLng fields, and
        // loadGeolocation() runs last.
        assertTrue(page(f).scripts.contains("document.getElementById('myLat').value=51.5136"));
        assertTrue(page(f).scripts.contains("document.getElementById('myLng').value=7.4653"));
        assertEquals("loadGeolocation()", page(f).getLastEvaluatedJavascript());
    }
}
