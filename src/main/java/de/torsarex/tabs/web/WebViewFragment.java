/*
 * Shows one web page in a WebView with pull-to-refresh, and lets that page drive native Android
 * UI. After each page load, scripts read marked elements from the page and pass their text to the
 * inner bridge object, which the page sees as window.HTMLOUT. The bridge stores these values in
 * the fragment's fields and shows action bar items; onOptionsItemSelected later reads the same
 * fields to open a map, a calendar entry, a share sheet or another WebViewFragment. Every link the
 * page follows is intercepted: app URLs open in a new fragment on the back stack, and other URLs
 * go to a gallery, an audio player or an external app. setUrlToLoad must be called before the view
 * is created, because onCreateView loads that URL.
 */
package de.torsarex.tabs.web;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import de.torsarex.MainActivity;
import de.torsarex.PreferenceActivity;
import de.torsarex.R;
import de.torsarex.dto.Haendler;
import de.torsarex.tabs.geschaefte.KarteFragment;
import de.torsarex.tabs.geschaefte.sub.PicFragment;
import de.torsarex.util.FragmentUtil;
import de.torsarex.util.ShareUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class WebViewFragment extends Fragment implements LocationListener {
    /**
     * Bridge registered under the name HTMLOUT. The page's JavaScript calls its methods off the UI
     * thread, so all methods except setMapJson post their work through runOnUiThread before
     * touching views, the menu or the fragment's fields. Exceptions are logged instead of
     * propagating back into the WebView.
     */
    @SuppressLint("NewApi")
    class MyJavaScriptInterFace {
        /**
         * Activity used for runOnUiThread and for the title and side-menu calls.
         */
        private MainActivity mainAcitivty;

        public MyJavaScriptInterFace(MainActivity m) {
            mainAcitivty = m;
        }

        @SuppressWarnings("unused")
        @JavascriptInterface
        public void appRefresh() {
            try {
                mainAcitivty.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            webView.loadUrl(urlToLoad);
                        } catch (Exception e) {
                            Log.e("MYTAG", "error", e);
                        }
                    }
                });
            } catch (Exception e) {
                Log.e("MYTAG", "error", e);
            }
        }

        @SuppressWarnings("unused")
        @JavascriptInterface
        public void showSidemenu() {
            try {
                mainAcitivty.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            mainAcitivty.toggleSideMenu();
                        } catch (Exception e) {
                            Log.e("MYTAG", "error", e);
                        }
                    }
                });
            } catch (Exception e) {
                Log.e("MYTAG", "error", e);
            }
        }

        @SuppressWarnings("unused")
        @JavascriptInterface
        public void deactivateLoading() {
            try {
                mainAcitivty.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            pullToRefreshStateEnabled = false;
                            pullToRefreshView.setEnabled(false);
                        } catch (Exception e) {
                            Log.e("MYTAG", "error", e);
                        }
                    }
                });
            } catch (Exception e) {
                Log.e("MYTAG", "error", e);
            }
        }

        @SuppressWarnings("unused")
        @JavascriptInterface
        public void activateLoading() {
            try {
                mainAcitivty.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            pullToRefreshStateEnabled = true;
                            pullToRefreshView.setEnabled(true);
                        } catch (Exception e) {
                            Log.e("MYTAG", "error", e);
                        }
                    }
                });
            } catch (Exception e) {
                Log.e("MYTAG", "error", e);
            }
        }

        @SuppressWarnings("unused")
        @JavascriptInterface
        public void setTitel(final String aTitel) {
            try {
                mainAcitivty.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Log.d("MYTAG", "aTitel " + aTitel);
                            mainTitel = aTitel;
                            mainAcitivty.setAcitivtyTitel(aTitel);
                        } catch (Exception e) {
                            Log.e("MYTAG", "error", e);
                        }
                    }
                });
            } catch (Exception e) {
                Log.e("MYTAG", "error", e);
            }
        }

        @JavascriptInterface
        public void setActionBarUrlButton(final String aUrl, final String aTitel) {
            try {
                mainAcitivty.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            urlShareUrl = aUrl;
                            urlShareTitel = aTitel;

                            myMenu.findItem(R.id.loadUrl).setVisible(true);
                            myMenu.findItem(R.id.loadUrl).setTitle(aTitel);
                        } catch (Exception e) {
                            Log.e("MYTAG", "error", e);
                        }
                    }
                });
            } catch (Exception e) {
                Log.e("MYTAG", "error", e);
            }
        }

        @SuppressWarnings("unused")
        @JavascriptInterface
        public void addShareURL(final String aUrl, final String aTitel) {
            try {
                mainAcitivty.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            myShareUrl = aUrl;
                            myShareTitel = aTitel;

                            myMenu.findItem(R.id.shareButton).setVisible(true);
                        } catch (Exception e) {
                            Log.e("MYTAG", "error", e);
                        }
                    }
                });
            } catch (Exception e) {
                Log.e("MYTAG", "error", e);
            }
        }

        @SuppressWarnings("unused")
        @JavascriptInterface
        public void setActionBarUrlButton2(final String aUrl, final String aTitel) {
            try {
                mainAcitivty.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            urlShareUrl2 = aUrl;
                            urlShareTitel2 = aTitel;

                            myMenu.findItem(R.id.loadUrl2).setVisible(true);
                            myMenu.findItem(R.id.loadUrl2).setTitle(aTitel);
                        } catch (Exception e) {
                            Log.e("MYTAG", "error", e);
                        }
                    }
                });
            } catch (Exception e) {
                Log.e("MYTAG", "error", e);
            }
        }

        @JavascriptInterface
        public void setMapJson(String json) {
            mapHaendler = new ArrayList<Haendler>();
            try {
                Log.d("MYTAG", "JSON: " + json);
                JSONArray root = new JSONArray(json);
                for (int i = 0; i < root.length(); i++) {
                    JSONObject o = root.getJSONObject(i);
                    Haendler h = new Haendler();
                    h.setTitel(o.getString("title"));

                    // With urlRelative true and a url of "shop/1", the stored URL is the
                    // R.string.url resource followed by "shop/1". getBoolean, getString and
                    // getDouble throw on a missing or mistyped key, which aborts the whole loop.
                    if (o.getBoolean("urlRelative")) {
                        h.setUrlToLoad(getString(R.string.url) + o.getString("url"));
                    } else {
                        h.setUrlToLoad(o.getString("url"));
                    }

                    h.setLat(o.getDouble("lat"));
                    h.setLng(o.getDouble("lng"));

                    mapHaendler.add(h);
                }

                // The map receives the freshly parsed list, which also stays in mapHaendler for
                // later map openings from the menu.
                KarteFragment fKarte = (KarteFragment) Fragment.instantiate(getView().getContext(), KarteFragment.class.getName());
                fKarte.setHaendler(mapHaendler);
                FragmentUtil.addToStack(fKarte, WebViewFragment.this, getFragmentManager());
            } catch (Exception e) {
                e.printStackTrace();
            }
            ((MainActivity) getActivity()).hideProgress();
        }

        @JavascriptInterface
        public void setActionBarKarteButton(final String aStadt, final String aBranche, final String url) {
            try {
                Log.d("MYTAG", "showKarte");
                mainAcitivty.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            showKarte = true;
                            stadt = aStadt;
                            branche = aBranche;
                            mapUrlToLoad = url;

                            myMenu.findItem(R.id.showKarte).setVisible(true);
                        } catch (Exception e) {
                            Log.e("MYTAG", "error", e);
                        }
                    }
                });
            } catch (Exception e) {
                Log.e("MYTAG", "error", e);
            }
        }

        @JavascriptInterface
        public void addKalendar(final String aVon, final String aBis, final String aOrt, final String aTitel) {
            try {
                mainAcitivty.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                            try {
                                kalendarShow = true;

                                kalendarVon = aVon;
                                kalendarBis = aBis;
                                kalendarTitel = aTitel;
                                kalendarOrt = aOrt;

                                myMenu.findItem(R.id.showKalendar).setVisible(true);
                            } catch (Exception e) {
                                Log.e("MYTAG", "error", e);
                            }
                        }
                    }
                });
            } catch (Exception e) {
                Log.e("MYTAG", "error", e);
            }
        }

        @JavascriptInterface
        public void fillGallerie(final String json) {
            try {
                mainAcitivty.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        gallerie = new ArrayList<String>();

                        try {
                            Log.d("MYTAGGallery", json);
                            JSONObject root = new JSONObject(json);
                            JSONArray pics = root.getJSONArray("gallery");
                            for (int i = 0; i < pics.length(); i++) {
                                JSONObject jp = pics.getJSONObject(i);
                                gallerie.add(jp.getString("picUrl"));

                            }

                        } catch (Exception e) {
                            Log.e("MYTAG", "error", e);
                        }
                    }
                });
            } catch (Exception e) {
                Log.e("MYTAG", "error", e);
            }
        }


        @JavascriptInterface
        public void checkGeolocation(final String geolocationActive) {
            try {
                Log.d("MYTAG", "GEOLOCATION: " + geolocationActive);
                mainAcitivty.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if ("1".equalsIgnoreCase(geolocationActive) && WebViewFragment.this.locationManager != null) {
                                Log.d("MYTAG", "activate Location");
                                Criteria criteria = new Criteria();
                                criteria.setAccuracy(Criteria.ACCURACY_FINE);
                                criteria.setPowerRequirement(Criteria.POWER_MEDIUM);

                                // With enabledOnly set to true, only providers that are currently
                                // enabled are considered for the fine-accuracy, medium-power
                                // criteria.
                                provider = WebViewFragment.this.locationManager.getBestProvider(criteria, true);
                                if (ActivityCompat.checkSelfPermission(WebViewFragment.this.getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission
                                        .ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                                    webView.evaluateJavascript("loadGeolocationError()", null);


                                }else {
                                    locationManager.requestLocationUpdates(provider, 400, 1, WebViewFragment.this);

                                }

                            }
                        } catch (Exception e) {
                            Log.e("MYTAG", "error", e);
                        }
                    }
                });
            } catch (Exception e) {
                Log.e("MYTAG", "error", e);
            }
        }

    }

    private WebView webView;
    private SwipeRefreshLayout pullToRefreshView;

    /**
     * Whether the page allows pull-to-refresh. The onStart listener combines this flag with the
     * scroll position.
     */
    private boolean pullToRefreshStateEnabled = true;

    /**
     * Start URL. It is loaded on first view creation, on pull-to-refresh and by appRefresh.
     */
    private String urlToLoad;
    /**
     * When non-null at the end of a page load, a new fragment is opened with this URL and the
     * field is cleared, so the URL opens only once.
     */
    private String urlToLoadPush;
    /**
     * Set only in onCreateOptionsMenu; the bridge methods use it to show items.
     */
    private Menu myMenu;

    /**
     * onCreateView loads urlToLoad only while this is true. It is cleared when a page finishes
     * while the view is alive.
     */
    private boolean runFirst = true;

    /**
     * Last title received from the page or from WebChromeClient; refreshState re-applies it.
     */
    private String mainTitel = null;
    /**
     * This and the fields below keep the page-supplied menu state across menu rebuilds.
     * onCreateOptionsMenu reads them to restore item visibility.
     */
    private boolean showKarte = false;
    private boolean kalendarShow = true;

    /**
     * Begin and end times as text in the pattern yyyy-MM-dd HH:mm:ss.S. The end may be the literal
     * string "null" when the page has no end.
     */
    private String kalendarVon;
    private String kalendarBis;
    private String kalendarTitel;
    private String kalendarOrt;

    /**
     * Link and title for the share menu item.
     */
    private String myShareUrl;
    private String myShareTitel;

    /**
     * Target and label of the loadUrl menu item; a non-null title makes the item visible.
     */
    private String urlShareUrl;
    private String urlShareTitel = null;

    /**
     * Target and label of the loadUrl2 menu item.
     */
    private String urlShareUrl2;
    private String urlShareTitel2 = null;

    /**
     * Map parameters passed to KarteFragment.
     */
    private String stadt = null;
    private String branche = null;
    private String mapUrlToLoad = null;

    /**
     * Last location fix, boxed so that null means no fix yet; passed to KarteFragment.
     */
    private Double lat = null;
    private Double lng = null;

    /**
     * Null until the page calls fillGallerie.
     */
    private List<String> gallerie;


    /**
     * Static, so it is shared by all instances and built only once, from R.string.domain on the
     * first call.
     */
    private static List<String> startUrlsToLoadInNextFragment;
    /**
     * True between onCreateView and onDestroyView.
     */
    private boolean stateIsAlive;
    /**
     * Kept so that onStop removes the same listener instance that onStart added.
     */
    private ViewTreeObserver.OnScrollChangedListener mOnScrollChangedListener;
    /**
     * Last map entries parsed by setMapJson; null until then.
     */
    private List<Haendler> mapHaendler;

    /**
     * Obtained in onCreateView; checkGeolocation and onPause do nothing with it while it is null.
     */
    private LocationManager locationManager;
    private String provider;

    @Override
    public void onStart() {
        super.onStart();
        if (pullToRefreshView != null) {
            pullToRefreshView.getViewTreeObserver()
                    .addOnScrollChangedListener(mOnScrollChangedListener = new ViewTreeObserver.OnScrollChangedListener() {
                        @Override
                        public void onScrollChanged() {
                            if (webView.getScrollY() == 0 && pullToRefreshStateEnabled) {
                                pullToRefreshView.setEnabled(true);
                            } else {
                                pullToRefreshView.setEnabled(false);
                            }
                        }
                    });
        }
    }

    @Override
    public void onStop() {
        pullToRefreshView.getViewTreeObserver().removeOnScrollChangedListener(mOnScrollChangedListener);
        super.onStop();
    }

    public List<String> getStartUrlsToLoadInNextFragment() {
        String domain = getString(R.string.domain);

        if (startUrlsToLoadInNextFragment == null) {
            startUrlsToLoadInNextFragment = new ArrayList<String>();
            startUrlsToLoadInNextFragment.add("http://www." + domain + "/app/");
            startUrlsToLoadInNextFragment.add("http://" + domain + "/app/");
            startUrlsToLoadInNextFragment.add("https://www." + domain + "/app/");
            startUrlsToLoadInNextFragment.add("https://" + domain + "/app/");
        }
        return startUrlsToLoadInNextFragment;
    }

    public String getUrlToLoadPush() {
        return urlToLoadPush;
    }

    public void setUrlToLoadPush(String urlToLoadPush) {
        this.urlToLoadPush = urlToLoadPush;
    }

    public String getUrlToLoad() {
        return urlToLoad;
    }

    /**
     * Must be called before the fragment's view is created, because onCreateView loads this URL.
     */
    public void setUrlToLoad(String urlToLoad) {
        this.urlToLoad = urlToLoad;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        stateIsAlive = false;
    }

    @SuppressLint("NewApi")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        stateIsAlive = true;
        locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        Log.d("WEBVIETAG", "CREATE WITH " + this + "URL: " + urlToLoad);
        View v = inflater.inflate(R.layout.refreshablewebview, container, false);
        ((MainActivity) getActivity()).startProgress();
        pullToRefreshView = (SwipeRefreshLayout) v.findViewById(R.id.pull_to_refresh_layout);

        pullToRefreshView.setNestedScrollingEnabled(true);

        webView = (WebView) v.findViewById(R.id.pull_to_refresh_webView);
        pullToRefreshView.setBackgroundColor(Color.parseColor("#333333"));


        // The scripts run in onPageFinished reach the bridge as window.HTMLOUT.
        webView.addJavascriptInterface(new MyJavaScriptInterFace((MainActivity) getActivity()), "HTMLOUT");
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // Cache directory built from the package name, used together with the app cache enabled
        // below.
        webView.getSettings().setAppCachePath("/data/data/" + getContext().getPackageName() + "/cache");
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        // setMixedContentMode exists only from LOLLIPOP on, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String aTitel) {
                super.onReceivedTitle(view, aTitel);
                Log.d("MYTAG", WebViewFragment.this + " Webview: " + view + "aTitel " + aTitel);
                mainTitel = aTitel;
                ((MainActivity) getActivity()).setAcitivtyTitel(aTitel);

            }
        });

        webView.setWebViewClient(new WebViewClient() {
            @TargetApi(Build.VERSION_CODES.M)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError rerr) {
                Log.d("MYTAG", "errorCode:" + rerr.getErrorCode());
                // A failed image or other subresource keeps the page.
                if (!req.isForMainFrame()) {
                    return;
                }
                view.loadUrl("file:///android_asset/error.html");
                pullToRefreshView.setRefreshing(false);
                hideProgressInThread();
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Older callback with no main-frame information, so every error it reports
                // replaces the page with the error page.
                Log.d("MYTAG", "errorCode:" + errorCode);
                view.loadUrl("file:///android_asset/error.html");
                pullToRefreshView.setRefreshing(false);
                hideProgressInThread();
            }

            @TargetApi(Build.VERSION_CODES.N)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                return shouldOverride(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return shouldOverride(view, url);
            }

            // Checks run in a fixed order: hwgal, then app start URLs, then listen.pls, then any
            // other URL. Every path returns true, so the WebView never navigates by itself; each
            // link leaves this page for a new fragment or another app.
            private boolean shouldOverride(WebView view, String url) {
                Log.d("MYTAG", "url:" + url);
                if (url.startsWith("hwgal")) {
                    PicFragment f = (PicFragment) Fragment.instantiate(getView().getContext(), PicFragment.class.getName());
                    // Passes whatever fillGallerie last stored, which is null if the page never
                    // called it.
                    f.setPic(gallerie);
                    FragmentUtil.addToStack(f, WebViewFragment.this, getFragmentManager());
                    return true;
                }
                Log.d("WEBVIETAG", "Shouldoverride Url: " + url);
                for (String urlToLoadFragment : getStartUrlsToLoadInNextFragment()) {
                    if (url.startsWith(urlToLoadFragment)) {
                        WebViewFragment f = (WebViewFragment) Fragment.instantiate(getView().getContext(), WebViewFragment.class.getName());
                        f.setUrlToLoad(url);
                        FragmentUtil.addToStack(f, WebViewFragment.this, getFragmentManager());


                        hideProgressInThread();
                        return true;
                    }
                }

                if (url.endsWith("listen.pls")) {
                    try {
                        String listen = "listen.pls";
                        if (url.endsWith(listen)) {
                            url = url.substring(0, url.length() - listen.length());
                        }


                        Uri myUri = Uri.parse(url);
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setDataAndType(myUri, "audio/*");
                        startActivity(intent);

                        return true;
                    } catch (Exception e) {
                        Log.d("MYTAG", "URL TO PLAY:" + url, e);
                    }
                }


                hideProgressInThread();

                // Hands any other URL to whichever app handles ACTION_VIEW; if that fails, a toast
                // shows the URL.
                try {
                    Uri uriUrl = Uri.parse(url);
                    Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
                    startActivity(launchBrowser);
                } catch (Exception e) {
                    Toast toast = Toast.makeText(getActivity(), "Fehler URL :" + url, Toast.LENGTH_LONG);
                    toast.show();
                }


                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Leaves each finished page scrolled to the top-left corner.
                webView.scrollTo(1, 0);
                webView.scrollTo(0, 0);


                Log.d("MYTAG", "LOAD Finished");

                // Each script reads page elements by id and passes their text to the bridge. Its
                // own try/catch means a page missing those elements simply skips the call, and the
                // matching menu item stays hidden.
                webView.evaluateJavascript("try{window.HTMLOUT.addShareURL(document.getElementById('componentShareUrl').textContent,document.getElementById('componentShareTitel').textContent);}catch(err){}",null);
                webView.evaluateJavascript("try{window.HTMLOUT.setActionBarUrlButton(document.getElementById('rightButtonAndroidUrl').textContent,document.getElementById('rightButtonAndroidTitle').textContent);}catch(err){}",null);
                webView.evaluateJavascript("try{window.HTMLOUT.setActionBarUrlButton2(document.getElementById('leftButtonAndroidUrl').textContent,document.getElementById('leftButtonAndroidTitle').textContent);}catch(err){}",null);
                webView.evaluateJavascript("try{if(document.getElementById('rightButtonShowKarteAndroid').textContent=='true'){window.HTMLOUT.setActionBarKarteButton(document.getElementById('idStadt').textContent,document.getElementById('idBranche').textContent,document.getElementById('idUrlMapAndroid').textContent);}}catch(err){}",null);
                webView.evaluateJavascript("try{window.HTMLOUT.addKalendar(document.getElementById('componentAddCalendarFrom').textContent,document.getElementById('componentAddCalendarTo').textContent,document.getElementById('componentAddCalendarOrt').textContent,document.getElementById('componentAddCalendarTitel').textContent);}catch(err){}",null);
                // Reads the value of an input field, not its text. The bridge acts only when that
                // value is "1".
                webView.evaluateJavascript("try{window.HTMLOUT.checkGeolocation(document.getElementById('myLocationActive').value);}catch(err){}",null);


                if (getActivity() instanceof MainActivity) {

                        //Push Activation
                        MainActivity a = (MainActivity) getActivity();
                        // The token is written into the page's #myDeviceToken field through
                        // jQuery, and only when it is non-empty.
                        String token = a.getRegistrationId(getActivity().getApplicationContext());
                        Log.d("MYTAG", token);
                    if (token != null && !"".equals(token)) {
                        String runScript = "try{$('#myDeviceToken').val('" + token + "');}catch(err){}";
                        Log.d("MYTAG",runScript);
                        webView.evaluateJavascript(runScript, null);
                    }
                }

                // Marks the device type in the page, then lets the page run its appSyncToken hook
                // after the token has been set.
                webView.evaluateJavascript("try{$('#myDevice').val('ANDROID');}catch(err){}",null);
                webView.evaluateJavascript("try{appSyncToken();}catch(err){}",null);

                // Stays 0 if the package lookup fails, so the page then receives appInit(0).
                int verCode = 0;
                try {
                    PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
                    verCode = pInfo.versionCode;
                } catch (Exception e) {
                }

                webView.evaluateJavascript("try{appInit("+verCode+");}catch(err){}",null);


                    // Stops the pull-to-refresh spinner and hands focus to the WebView.
                    pullToRefreshView.setRefreshing(false);
                    pullToRefreshView.requestFocus();
                webView.requestFocus();



                Log.d("WEBVIETAG", "Finished Url: " + url);

                hideProgressInThread();

                // runFirst is cleared only while the view exists, so the next onCreateView skips
                // the initial load.
                if (stateIsAlive) {
                    runFirst = false;
                }

                // Checked after every page finish. Because the field is cleared after the push,
                // the pushed URL opens only once.
                if (getUrlToLoadPush() != null) {
                    WebViewFragment f = (WebViewFragment) Fragment.instantiate(getView().getContext(), WebViewFragment.class.getName());
                    f.setUrlToLoad(getUrlToLoadPush());
                    FragmentUtil.addToStack(f, WebViewFragment.this, getFragmentManager());
                    setUrlToLoadPush(null);
                }
            }
        });

        pullToRefreshView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh reloads the start URL rather than the current page.
                webView.loadUrl(urlToLoad);
            }
        });

        if (runFirst) {
            webView.loadUrl(urlToLoad);
        }
        return v;
    }

    /**
     * Guards against callbacks that arrive after the fragment has been detached from its activity.
     */
    private void hideProgressInThread() {
        if (getActivity() != null) {
            ((MainActivity) getActivity()).hideProgress();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onCreateOptionsMenu and onOptionsItemSelected to be called for this fragment.
        setHasOptionsMenu(true);
    }

    public void onBeaconServiceConnect() {
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, android.view.MenuInflater inflater) {
        menu.clear();
        inflater.inflate(R.menu.web_menu_liste, menu);
        myMenu = menu;

        myMenu.findItem(R.id.loadUrl).setVisible(false);
        myMenu.findItem(R.id.shareButton).setVisible(false);
        myMenu.findItem(R.id.loadUrl2).setVisible(false);
        myMenu.findItem(R.id.showKarte).setVisible(false);
        myMenu.findItem(R.id.showKalendar).setVisible(false);

        Log.d("MYTAG", "showKarte:" + showKarte);
        if (showKarte) {
            myMenu.findItem(R.id.showKarte).setVisible(true);
        }

        Log.d("MYTAG", "urlShareTitel:" + urlShareTitel);
        if (urlShareTitel != null) {
            myMenu.findItem(R.id.loadUrl).setVisible(true);
            myMenu.findItem(R.id.loadUrl).setTitle(urlShareTitel);
            Log.d("MYTAG", "Visible:" + urlShareTitel);
        }

        Log.d("MYTAG", "urlShareTitel2:" + urlShareTitel2);
        if (urlShareTitel2 != null) {
            myMenu.findItem(R.id.loadUrl2).setVisible(true);
            myMenu.findItem(R.id.loadUrl2).setTitle(urlShareTitel2);
        }

        Log.d("MYTAG", "kalendarTitel:" + kalendarTitel);
        if (kalendarTitel != null) {
            myMenu.findItem(R.id.showKalendar).setVisible(true);
        }

        Log.d("MYTAG", "myShareTitel:" + myShareTitel);
        if (myShareTitel != null) {
            myMenu.findItem(R.id.shareButton).setVisible(true);
        }
        Log.d("MYTAG", "create OptionMenu");


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Activate the navigation drawer toggle
        if (((MainActivity) getActivity()).getDrawerToggler().onOptionsItemSelected(item)) {
            return true;
        }

        switch (item.getItemId()) {
            case android.R.id.home:
                ((MainActivity) getActivity()).toggleSideMenu();
                return true;

            case R.id.menu_settings:
                // The user chose the "Settings" item, so we'll launch the
                // PreferenceActivity...
                Intent settingsIntent;
                settingsIntent = new Intent(getActivity(), PreferenceActivity.class);

                startActivity(settingsIntent);

                return true;
            case R.id.showKarte:
                // For "filterframework", the page's getFilterFrameworkJSONFiltered() result is
                // sent back through setMapJson, which opens the map and ends the progress started
                // here.
                if ("filterframework".equalsIgnoreCase(mapUrlToLoad)) {
                    ((MainActivity) getActivity()).startProgress();
                    webView.evaluateJavascript("try{window.HTMLOUT.setMapJson(JSON.stringify(getFilterFrameworkJSONFiltered()));}catch(err){}", null);
                } else {
                    // Otherwise the map opens with the stored city, branch, last fix (null if
                    // none), last parsed entries (null if none) and map URL.
                    KarteFragment fKarte = (KarteFragment) Fragment.instantiate(getView().getContext(), KarteFragment.class.getName());
                    fKarte.setStadt(stadt);
                    fKarte.setBranche(branche);
                    fKarte.setLat(lat);
                    fKarte.setLng(lng);

                    fKarte.setHaendler(mapHaendler);
                    fKarte.setMapUrlToLoad(mapUrlToLoad);
                    FragmentUtil.addToStack(fKarte, WebViewFragment.this, getFragmentManager());
                }

                return true;
            case R.id.loadUrl:
                // Opens the URL of the right button that the page supplied, in a new fragment.
                WebViewFragment f = (WebViewFragment) Fragment.instantiate(getView().getContext(), WebViewFragment.class.getName());
                f.setUrlToLoad(urlShareUrl);
                FragmentUtil.addToStack(f, WebViewFragment.this, getFragmentManager());
                return true;
            case R.id.loadUrl2:
                WebViewFragment f2 = (WebViewFragment) Fragment.instantiate(getView().getContext(), WebViewFragment.class.getName());
                f2.setUrlToLoad(urlShareUrl2);
                FragmentUtil.addToStack(f2, WebViewFragment.this, getFragmentManager());
                return true;
            case R.id.showKalendar:
                // Opens an event editor. The begin time is required; the end time is added only
                // when the page did not send the literal text "null". The dates are parsed in the
                // device's default time zone, and a parse failure in either one prints the error
                // and opens nothing.
                Intent i = new Intent(Intent.ACTION_EDIT);
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S"); //2011-04-12 16:30:33.0+00:00


                try {
                    Date dVon = sdf.parse(kalendarVon);
                    i.setType("vnd.android.cursor.item/event");
                    i.putExtra(CalendarContract.Events.TITLE, kalendarTitel);
                    i.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, dVon.getTime());
                    if (!"null".equals(kalendarBis)) {
                        Date dBis = sdf.parse(kalendarBis);
                        i.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, dBis.getTime());

                    }
                    i.putExtra(CalendarContract.Events.EVENT_LOCATION, kalendarOrt);

                    startActivity(i);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            case R.id.shareButton:
                // Shares the link and title that the page supplied through addShareURL.
                ShareUtil.share(myShareUrl, myShareTitel, getActivity());
                return true;
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onResume() {
        super.onResume();
        if (webView != null) {
            webView.resumeTimers();
            webView.onResume();

        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d("BEACONS", "PAUSE");
        hideProgressInThread();
        if (webView != null) {
            webView.pauseTimers();
            webView.onPause();

        }

        if (locationManager != null && (
                (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) ||
                        (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
        )) {
            locationManager.removeUpdates(this);

        }
    }

    /**
     * Re-applies the stored title and rebuilds the menu through onCreateOptionsMenu. Errors, such
     * as having no activity, are logged only.
     */
    public void refreshState() {
        Log.d("MYTAG", "refreshState");
        try {
            if (mainTitel != null) {
                ((MainActivity) getActivity()).setAcitivtyTitel(mainTitel);
                Log.d("MYTAG", "mainTitel:" + mainTitel);
            }
            getActivity().invalidateOptionsMenu();
        } catch (Exception e) {
            Log.e("MYTAG", "", e);
        }

    }

    @Override
    public void onLocationChanged(Location location) {
        Log.d("MYTAG", "location uopdate");

        final double lat = location.getLatitude();
        final double lng = location.getLongitude();

        try {
            if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Log.d("MYTAG", "location uopdate:" + lat + " " + lng);

                            webView.evaluateJavascript("document.getElementById('myLat').value=" + lat, null);
                            webView.evaluateJavascript("document.getElementById('myLng').value=" + lng, null);
                            WebViewFragment.this.lat = lat;
                            WebViewFragment.this.lng = lng;
                            webView.evaluateJavascript("loadGeolocation()", null);

                        }
                    });

                if (locationManager != null && (
                        (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) ||
                                (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                )) {
                    locationManager.removeUpdates(this);

                }

            }
        } catch (Exception e) {

        }

    }

    /**
     * Provider state changes are ignored; only onLocationChanged acts.
     */
    @Override
    public void onProviderDisabled(String provider) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    public boolean bindService(Intent service, ServiceConnection conn, int flags) {
        // Delegates to the activity, so the fragment must be attached.
        return getActivity().bindService(service, conn, flags);
    }

    /**
     * Used for the coarse-location permission checks; the fragment must be attached.
     */
    public Context getApplicationContext() {
        return getActivity().getApplicationContext();
    }


    public void unbindService(ServiceConnection conn) {
        // Any exception, such as unbinding a connection that is not bound, is ignored.
        try {
            getActivity().unbindService(conn);
        } catch (Exception e) {
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (webView != null) {
            webView.destroy();
        }
    }
}
