/*
 * Holds one offer as delivered by the webservice. It is built either from a JSON object or empty,
 * then filled through setters. The picture path is kept relative and joined with a base URL only
 * when it is read, and toString returns the title.
 */
package de.torsarex.dto;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class Angebot {
    private Integer id;
    private String titel;
    private Integer haendlerId;
    private String haendlername;
    private String beschreibung;
    private String preisAlt;
    private String preisNeu;
    private String picUrl;
    private String url;

    public Angebot() {
    }
    /**
     * Fields are read in order. The first missing or mistyped key throws a JSONException, which is
     * caught and logged, so that field and all later ones stay null and the object may be only
     * partly filled.
     */
    public Angebot(JSONObject o) {
        try {
            // The JSON keys differ from the field names: "name" fills titel, and "preisAltString"
            // and "preisNeuString" fill the two price fields.
            this.id = o.getInt("id");
            this.titel = o.getString("name");
            this.haendlerId = o.getInt("haendlerID");
            this.haendlername = o.getString("haendlerName");
            this.beschreibung = o.getString("beschreibung");
            this.preisAlt = o.getString("preisAltString");
            this.preisNeu = o.getString("preisNeuString");
            this.picUrl = o.getString("picUrl");
            this.url = o.getString("url");
        } catch (JSONException e) {
            Log.e("MYLOG", "ANGEBOT PARSE ERROR", e);
        }
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getTitel() {
        return titel;
    }

    public void setTitel(String titel) {
        this.titel = titel;
    }

    public Integer getHaendlerId() {
        return haendlerId;
    }

    public void setHaendlerId(Integer haendlerId) {
        this.haendlerId = haendlerId;
    }

    public String getHaendlername() {
        return haendlername;
    }

    public void setHaendlername(String haendlername) {
        this.haendlername = haendlername;
    }

    public String getBeschreibung() {
        return beschreibung;
    }

    public void setBeschreibung(String beschreibung) {
        this.beschreibung = beschreibung;
    }

    public String getPreisAlt() {
        return preisAlt;
    }

    public void setPreisAlt(String preisAlt) {
        this.preisAlt = preisAlt;
    }

    public String getPreisNeu() {
        return preisNeu;
    }

    public void setPreisNeu(String preisNeu) {
        this.preisNeu = preisNeu;
    }

    /**
     * The result is simple concatenation: base "B/" with picUrl "x.jpg" gives "B/x.jpg", and an
     * unset picUrl gives "B/null".
     */
    public String getPicUrl(String mainUrlImages) {
        return mainUrlImages + picUrl;
    }

    public void setPicUrl(String picUrl) {
        this.picUrl = picUrl;
    }

    /**
     * Returns the title, which is null when parsing stopped before the "name" key.
     */
    @Override
    public String toString() {
        return this.getTitel();
    }


}
