/*
 * Builds the main screen and keeps the device's push registration. onCreate links the action bar
 * tabs and the ViewPager both ways, loads the side menu page into a drawer WebView, and listens to
 * the back stack of R.id.fragment_container so that the page shown again is refreshed.
 * registerPush and unregisterPush are static, and the settings screen calls them. Each one runs on
 * an AsyncTask worker and keeps or removes the token under PROPERTY_REG_ID in the default shared
 * preferences, and getRegistrationId reads that token back as "" when none is kept.
 */
package de.torsarex;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import de.torsarex.tabs.web.WebViewFragment;
import de.torsarex.webservice.RestClient;

/**
 * Main screen: the four web tabs in a pager with the action bar's tabs, the side menu in a
 * drawer, and the stacked pages over the pager in R.id.fragment_container.
 */
public class MainActivity extends FragmentActivity implements ActionBar.TabListener {
    /**
     * Default shared preferences: the push switch of the settings screen and the device's token.
     */
    public static final String PROPERTY_PUSH = "push";
    /**
     * Written only after both calls in registerPush return without throwing, and removed by
     * unregisterPush. While it is absent, getRegistrationId returns "", which makes onCreate
     * register.
     */
    public static final String PROPERTY_REG_ID = "registration_id";

    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    private ViewPager viewPager;
    /**
     * Besides serving the pager, instantiateItem on it is how the back stack listener and the
     * intent's url reach a tab's fragment.
     */
    private PagerAdapter adapter;
    /**
     * Changed only through setProgressVisibility, which posts to the UI thread.
     */
    private ProgressBar progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        progress = (ProgressBar) findViewById(R.id.progress);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        // Tab positions and pager positions are used as one index both ways, so the 4 here and the
        // entries of R.array.tabs go together.
        adapter = new PagerAdapter(getSupportFragmentManager(), 4, getString(R.string.url));
        viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.setAdapter(adapter);

        final ActionBar bar = getActionBar();
        bar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        bar.setDisplayHomeAsUpEnabled(true);
        bar.setHomeButtonEnabled(true);
        for (String tab : getResources().getStringArray(R.array.tabs)) {
            // Each tab reports to this activity's TabListener methods. The first tab added becomes
            // selected, which calls onTabSelected with position 0.
            bar.addTab(bar.newTab().setText(tab).setTabListener(this));
        }
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // This calls onTabSelected, which sets the pager to the item it already shows, so
                // the two listeners do not keep calling each other.
                bar.setSelectedNavigationItem(position);
            }
        });

        final SwipeRefreshLayout swipeLayout = (SwipeRefreshLayout) findViewById(R.id.sidemenu_swipe);
        final WebView sideMenu = (WebView) findViewById(R.id.sidemenu);
        // Enabled before the first load so that the menu page's scripts run.
        sideMenu.getSettings().setJavaScriptEnabled(true);
        sideMenu.setWebViewClient(new WebViewSideMenuClient(this, swipeLayout));
        sideMenu.loadUrl(getString(R.string.url) + "/app/sidemenu/");
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Reloads whatever page the menu WebView shows now, not necessarily the start url.
                sideMenu.reload();
            }
        });

        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.drawable.ic_drawer, R.string.drawer_open, R.string.drawer_close);
        // The toggle follows the drawer's slide through this listener, and syncState in
        // onPostCreate sets its indicator.
        drawerLayout.addDrawerListener(drawerToggle);

        // The page shown again after Back gets its title and menu back.
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                // This gives the topmost stacked page. After the last one is popped it is null, so
                // the pager's current tab is fetched from the adapter instead.
                Fragment f = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
                if (f == null || !f.isAdded()) {
                    f = (Fragment) adapter.instantiateItem(viewPager, viewPager.getCurrentItem());
                }
                // For example, after Back from a stacked page titled "Sommerjacke", the tab's
                // refreshState brings back "Angebote", as backShowsTheTabAgainWithItsTitle checks.
                if (f instanceof WebViewFragment) {
                    ((WebViewFragment) f).refreshState();
                }
            }
        });

        // The widget's url opens on top of the first tab once its page has loaded.
        String url = getIntent().getStringExtra("url");
        // The fragment at position 0 is cast without a check, so the first tab's page must be a
        // WebViewFragment.
        if (url != null) {
            ((WebViewFragment) adapter.instantiateItem(viewPager, 0)).setUrlToLoadPush(url);
        }

        // A missing switch counts as on. With a token kept, later starts send nothing. A failed
        // attempt keeps no token, so the next start tries again.
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean(PROPERTY_PUSH, true)
                && "".equals(getRegistrationId(this))) {
            // The task holds the application context, not the activity, while it runs.
            registerPush(getApplicationContext());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sets the toggle's indicator to whether the drawer is open, after the activity's state is
        // restored.
        drawerToggle.syncState();
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        viewPager.setCurrentItem(tab.getPosition());
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }

    public ActionBarDrawerToggle getDrawerToggler() {
        return drawerToggle;
    }

    public void toggleSideMenu() {
        // Opens the drawer at the start edge when it is closed and closes it otherwise.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            drawerLayout.openDrawer(GravityCompat.START);
        }
    }

    public void setAcitivtyTitel(String titel) {
        setTitle(titel);
    }

    public void startProgress() {
        setProgressVisibility(View.VISIBLE);
    }

    /**
     * Also called off the UI thread, so the view is changed there.
     */
    public void hideProgress() {
        setProgressVisibility(View.GONE);
    }

    private void setProgressVisibility(final int visibility) {
        // runOnUiThread runs at once on the UI thread and queues the change from any other thread.
        // Callers off the UI thread therefore see the change only after the main looper has run
        // it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progress.setVisibility(visibility);
            }
        });
    }

    /**
     * The device's push token, or "" while it has none.
     */
    public String getRegistrationId(Context context) {
        // Reads the same default preferences that registerPush writes, so any context of the app
        // gives the same token.
        return PreferenceManager.getDefaultSharedPreferences(context).getString(PROPERTY_REG_ID, "");
    }

    /**
     * Gets a token from the push service, registers it with the web service and keeps it.
     */
    public static void registerPush(final Context context) {
        // execute must be called on the UI thread. The blocking push service and HTTP calls run in
        // doInBackground on the worker.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // Blocks until the push service returns a token for the sender id in
                    // R.string.gcm_sender_id.
                    String token = GoogleCloudMessaging.getInstance(context).register(context.getString(R.string.gcm_sender_id));
                    RestClient<String> rc = RestClient.sendRegistrationIdToServer(context.getString(R.string.webservice));
                    rc.AddParam("regId", token);
                    rc.execute();
                    // Reached only if both calls before it did not throw. Otherwise the exception
                    // is logged and nothing is stored.
                    PreferenceManager.getDefaultSharedPreferences(context).edit().putString(PROPERTY_REG_ID, token).apply();
                } catch (Exception e) {
                    Log.e("MYTAG", "push registration", e);
                }
                return null;
            }
        }.execute();
    }

    /**
     * Unregisters the kept token at the web service and the push service, and forgets it.
     */
    public static void unregisterPush(final Context context) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                try {
                    RestClient<String> rc = RestClient.sendUnRegistrationIdToServer(context.getString(R.string.webservice));
                    // With no token kept, "" is sent as regId.
                    rc.AddParam("regId", prefs.getString(PROPERTY_REG_ID, ""));
                    rc.execute();
                    GoogleCloudMessaging.getInstance(context).unregister();
                    // Removed only when both unregister calls did not throw. On failure the token
                    // stays, and getRegistrationId keeps returning it.
                    prefs.edit().remove(PROPERTY_REG_ID).apply();
                } catch (Exception e) {
                    Log.e("MYTAG", "push unregistration", e);
                }
                return null;
            }
        }.execute();
    }
}
