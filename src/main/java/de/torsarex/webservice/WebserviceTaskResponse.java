package de.torsarex.webservice;

/**
 * asynchroner einstiegspunkt für die auswertung der antwort des servers. es wird ein AsynchTask ausgeführt,
 * der den server anruft. das ergebnis wird hier asynchron zurückgeliefert.
 * **/
public interface WebserviceTaskResponse<T> {
    /**
     * Called on the UI thread with the executed client, also when the request failed.
     */
    public void response(RestClient<T> result);
}
