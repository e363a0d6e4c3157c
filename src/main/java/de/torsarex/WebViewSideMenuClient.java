/*
 * Routes link clicks in the side-menu web view. Pages on the app's own site that end in
 * "/sidemenu/" load inside the view. Other pages on that site open in a new WebViewFragment pushed
 * onto the fragment stack, and the side menu is toggled. Every other URL is handed to an external
 * viewer. When a page finishes loading, the swipe-refresh spinner is stopped.
 */
package de.torsarex;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import de.torsarex.tabs.web.WebViewFragment;
import de.torsarex.util.FragmentUtil;

public class WebViewSideMenuClient extends WebViewClient {
    MainActivity mainActivity;
    SwipeRefreshLayout swipeLayout;
    public WebViewSideMenuClient(MainActivity ma, SwipeRefreshLayout aswipeLayout) {
        super();
        mainActivity = ma;
        swipeLayout = aswipeLayout;
    }

    /**
     * Both overloads feed the same routing, so platforms that call either one behave the same.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
         return shouldOverrideUrlLoadingPrivate(view, url);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        return shouldOverrideUrlLoadingPrivate(view, request.getUrl().toString());
    }

    private boolean shouldOverrideUrlLoadingPrivate(WebView view, String url) {
        // True tells the web view not to load the URL itself; only side-menu pages return false.
        boolean retValue = true;
        Log.d("MYTAG", "SIdemenuURl: " + url);
        // Example: the site base followed by "/x/sidemenu/" stays in this view, while the same
        // base followed by "/x/" opens a new fragment.
        if (url.startsWith(mainActivity.getString(R.string.url)) && url.endsWith("/sidemenu/")) {
            retValue = false;
        } else if (url.startsWith(mainActivity.getString(R.string.url))) {
            WebViewFragment f = (WebViewFragment) Fragment.instantiate(mainActivity, WebViewFragment.class.getName());
            f.setUrlToLoad(url);
            FragmentUtil.addToStack(f, mainActivity.getSupportFragmentManager());
            mainActivity.toggleSideMenu();
        } else {
            // Any other scheme or host goes to an ACTION_VIEW intent, which fails with an
            // exception if no app can handle it.
            Uri uriUrl = Uri.parse(url);
            Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
            mainActivity.startActivity(launchBrowser);
        }
        return retValue;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);

        view.scrollTo(1, 0);
        view.scrollTo(0, 0); // back to origin

        // Ends the refresh indicator that a swipe gesture started for this view.
        this.swipeLayout.setRefreshing(false);
    }
}
