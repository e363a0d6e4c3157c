package de.torsarex.dto;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One merchant on the map, as delivered by the web service or handed over by the page.
 */
public class Haendler {
    private String titel;
    private String urlToLoad;
    private Double lat;
    private Double lng;

    public Haendler() {
    }

    /**
     * Keys are read in order, as in Angebot. The first missing or mistyped key stops parsing and
     * the error is only logged.
     */
    public Haendler(JSONObject o) {
        try {
            this.titel = o.getString("name");
            this.urlToLoad = o.getString("url");
            this.lat = o.getDouble("lat");
            this.lng = o.getDouble("lng");
        } catch (JSONException e) {
            Log.e("MYLOG", "HAENDLER PARSE ERROR", e);
        }
    }

    public String getTitel() {
        return titel;
    }

    public void setTitel(String titel) {
        this.titel = titel;
    }

    public String getUrlToLoad() {
        return urlToLoad;
    }

    public void setUrlToLoad(String urlToLoad) {
        this.urlToLoad = urlToLoad;
    }

    public Double getLat() {
        return lat;
    }

    public void setLat(Double lat) {
        this.lat = lat;
    }

    public Double getLng() {
        return lng;
    }

    public void setLng(Double lng) {
        this.lng = lng;
    }
}
