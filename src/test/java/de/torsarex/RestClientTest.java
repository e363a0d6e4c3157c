/*
 * Checks RestClient's requests and parsing against the data WebserviceStub serves. It covers the
 * random offer, merchants by city and branch, token registration and unregistration, beacon
 * messages per merchant and area, error status handling, and JSONUtil's handling of a text value.
 * Each request runs through run, which calls execute on the test thread and returns the same
 * client for reading its entity or status.
 */
package de.torsarex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.torsarex.dto.Angebot;
import de.torsarex.dto.Haendler;
import de.torsarex.util.JSONUtil;
import de.torsarex.webservice.RestClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class RestClientTest extends AppTest {
    private final String ws = app.getString(R.string.webservice);

    private static <T> RestClient<T> run(RestClient<T> rc) throws Exception {
        rc.execute();
        return rc;
    }

    private static List<String> names(List<Haendler> haendler) {
        List<String> names = new ArrayList<>();
        for (Haendler h : haendler) {
            names.add(h.getTitel());
        }
        return names;
    }

    @Test
    public void randomOfferAndMerchantsByCityAndBranch() throws Exception {
        HashSet<String> seen = new HashSet<>();
        // 40 draws collect the offers the service picks at random, and the set must then hold
        // exactly the two below.
        for (int i = 0; i < 40; i++) {
            Angebot angebot = run(RestClient.getSingleAngebotRandom(ws)).getEntity();
            // With the prefix "", getPicUrl gives the bare file name, so one key reads "7
            // Sommerjacke angebot1.png".
            seen.add(angebot.getId() + " " + angebot.getTitel() + " " + angebot.getPicUrl(""));
        }
        assertEquals(new HashSet<>(Arrays.asList("7 Sommerjacke angebot1.png", "12 Pizza des Tages angebot2.png")), seen);

        // Here the filters and the position are written into the url itself.
        List<Haendler> mode = run(RestClient.getHaendler(ws + "haendlerservice/map/?stadt=Dortmund&branche=Mode&lat=51.5&lng=7.4")).getEntity();
        assertEquals(Arrays.asList("Mode Müller", "Schuhhaus Weber", "Boutique Anna"), names(mode));
        // Entries keep the service's order, so index 1 is "Schuhhaus Weber", with its page url and
        // a latitude compared exactly.
        assertEquals(site + "/app/haendler/2/", mode.get(1).getUrlToLoad());
        assertEquals(51.5142, mode.get(1).getLat(), 0);
        assertEquals(Arrays.asList("Trattoria Roma", "Bäckerei Schmitz", "Café Bohne"),
                names(run(RestClient.getHaendler(ws + "haendlerservice/map/?stadt=null&branche=Essen")).getEntity()));

        RestClient<List<Haendler>> query = RestClient.getHaendler(ws + "haendlerservice/map/");
        // AddParam sends the same filters as parameters instead of in the url.
        query.AddParam("stadt", "Bochum");
        query.AddParam("branche", "null");
        assertEquals(Arrays.asList("Modehaus Klein", "Café Bohne"), names(run(query).getEntity()));
    }

    @Test
    public void registrationIsKeptUntilUnregistered() throws Exception {
        // The token holds +, & and =. Lookup and registration match only if the client encodes
        // them so that they reach the service unchanged.
        String token = "a+b&c=d";
        // Replies are plain text lines, so each entity ends in \n.
        assertEquals("false\n", run(RestClient.getRegistered(ws, token)).getEntity());
        RestClient<String> register = RestClient.sendRegistrationIdToServer(ws);
        register.AddParam("regId", token);
        assertEquals("ok\n", run(register).getEntity());
        assertEquals(200, register.getResponseCode());
        assertEquals("true\n", run(RestClient.getRegistered(ws, token)).getEntity());

        RestClient<String> unregister = RestClient.sendUnRegistrationIdToServer(ws);
        unregister.AddParam("regId", token);
        run(unregister);
        assertEquals("false\n", run(RestClient.getRegistered(ws, token)).getEntity());
    }

    @Test
    public void enterAndExitMessagesPerMerchantAndArea() throws Exception {
        assertEquals("Neu in der Schuhabteilung: Sommersandalen.\n", run(RestClient.getBeaconEnterMessage(ws, "1", "2", "x")).getEntity());
        assertEquals("Buon appetito und bis bald!\n", run(RestClient.getBeaconExitMessage(ws, "4", "1", "x")).getEntity());
        // A merchant and area with no message give an empty entity, not an error.
        assertEquals("", run(RestClient.getBeaconEnterMessage(ws, "4", "2", "x")).getEntity());
    }

    @Test
    public void errorStatusLeavesAnEmptyResponse() throws Exception {
        // A 404 does not throw. The response and entity stay empty, and the status code and reason
        // are kept.
        RestClient<String> missing = run(RestClient.sendRegistrationIdToServer(ws + "nichtda/"));
        assertEquals("", missing.getResponse());
        assertEquals("", missing.getEntity());
        assertEquals(404, missing.getResponseCode());
        assertEquals("Not Found", missing.getErrorMessage());
        // A list client whose request fails gives an empty list.
        assertTrue(run(RestClient.getHaendler(ws + "nichtda/")).getEntity().isEmpty());
    }

    @Test
    public void aTextValueIsOneElement() throws Exception {
        // A plain text value is wrapped as a one-element array instead of failing.
        JSONArray haendler = JSONUtil.getJSONArray(new JSONObject().put("haendler", "Müller, Dortmund"), "haendler");
        assertEquals(1, haendler.length());
        assertEquals("Müller, Dortmund", haendler.getString(0));
    }
}
