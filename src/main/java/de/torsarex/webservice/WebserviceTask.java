package de.torsarex.webservice;

import android.os.AsyncTask;

/**
 * universelle klasse, um anfragen an den server asynchron auszuführen.
 * das ergebnis wird in onPostExecute an den WebserviceTaskResponse übergeben.
 * **/
public class WebserviceTask<T> extends AsyncTask<RestClient<T>,String,RestClient<T>> {

    RestClient<T> client;
    WebserviceTaskResponse<T> resp;

    /**
     * Only the client given here runs; arguments passed to execute() are ignored.
     */
    public WebserviceTask(RestClient<T> rc, WebserviceTaskResponse<T> r) {
        super();
        this.resp = r;
        client = rc;
    }

    @Override
    protected RestClient<T> doInBackground(RestClient<T>... params) {
        try {
            // Exceptions are only printed, and the client is returned anyway. Receivers must check
            // getResponseCode and getEntity.
            client.execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return client;
    }

    @Override
    protected void onPostExecute(RestClient<T> result) {
        // Runs on the UI thread, even after a failure.
        this.resp.response(result);
    }
}
