/*
 * Base for the app's Robolectric tests. Before each test WebserviceStub is started at the
 * webservice and pic urls, and after each test it is stopped. PageScripts serves as the WebView
 * shadow. The helpers launch MainActivity, switch pager tabs, reach a fragment's WebView with its
 * shadow and clients, and drive the options menu. launch, tab and select idle the main looper
 * after acting, so posted work such as fragment transactions has run before the asserts.
 */
package de.torsarex;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.Window;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import de.torsarex.tabs.web.WebViewFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

import webservice.WebserviceStub;

/** Runs the app from its launcher intent against the web-service stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTest.PageScripts.class)
public abstract class AppTest {
    /** Keeps every script that the app runs in a page, where ShadowWebView keeps only the last. */
    @Implements(WebView.class)
    public static class PageScripts extends ShadowWebView {
        /**
         * Scripts are kept in call order for one WebView, since each WebView has its own shadow
         * and list.
         */
        public final List<String> scripts = new ArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            // The base shadow still records the last script as before.
            super.evaluateJavascript(script, callback);
        }
    }

    protected final Application app = RuntimeEnvironment.getApplication();
    protected final String site = app.getString(R.string.url);

    @Before
    public void startWebservice() throws Exception {
        // Started before launch so that the app's calls at start, such as push registration, reach
        // it.
        WebserviceStub.start(app.getString(R.string.webservice), app.getString(R.string.pic_url));
    }

    @After
    public void stopWebservice() {
        WebserviceStub.stop();
    }

    /**
     * Waits for work on other threads, such as AsyncTask workers and HTTP calls. Each round idles
     * the main looper and sleeps 10 ms, for up to 300 rounds, about 3 s plus idling time. The
     * final assert fails the test if done is still false.
     */
    protected static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    protected MainActivity launch(Intent intent) {
        // setup() runs create, start, postCreate, resume and visible, so onCreate's tabs, side
        // menu and push registration have all begun.
        MainActivity a = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    protected MainActivity launch() {
        // The launcher intent carries no url extra, so nothing opens on top of the first tab.
        return launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    protected static WebViewFragment tab(MainActivity a, int position) {
        ViewPager pager = (ViewPager) a.findViewById(R.id.pager);
        pager.setCurrentItem(position);
        // Runs what the page change posted before the fragment is fetched, so its view exists for
        // webView.
        shadowOf(Looper.getMainLooper()).idle();
        return (WebViewFragment) pager.getAdapter().instantiateItem(pager, position);
    }

    protected static Fragment top(MainActivity a) {
        // Null while nothing is stacked over the pager.
        return a.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    protected static WebView webView(Fragment f) {
        return (WebView) f.getView().findViewById(R.id.pull_to_refresh_webView);
    }

    protected static PageScripts page(Fragment f) {
        return Shadow.extract(webView(f));
    }

    protected static WebViewClient client(Fragment f) {
        return page(f).getWebViewClient();
    }

    /** The page's HTMLOUT object, as its script sees it. */
    protected static Object htmlout(Fragment f) {
        return page(f).getJavascriptInterface("HTMLOUT");
    }

    /** The options menu as the action bar builds it from the pages shown. */
    protected static Menu optionsMenu(MainActivity a) {
        Menu menu = new RoboMenu(a);
        a.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        return menu;
    }

    protected static void select(MainActivity a, int itemId) {
        // The item is found in a freshly built menu, so it must be there for the pages now shown.
        // Otherwise findItem gives null.
        a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, optionsMenu(a).findItem(itemId));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
