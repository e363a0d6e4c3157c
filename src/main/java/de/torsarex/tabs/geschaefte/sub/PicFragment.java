/*
 * Shows pictures from a list of urls in a vertical gallery. The list is read only in onCreateView,
 * so setPic must come before the view is built. With no list, the gallery stays empty.
 */
package de.torsarex.tabs.geschaefte.sub;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import de.torsarex.R;
import de.torsarex.util.AsynchImage;

import java.util.List;

/**
 * Gallery of the pictures that the page handed over with fillGallerie, one below the other.
 */
public class PicFragment extends Fragment {
    private List<String> pics;

    public void setPic(List<String> pics) {
        this.pics = pics;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.pic_fragment, container, false);
        LinearLayout gallery = (LinearLayout) v.findViewById(R.id.gallery);
        if (pics != null) {
            for (String url : pics) {
                ImageView iv = new ImageView(getActivity());
                // Lets each picture keep its aspect ratio when scaled to the gallery's width.
                iv.setAdjustViewBounds(true);
                gallery.addView(iv);
                // Each picture loads on its own AsynchImage task into an ImageView that is already
                // in the gallery, so the pictures keep the list's order.
                new AsynchImage(iv, null).execute(url);
            }
        }
        return v;
    }
}
