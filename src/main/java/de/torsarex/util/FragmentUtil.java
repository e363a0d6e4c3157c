/*
 * Swaps fragments in the single container R.id.fragment_container and keeps static, app-wide
 * bookkeeping of them. One form resets the back stack to just the new fragment. The other hides
 * the current fragment and pushes the new one above it. Both record the new fragment as
 * activeFragment and in the list.
 */
package de.torsarex.util;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import de.torsarex.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Handling of fragments.
 * **/
public class FragmentUtil {

    /**
     * Created lazily by either method. It holds the fragments added since the last reset, oldest
     * first.
     */
    private static List<Fragment> fragments = null;

    public static void addToStack(Fragment f, FragmentManager manager) {
        if(fragments == null) {
            fragments = new ArrayList<Fragment>();
        }
        // With a null name this pops every entry, so the new fragment becomes the only one and the
        // list is reset to match.
        manager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        manager.beginTransaction().replace(R.id.fragment_container, f).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).addToBackStack(null).commit();
        activeFragment = f;
        fragments.clear();
        fragments.add(activeFragment);
    }

    public static void addToStack(Fragment fnew, Fragment fOld, FragmentManager manager) {
        if(fragments == null) {
            fragments = new ArrayList<Fragment>();
        }
        FragmentTransaction ft = manager.beginTransaction();
        // The old fragment stays attached but hidden. Because the transaction is on the back
        // stack, Back reverses it, removing the new fragment and showing the old one again.
        ft.hide(fOld).add(R.id.fragment_container, fnew).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).addToBackStack(null).commit();
        activeFragment = fnew;
        fragments.add(activeFragment);
    }

    public static Fragment activeFragment;

}
