/*
 * Stand-in for the app's web service, which cannot be reached here: a small HTTP server on this
 * machine at the port of R.string.webservice, serving the data in data.json and the pictures in
 * pics/ (both beside this file). It picks a random offer, filters merchants by stadt and branche
 * ("null" = any), keeps push registrations in memory and answers the enter and exit messages per
 * merchant and area. Tests and the start command run it in-process with start and stop.
 */
package webservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class WebserviceStub {
    static final File DIR = new File("stubs/webservice");

    private static HttpServer server;
    private static final Set<String> registered = new HashSet<String>();
    private static final Random random = new Random();

    /** Starts the server for the two base urls, which must share host and port. */
    public static synchronized void start(String webserviceUrl, String picUrl) throws IOException {
        if (server != null) {
            return;
        }
        URI ws = URI.create(webserviceUrl);
        final JSONObject data;
        try {
            data = new JSONObject(new String(Files.readAllBytes(new File(DIR, "data.json").toPath()), "UTF-8"));
        } catch (Exception e) {
            throw new IOException("data.json", e);
        }
        server = HttpServer.create(new InetSocketAddress("localhost", ws.getPort()), 0);
        final String base = ws.getPath();
        server.createContext(base, new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                try {
                    service(ex, ex.getRequestURI().getPath().substring(base.length()), data);
                } catch (Exception e) {
                    send(ex, 500, e.toString().getBytes("UTF-8"));
                }
            }
        });
        final String pics = URI.create(picUrl).getPath();
        server.createContext(pics, new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                File f = new File(new File(DIR, "pics"), ex.getRequestURI().getPath().substring(pics.length()));
                if (f.isFile()) {
                    send(ex, 200, Files.readAllBytes(f.toPath()));
                } else {
                    send(ex, 404, new byte[0]);
                }
            }
        });
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private static void service(HttpExchange ex, String path, JSONObject data) throws Exception {
        Map<String, String> q = params(ex.getRequestURI().getRawQuery());
        String answer;
        if (path.equals("haendlerservice/angebotrandom/")) {
            JSONArray angebote = data.getJSONArray("angebote");
            answer = angebote.getJSONObject(random.nextInt(angebote.length())).toString();
        } else if (path.equals("haendlerservice/map/")) {
            JSONArray all = data.getJSONArray("haendler");
            JSONArray found = new JSONArray();
            for (int i = 0; i < all.length(); i++) {
                JSONObject h = all.getJSONObject(i);
                if (matches(q.get("stadt"), h.getString("stadt")) && matches(q.get("branche"), h.getString("branche"))) {
                    found.put(new JSONObject(h.toString())
                            .put("url", "http://" + ex.getRequestHeaders().getFirst("Host") + "/app/haendler/" + h.getInt("id") + "/"));
                }
            }
            answer = new JSONObject().put("haendler", found).toString();
        } else if (path.startsWith("android/isregistered/")) {
            String id = path.substring("android/isregistered/".length()).replace("/", "");
            synchronized (registered) {
                answer = String.valueOf(registered.contains(id));
            }
        } else if (path.equals("android/registerandroid/") || path.equals("android/unregisterandroid/")) {
            if (!"POST".equals(ex.getRequestMethod())) {
                send(ex, 405, new byte[0]);
                return;
            }
            String regId = params(new String(readAll(ex.getRequestBody()), "UTF-8")).get("regId");
            if (regId == null) {
                send(ex, 400, "regId fehlt".getBytes("UTF-8"));
                return;
            }
            synchronized (registered) {
                if (path.startsWith("android/register")) {
                    registered.add(regId);
                } else {
                    registered.remove(regId);
                }
            }
            answer = "ok";
        } else if (path.equals("haendlerservice/getentermessage/") || path.equals("haendlerservice/getexitmessage/")) {
            String key = path.contains("enter") ? "enter" : "exit";
            JSONArray messages = data.getJSONArray("messages");
            answer = "";
            for (int i = 0; i < messages.length(); i++) {
                JSONObject m = messages.getJSONObject(i);
                if (m.getString("haendler").equals(q.get("haendler")) && m.getString("minor").equals(q.get("minor"))) {
                    answer = m.getString(key);
                }
            }
        } else {
            send(ex, 404, new byte[0]);
            return;
        }
        send(ex, 200, answer.getBytes("UTF-8"));
    }

    private static boolean matches(String wanted, String value) {
        return wanted == null || "null".equals(wanted) || wanted.equalsIgnoreCase(value);
    }

    /** Form or query pairs, decoded. */
    private static Map<String, String> params(String s) throws IOException {
        Map<String, String> m = new HashMap<String, String>();
        if (s != null && !s.isEmpty()) {
            for (String pair : s.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    m.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return m;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int status, byte[] body) throws IOException {
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream os = ex.getResponseBody();
        os.write(body);
        os.close();
    }
}
