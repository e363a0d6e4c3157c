/*
 * Checks the home screen widget against WebserviceStub. Two widgets updated together must both
 * show the same offer from stubs/webservice/data.json with its picture. Tapping either starts
 * MainActivity with that offer's page url. With the service stopped, each widget shows "kein
 * Internet", still has a picture, and a tap leads to the push page.
 */
package de.torsarex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAppWidgetManager;

import webservice.WebserviceStub;

public class MyWidgetProviderTest extends AppTest {

    private View[] update() throws Exception {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // The views fill in only after the provider's work for the two new ids. update therefore
        // waits until both have a title and a click listener.
        int[] ids = widgets.createWidgets(MyWidgetProvider.class, R.layout.widget_layout, 2);
        View[] views = {widgets.getViewFor(ids[0]), widgets.getViewFor(ids[1])};
        idleUntil(() -> updated(views[0]) && updated(views[1]));
        return views;
    }

    private static boolean updated(View widget) {
        // Both parts are checked, since the title and the listener are set separately.
        return title(widget).length() > 0 && widget.findViewById(R.id.imageView1).hasOnClickListeners();
    }

    private static String title(View widget) {
        return ((TextView) widget.findViewById(R.id.txtWidgetViewAngebotName)).getText().toString();
    }

    private String tapUrl(View widget) {
        // The click sends the view's pending intent, which Robolectric records as the next started
        // activity.
        widget.findViewById(R.id.imageView1).performClick();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        return started.getStringExtra("url");
    }

    @Test
    public void widgetsShowTheOfferThatTheServicePicked() throws Exception {
        View[] views = update();
        JSONArray offers = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/webservice/data.json")), "UTF-8"))
                .getJSONArray("angebote");
        JSONObject shown = null;
        // The offer is matched by name. With duplicate names, the last match wins.
        for (int i = 0; i < offers.length(); i++) {
            if (offers.getJSONObject(i).getString("name").equals(title(views[0]))) {
                shown = offers.getJSONObject(i);
            }
        }
        // The title shown serves as the failure message, so a failure names the text that matched
        // no offer.
        assertNotNull(title(views[0]), shown);
        assertEquals(title(views[0]), title(views[1]));
        for (View widget : views) {
            assertNotNull(((ImageView) widget.findViewById(R.id.imageView1)).getDrawable());
            // The expected url is site + "/app/angebote/" + the offer's id + "/", for example
            // .../app/angebote/7/ for id 7.
            assertEquals(site + "/app/angebote/" + shown.getInt("id") + "/", tapUrl(widget));
        }
    }

    @Test
    public void withoutServiceWidgetsShowTheLogoAndLeadToPush() throws Exception {
        // Stopped before any widget exists, so the provider's first request already fails.
        WebserviceStub.stop();
        for (View widget : update()) {
            assertEquals("kein Internet", title(widget));
            assertNotNull(((ImageView) widget.findViewById(R.id.imageView1)).getDrawable());
            assertEquals(site + "/app/push/", tapUrl(widget));
        }
    }
}
