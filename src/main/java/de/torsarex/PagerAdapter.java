/*
 * Supplies the pages of a tab pager. Each position gets a new WebViewFragment that loads the base
 * URL joined with a fixed path: push, offers, events or cities. The number of tabs comes from the
 * caller.
 */
package de.torsarex;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import de.torsarex.tabs.web.WebViewFragment;

public class PagerAdapter extends FragmentStatePagerAdapter {
     /**
      * Reported by getCount; only positions 0 to 3 have a page, and getItem returns null for any
      * other position.
      */
     int mNumOfTabs;
    String url;

    public PagerAdapter(FragmentManager fm, int numOfTabs, String aUrl) {
        super(fm);
        this.mNumOfTabs = numOfTabs;
        url = aUrl;
    }

    @Override
    public Fragment getItem(int position) {

        // Example: position 1 with base "B" loads "B/app/angebote/"; each call creates a fresh
        // fragment.
        switch (position) {
            case 0:
                WebViewFragment tab1 = new WebViewFragment();
                tab1.setUrlToLoad(url + "/app/push/");
                return tab1;
            case 1:
                WebViewFragment tab2 = new WebViewFragment();
                tab2.setUrlToLoad(url + "/app/angebote/");
                return tab2;
            case 2:
                WebViewFragment tab3 = new WebViewFragment();
                tab3.setUrlToLoad(url + "/app/events/");
                return tab3;
            case 3:
                WebViewFragment tab4 = new WebViewFragment();
                tab4.setUrlToLoad(url + "/app/staedte/");
                return tab4;

            default:
                return null;
        }
    }

    @Override
    public int getCount() {
        return mNumOfTabs;
    }
}
