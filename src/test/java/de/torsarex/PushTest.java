/*
 * Checks push registration against WebserviceStub. The token kept at start must be known to the
 * service, and the first tab's page must receive it by script. The settings item must open
 * PreferenceActivity, and the push switch must unregister and then register again. Tests that need
 * the token launch through tokenAfterStart, which keeps the activity in main.
 */
package de.torsarex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;

import de.torsarex.tabs.web.WebViewFragment;
import de.torsarex.webservice.RestClient;

import org.junit.Test;
import org.robolectric.Robolectric;

public class PushTest extends AppTest {

    private boolean registered(String token) throws Exception {
        RestClient<String> rc = RestClient.getRegistered(app.getString(R.string.webservice), token);
        rc.execute();
        // trim drops the reply's trailing newline, as in "true\n". Any other text parses to false.
        return Boolean.parseBoolean(rc.getEntity().trim());
    }

    private MainActivity main;

    private String tokenAfterStart() throws Exception {
        main = launch();
        // Registration runs on an AsyncTask, so the token reaches the preferences only after the
        // worker and its service call finish.
        idleUntil(() -> !"".equals(main.getRegistrationId(app)));
        return main.getRegistrationId(app);
    }

    @Test
    public void startRegistersAToken() throws Exception {
        assertTrue(registered(tokenAfterStart()));
    }

    @Test
    public void pageGetsTheToken() throws Exception {
        String token = tokenAfterStart();
        WebViewFragment f = tab(main, 0);
        client(f).onPageFinished(webView(f), f.getUrlToLoad());
        // Both scripts are looked up among all the scripts the page ran, in any order.
        assertTrue(page(f).scripts.contains("try{$('#myDeviceToken').val('" + token + "');}catch(err){}"));
        assertTrue(page(f).scripts.contains("try{appInit(1);}catch(err){}"));
    }

    @Test
    public void settingsItemOpensSettings() {
        MainActivity a = launch();
        select(a, R.id.menu_settings);
        assertEquals(PreferenceActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void pushSwitchUnregistersAndRegistersAgain() throws Exception {
        String token = tokenAfterStart();
        ListView list = Robolectric.setupActivity(PreferenceActivity.class).getListView();
        shadowOf(Looper.getMainLooper()).idle();

        // Item 0 is the push switch. The first click turns it off, and the change listener
        // unregisters.
        shadowOf(list).performItemClick(0);
        idleUntil(() -> "".equals(main.getRegistrationId(app)));
        assertEquals(false, registered(token));

        // The second click turns it on again, and a new token is registered and kept.
        shadowOf(list).performItemClick(0);
        idleUntil(() -> !"".equals(main.getRegistrationId(app)));
        assertTrue(registered(main.getRegistrationId(app)));
    }
}
