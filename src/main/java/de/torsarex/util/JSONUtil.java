package de.torsarex.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Liefert das angefrage Objekt als JSONArray zurück, wenn das angefrage Objekt ein Array ist,
 * wird es zurückgegeben, wenn nicht, wird ein neues JSONArray mit dem Objekt gebaut.
 * **/
public class JSONUtil {
    /**
     * A missing key, an explicit JSON null, or a number or boolean gives an empty array. A single
     * object or text becomes a one-element array.
     */
    public static JSONArray getJSONArray(JSONObject root, String name) throws JSONException {
        Object list = root.opt(name);
        if(list == null) {
            return new JSONArray();
        } else if(list instanceof JSONObject) {
            // getString returns the object's JSON text, which is parsed again as the only element.
            return new JSONArray("[" + root.getString(name) + "]");
        } else if(list instanceof JSONArray) {
            return (JSONArray) list;
        } else if(list instanceof String) {
            return new JSONArray().put(list);
        } else {
            return new JSONArray();
        }
    }
}
