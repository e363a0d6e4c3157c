/*
 * Mutable holder describing one tab: the fragment class, a tag, its index, whether it needs
 * internet, the URL to load, and optionally the created fragment. The accessors only read and
 * write the fields and perform no checks.
 */
package de.torsarex;

import android.support.v4.app.Fragment;

public class TabInfo {
    private Class mClass;
    private String mTag;
    private int index;
    private boolean needsInternet;
    /**
     * Not set by the constructor, so it stays null until setFragment is called.
     */
    private Fragment fragment;

    /**
     * Given in the constructor; it can be replaced later through setUrlToLoad.
     */
    private String urlToLoad;

    public TabInfo(Class aClass, String aTag, int aIndex, boolean aNeedsInternet, String aUrlToLoad) {
        this.mClass = aClass;
        mTag = aTag;
        index = aIndex;
        needsInternet = aNeedsInternet;
        this.urlToLoad = aUrlToLoad;
    }

    public String getUrlToLoad() {
        return urlToLoad;
    }

    public void setUrlToLoad(String urlToLoad) {
        this.urlToLoad = urlToLoad;
    }

    public Class getmClass() {
        return mClass;
    }

    public void setmClass(Class mClass) {
        this.mClass = mClass;
    }

    public String getmTag() {
        return mTag;
    }

    public void setmTag(String mTag) {
        this.mTag = mTag;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public boolean isNeedsInternet() {
        return needsInternet;
    }

    public void setNeedsInternet(boolean needsInternet) {
        this.needsInternet = needsInternet;
    }

    public Fragment getFragment() {
        return fragment;
    }

    public void setFragment(Fragment fragment) {
        this.fragment = fragment;
    }
}
