package de.torsarex.webservice;

/**
 * enum für den rest client
 * **/
public enum RequestMethod {
    /**
     * GET sends parameters in the query string, POST sends them as the request body.
     */
    GET,
    POST
}
