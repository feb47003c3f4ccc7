/*
 * Carries one POST request's settings for jsonPost: target URL, JSON body, timeout in milliseconds
 * and callback strings that come back with the result.
 */
package com.quarilor.persianonly;

import org.json.JSONObject;

public final class jsonPostParams {

    /**
     * Each constructor overwrites this default.
     */
    public int intTimeout = 15000;
    public String strURL = "";
    public String onSuccess = "";
    public String onSuccessJava = "";
    public String onError = "";
    public JSONObject oJSON = new JSONObject();
    /**
     * Set only by the first constructor; the others leave it at 0.
     */
    public int tryConnectCount = 0;

    jsonPostParams(int iTryConnectCount, int iTimeout, String surl, JSONObject objJSON, String sOsuccessJava) {
        tryConnectCount = iTryConnectCount;
        intTimeout = iTimeout;
        strURL = surl;
        oJSON = objJSON;
        onSuccessJava = sOsuccessJava;
    }
    jsonPostParams(int iTimeout, String surl, JSONObject objJSON, String sOsuccessJava) {
        intTimeout = iTimeout;
        strURL = surl;
        oJSON = objJSON;
        onSuccessJava = sOsuccessJava;
    }

    /**
     * The only constructor that fills onSuccess and onError; the others fill onSuccessJava.
     */
    jsonPostParams(int iTimeout, String surl, JSONObject objJSON, String sOsuccess, String sOerror) {
        intTimeout = iTimeout;
        strURL = surl;
        oJSON = objJSON;
        onSuccess = sOsuccess;
        onError = sOerror;
    }
}
