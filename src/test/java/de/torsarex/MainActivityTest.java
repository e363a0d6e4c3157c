/*
 * Checks MainActivity through its views and fragments. Covered are the four tab urls, the side
 * menu drawer and its links, the title and progress bar driven by page callbacks, Back from a
 * stacked page, and a url passed in the start intent. Page events are delivered by calling the
 * shadow WebView's chrome and view clients directly. The main looper is idled afterwards so that
 * posted transactions and UI work have run before the asserts.
 */
package de.torsarex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import de.torsarex.tabs.web.WebViewFragment;

import java.time.Duration;

import org.junit.Test;

public class MainActivityTest extends AppTest {

    @Test
    public void fourTabsLoadTheirPages() {
        MainActivity a = launch();
        // paths[i] belongs to tab i, and each url is R.string.url followed by the path.
        String[] paths = {"/app/push/", "/app/angebote/", "/app/events/", "/app/staedte/"};
        assertEquals(4, a.getActionBar().getTabCount());
        for (int i = 0; i < 4; i++) {
            a.getActionBar().selectTab(a.getActionBar().getTabAt(i));
            shadowOf(Looper.getMainLooper()).idle();
            WebViewFragment f = tab(a, i);
            // The shadow only records what loadUrl got. No page content is fetched.
            assertEquals(site + paths[i], page(f).getLastLoadedUrl());
            // The pager marks the selected tab's fragment as visible to the user.
            assertTrue(f.getUserVisibleHint());
        }
    }

    @Test
    public void sideMenuLoadsOpensClosesAndFollowsLinks() {
        MainActivity a = launch();
        WebView menu = (WebView) a.findViewById(R.id.sidemenu);
        DrawerLayout drawer = (DrawerLayout) a.findViewById(R.id.drawer_layout);
        assertEquals(site + "/app/sidemenu/", shadowOf(menu).getLastLoadedUrl());

        a.toggleSideMenu();
        settle(drawer);
        assertTrue(drawer.isDrawerVisible(GravityCompat.START));

        WebViewClient c = shadowOf(menu).getWebViewClient();
        // The menu's own url stays in the menu WebView. Another page of the site is stacked as a
        // WebViewFragment, and the drawer closes.
        assertFalse(c.shouldOverrideUrlLoading(menu, site + "/app/sidemenu/"));
        assertTrue(c.shouldOverrideUrlLoading(menu, site + "/app/events/3/"));
        settle(drawer);
        assertEquals(site + "/app/events/3/", ((WebViewFragment) top(a)).getUrlToLoad());
        assertFalse(drawer.isDrawerVisible(GravityCompat.START));

        // A url outside the site goes to a browser through an ACTION_VIEW intent, which
        // Robolectric records instead of starting.
        assertTrue(c.shouldOverrideUrlLoading(menu, "https://example.org/"));
        Intent browser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse("https://example.org/"), browser.getData());
    }

    /** Plays the drawing's part, which moves the drawer while it slides. */
    private static void settle(DrawerLayout drawer) {
        // 20 rounds of 50 ms give the drawer 1 s of clock to finish sliding. computeScroll
        // advances it each round.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            drawer.computeScroll();
        }
    }

    @Test
    public void pageTitleAndProgressReachTheScreen() throws Exception {
        MainActivity a = launch();
        WebViewFragment f = tab(a, 0);
        View progress = a.findViewById(R.id.progress);
        // Visible from start while the first tab loads.
        assertEquals(View.VISIBLE, progress.getVisibility());

        page(f).getWebChromeClient().onReceivedTitle(webView(f), "Push-Nachrichten");
        // Finishing the tab's own url hides the progress and leaves the received title on the
        // activity.
        client(f).onPageFinished(webView(f), f.getUrlToLoad());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Push-Nachrichten", a.getTitle().toString());
        assertEquals(View.GONE, progress.getVisibility());

        a.startProgress();
        // From a worker thread, hideProgress only posts the change. The view stays visible until
        // the main looper runs it, which is what idleUntil waits for.
        Thread t = new Thread(a::hideProgress);
        t.start();
        t.join();
        idleUntil(() -> progress.getVisibility() == View.GONE);
    }

    @Test
    public void backShowsTheTabAgainWithItsTitle() {
        MainActivity a = launch();
        WebViewFragment f = tab(a, 1);
        page(f).getWebChromeClient().onReceivedTitle(webView(f), "Angebote");
        // A deeper link returns true, so the WebView does not navigate. The page is stacked over
        // the pager instead, which hides the tab's fragment.
        assertTrue(client(f).shouldOverrideUrlLoading(webView(f), site + "/app/angebote/7/"));
        shadowOf(Looper.getMainLooper()).idle();
        WebViewFragment stacked = (WebViewFragment) top(a);
        page(stacked).getWebChromeClient().onReceivedTitle(webView(stacked), "Sommerjacke");
        assertEquals("Sommerjacke", a.getTitle().toString());
        assertTrue(f.isHidden());

        // Back pops the stacked page. The back stack listener then refreshes the tab, which brings
        // back its title.
        a.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, top(a));
        assertFalse(f.isHidden());
        assertEquals("Angebote", a.getTitle().toString());
    }

    @Test
    public void urlFromIntentOpensOnTopOfTheFirstTab() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        intent.putExtra("url", site + "/app/angebote/12/");
        MainActivity a = launch(intent);
        WebViewFragment first = tab(a, 0);
        // Nothing is stacked until the first tab's page has finished.
        assertEquals(null, top(a));

        // Finishing the first tab's own url opens the intent's url on top.
        client(first).onPageFinished(webView(first), first.getUrlToLoad());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(site + "/app/angebote/12/", ((WebViewFragment) top(a)).getUrlToLoad());
    }
}
