package de.torsarex.util;

import android.app.Activity;
import android.content.Intent;

/**
 * Sharing of a page through the apps that take text.
 * **/
public class ShareUtil {

    public static void share(String url, String titel, Activity a) {
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("text/plain");
        i.putExtra(Intent.EXTRA_SUBJECT, titel);
        i.putExtra(Intent.EXTRA_TEXT, url);
        a.startActivity(Intent.createChooser(i, titel));
    }
}
