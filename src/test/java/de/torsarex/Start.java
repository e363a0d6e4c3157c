/*
 * Launches MainActivity from the launcher intent and prints the title, each tab's name with the
 * url its WebView loaded, and the side menu url. It then creates one widget, waits for it to fill
 * in, taps its picture and prints the offer name and the url the tap hands to MainActivity. Apart
 * from idleUntil it asserts nothing, so it fails only when the widget never fills in or a step
 * throws.
 */
package de.torsarex;

import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** The start: runs the app as Android would and prints what the screen holds. */
public class Start extends AppTest {

    @Test
    public void start() throws Exception {
        MainActivity a = launch();
        System.out.println("Title: " + a.getTitle());
        for (int i = 0; i < a.getActionBar().getTabCount(); i++) {
            System.out.println("Tab " + a.getActionBar().getTabAt(i).getText() + ": " + page(tab(a, i)).getLastLoadedUrl());
        }
        System.out.println("Side menu: " + shadowOf((WebView) a.findViewById(R.id.sidemenu)).getLastLoadedUrl());

        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        View widget = widgets.getViewFor(widgets.createWidget(MyWidgetProvider.class, R.layout.widget_layout));
        TextView title = (TextView) widget.findViewById(R.id.txtWidgetViewAngebotName);
        View picture = widget.findViewById(R.id.imageView1);
        // Waits for both the title and the click listener, since the tap needs the listener.
        idleUntil(() -> title.getText().length() > 0 && picture.hasOnClickListeners());
        picture.performClick();
        System.out.println("Widget: " + title.getText() + ", tap opens " + shadowOf(app).getNextStartedActivity().getStringExtra("url"));
    }
}
