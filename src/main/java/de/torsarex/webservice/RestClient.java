/*
 * Builds and runs one HTTP GET or POST against the server and turns the body into a typed result.
 * A static factory fixes the path, method, base address and a processResponse parser. The caller
 * may then add parameters and headers and call execute, which sends the request, records status,
 * message and body, and hands the body to the parser. The parsed value is then read through
 * getEntity. WebserviceTask runs execute off the UI thread and passes the finished client back
 * through WebserviceTaskResponse.
 */
package de.torsarex.webservice;

import android.os.Build;
import android.util.Log;

import de.torsarex.dto.Angebot;
import de.torsarex.dto.Haendler;
import de.torsarex.util.JSONUtil;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * universeller RESTClient, um mit den diensten des servers zu kommunizieren. über das generic und das
 * inline-interface processResponse kann die execute methode für alle rest web dienste aufgerufen werden,
 * gleichgültig was für ein ergebnis der web dienst liefert.
 *
 * nach ausführung bekommt man ein ergebnis-object zurück, dessen typ bei der instanziierung festgelegt wurde.
 * **/
public class RestClient<T>
{

    /**
     * Path relative to baseURL, or a full address when baseURL is empty. GET parameters are
     * appended to it at send time and are not stored here.
     */
    private String url;

    private RequestMethod method;
    private Map<String, String> headers;
    private Map<String, String> params;

    /**
     * Set from the status line of the last request. It stays 0 if the request failed before a
     * status was read.
     */
    private int responseCode;
    private String message;

    /**
     * Raw body of the last successful read, with each line ending in a newline. It is null until
     * then, and execute turns it into an empty string before parsing.
     */
    private String response;
    private String baseURL;
    /**
     * Parsed result, set only at the end of execute. It is null before that, or when the parser
     * returns null.
     */
    T obj;
    processResponse<T> process;


    public String getResponse() {
        return response;
    }

    public String getErrorMessage() {
        return message;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public T getEntity() {
        return obj;
    }

    /**
     * Private, so clients are made only through the static factories, which also set the method. A
     * null base address becomes an empty string, so baseURL + url is then just url, which is how
     * getHaendler uses it.
     */
    private RestClient(String url, processResponse<T> p, String baseUrl)
    {
        this.url = url;
        this.params = new HashMap<String, String>();
        this.headers = new HashMap<String, String>();
        this.process = p;
        this.baseURL = baseUrl;
        if(baseURL == null) {
            baseURL = "";
        }
    }

    /**
     * returned, ob das gerät in der serverdatenbank gespeichert ist.
     * **/
    public static RestClient<String> getRegistered(String baseUrl, final String id) {
        // The current time in milliseconds goes in as the v parameter, so each call asks for a
        // different URL. The id is put into the path as given, without encoding.
        final RestClient<String> r = new RestClient<String>("android/isregistered/" + id + "/?v=" + new Date().getTime(), new processResponse<String>() {
            @Override
            public String getResponse(String response) {
                return response;
            }
        }, baseUrl);
        r.method = RequestMethod.GET;
        return r;
    }

    /**
     * meldung beim eintritt in einen bereich.
     * **/
    public static RestClient<String> getBeaconEnterMessage(String baseUrl, final String haendler, final String minor, final String geraet) {
        final RestClient<String> r = new RestClient<String>("haendlerservice/getentermessage/?haendler=" + haendler + "&minor=" + minor + "&geraet=" + geraet + "&v=" + new Date().getTime(), new processResponse<String>() {
            @Override
            public String getResponse(String response) {
                return response;
            }
        }, baseUrl);
        r.method = RequestMethod.GET;
        return r;
    }

    /**
     * meldung beim verlassen eines bereichs.
     * **/
    public static RestClient<String> getBeaconExitMessage(String baseUrl, final String haendler, final String minor, final String geraet) {
        final RestClient<String> r = new RestClient<String>("haendlerservice/getexitmessage/?haendler=" + haendler + "&minor=" + minor + "&geraet=" + geraet + "&v=" + new Date().getTime(), new processResponse<String>() {
            @Override
            public String getResponse(String response) {
                return response;
            }
        }, baseUrl);
        r.method = RequestMethod.GET;
        return r;
    }

    /**
     * registrierung des gerätes am server.
     * **/
    public static RestClient<String> sendRegistrationIdToServer(String baseUrl) {
        // POST with no parameters of its own. The caller adds the form fields with AddParam before
        // execute, and they are sent in the request body.
        final RestClient<String> r = new RestClient<String>("android/registerandroid/", new processResponse<String>() {
            @Override
            public String getResponse(String response) {
                return response;
            }
        }, baseUrl);
        r.method = RequestMethod.POST;
        return r;
    }

    /**
     * abmelden des gerätes am server.
     * **/
    public static RestClient<String> sendUnRegistrationIdToServer(String baseUrl) {
        final RestClient<String> r = new RestClient<String>("android/unregisterandroid/", new processResponse<String>() {
            @Override
            public String getResponse(String response) {
                return response;
            }
        }, baseUrl);
        r.method = RequestMethod.POST;
        return r;
    }

    public void AddParam(String name, String value)
    {
        Log.d("MYTAG","PUT: " + name + " val:" + value);
        // A repeated name replaces the earlier value, so each name is sent once.
        params.put(name, value);
    }

    public void AddHeader(String name, String value)
    {
        headers.put(name, value);
    }

    public void execute() throws Exception
    {
        // Network and URL errors thrown here leave obj unchanged and reach the caller, which is
        // how WebserviceTask sees them.
        Execute(method);
        if(getResponse() == null) {
            // A failed read leaves response null on a fresh client. The empty string gives the
            // parser something to work on: the Haendler parser then returns an empty list, and the
            // Angebot parser logs and returns null.
            response = "";
        }
        obj = process.getResponse(getResponse());
    }

    private void Execute(RequestMethod method) throws Exception
    {
        String combinedParams = "";
        HttpURLConnection connection = null;
        // On platform versions before FROYO, connection reuse is switched off through the
        // process-wide http.keepAlive property before any connection is opened.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO)
        {
            System.setProperty("http.keepAlive", "false");
        }
        try {
            if(!params.isEmpty()){
                if( method.equals(RequestMethod.GET)){
                    // Only GET gets a leading question mark. For POST the same string becomes the
                    // form body.
                    combinedParams += "?";
                }
                Log.d("MYTAG", "SIZE: " + params.size() );
                for(Map.Entry<String,String> p : params.entrySet()){
                    // Only the value is URL-encoded as UTF-8; the key goes in as given. For
                    // example, name=a b becomes name=a+b. Order follows HashMap iteration, not the
                    // order of the AddParam calls.
                    String paramString = p.getKey() + "=" + URLEncoder.encode(p.getValue(),"UTF-8");
                    // For GET the string already holds the question mark, length 1, so the first
                    // pair is added without a leading ampersand; for POST it starts empty. For
                    // example, GET with id=7 and x=1 gives ?id=7&x=1, or the same pairs in the
                    // other order.
                    if(combinedParams.length() > 1)
                    {
                        combinedParams  +=  "&" + paramString;
                    }
                    else
                    {
                        combinedParams += paramString;
                    }
                }
            }
            switch(method) {
                case GET:
                {
                    String lurl = baseURL + url + combinedParams;
                    URL uUrl = new URL(lurl);
                    connection = (HttpURLConnection)uUrl.openConnection();
                    connection.setRequestMethod("GET");

                    for(Map.Entry<String,String> h : headers.entrySet()){
                        connection.setRequestProperty(h.getKey(), h.getValue());
                    }

                    connection.setUseCaches(false);
                    executeRequest(connection, baseURL + url);
                    break;
                }
                case POST:
                {
                    String lurl = baseURL + url;
                    URL uUrl = new URL(lurl);
                    connection = (HttpURLConnection)uUrl.openConnection();
                    connection.setRequestMethod("POST");

                    // Method and headers must be set before getOutputStream, because that call
                    // connects and later changes throw IllegalStateException.
                    for(Map.Entry<String,String> h : headers.entrySet()){
                        connection.setRequestProperty(h.getKey(), h.getValue());
                    }
                    connection.setUseCaches (false);
                    connection.setDoInput(true);
                    connection.setDoOutput(true);
                    DataOutputStream wr = new DataOutputStream(connection.getOutputStream ());
                    Log.d("MYTAG","COMBINED PARAMETERS: " + combinedParams);
                    // writeBytes writes the low byte of each char, which is exact for the
                    // percent-encoded values.
                    wr.writeBytes (combinedParams);
                    wr.flush ();
                    // Closing the body stream before executeRequest ends the upload, and
                    // getResponseCode there then reads the reply.
                    wr.close ();
                    executeRequest(connection, baseURL + url);
                    break;
                }
            }
        }
        finally {
            if(connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * getInputStream throws IOException for error statuses. The exception is only printed;
     * responseCode and message are already set, and response keeps its earlier value, null on a
     * fresh client.
     */
    private void executeRequest(HttpURLConnection connection, String url)
    {
        try
        {
            responseCode = connection.getResponseCode();
            message = connection.getResponseMessage();
            InputStream is = connection.getInputStream();
            response = convertStreamToString(is);
            is.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        } finally {
            if(connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String convertStreamToString(InputStream is) {
        // Decodes with the platform default charset, not one taken from the response headers.
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;

        try
        {
            while ((line = reader.readLine()) != null)
            {
                // Every line, including the last, gets a newline. So CRLF line ends become a
                // single newline, a non-empty body always ends in one, and an empty body gives an
                // empty string.
                sb.append(line + "\n");
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
            // A body cut off while reading is not returned as complete.
            return null;
        }
        finally
        {
            try
            {
                is.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        return sb.toString();
    }

    /**
     * lädt ein zufälliges angebot vom server, die antwort ist ein einzelnes json objekt.
     * **/
    public static RestClient<Angebot> getSingleAngebotRandom(String baseUrl) {
        final RestClient<Angebot> r = new RestClient<Angebot>("haendlerservice/angebotrandom/", new processResponse<Angebot>() {
            @Override
            public Angebot getResponse(String response) {
                Angebot angebot = null;
                try {
                    JSONObject root = new JSONObject(response);
                    // Any parse error, including one caused by an empty body, is logged and gives
                    // a null Angebot.
                    angebot = new Angebot(root);
                } catch(Exception e) {
                    Log.e("MYLOG", "ERROR RANDOM ANGEBOT",e);
                }
                return angebot;
            }
        }, baseUrl);
        r.method = RequestMethod.GET;
        return r;
    }


    /**
     * laden der händler vom server.
     * **/
    public static RestClient<List<Haendler>> getHaendler(String url) {
        final RestClient<List<Haendler>> r = new RestClient<List<Haendler>>(url, new processResponse<List<Haendler>>() {
            @Override
            public List<Haendler> getResponse(String response) {
                List<Haendler> h = new ArrayList<Haendler>();
                try {
                    // JSONUtil turns a single object under haendler into a one-element list and a
                    // missing key into an empty one. A parse error partway through keeps the
                    // Haendler objects built so far.
                    JSONArray haendlerArray = JSONUtil.getJSONArray(new JSONObject(response),"haendler");
                    for(int i = 0; i < haendlerArray.length(); i++) {
                        JSONObject o = haendlerArray.getJSONObject(i);
                        h.add(new Haendler(o));
                    }
                } catch(Exception e) {
                    e.printStackTrace();
                }
                return h;
            }
        }, null);
        r.method = RequestMethod.GET;
        return r;
    }

    /**
     * interface, das die antwort des servers in das ergebnis-objekt umwandelt.
     * **/
    public  interface processResponse<T> {
        /**
         * Receives the body as a string, which is never null when called from execute, and returns
         * the result that execute stores in obj.
         */
        T getResponse(String response);
    }
}
