/*
 * Sends a JSON body by POST on an AsyncTask background thread and passes the response text, with
 * the request params, to an onPostSuccess listener on the main thread. A 200 status returns the
 * raw body. Any other status, and any exception, is wrapped as a JSON object with a single Error
 * field, so the listener is called on failures too. https and http URLs go through the same steps
 * and differ only in the connection cast.
 */
package com.quarilor.persianonly;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class jsonPost extends AsyncTask<jsonPostParams, Void /*progress*/, String> {

    private onPostSuccess listener;
    /**
     * Held per instance; an AsyncTask executes once, so each request needs a new jsonPost.
     */
    private String result = "";
    /**
     * Saved here so onPostExecute can return the same params to the listener.
     */
    private jsonPostParams oParams;

    public jsonPost(onPostSuccess l) {
        listener = l;
    }

    @Override
    protected String doInBackground(jsonPostParams... params) {
        try {
            oParams = params[0];
            String urlString = params[0].strURL;
            URL url = new URL(urlString);
            HttpURLConnection urlConnection;
            if (url.getProtocol().equals("https")) {
                urlConnection = (HttpsURLConnection) url.openConnection();
                urlConnection.setDoOutput(true);
                urlConnection.setDoInput(true);
                // The same millisecond value bounds both connecting and each read.
                urlConnection.setConnectTimeout(params[0].intTimeout);
                urlConnection.setReadTimeout(params[0].intTimeout);
                urlConnection.setRequestProperty("Content-Type", "application/json");
                urlConnection.setRequestProperty("Accept", "application/json");
                urlConnection.setRequestMethod("POST");

                // The body is written in the platform default charset, which on Android is UTF-8.
                OutputStreamWriter out = new OutputStreamWriter(
                        urlConnection.getOutputStream());
                out.write(params[0].oJSON.toString());
                out.flush();
                out.close();
                StringBuilder sb = new StringBuilder();
                // Only 200 counts as success; a 201 or other status, even 2xx, goes to the Error
                // branch.
                if (urlConnection.getResponseCode() == 200) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(
                            urlConnection.getInputStream(), "utf-8"));
                    String line = null;
                    while ((line = in.readLine()) != null) {
                        // readLine drops line endings, so "\n" is added back; even a one-line body
                        // ends with a newline.
                        sb.append(line + "\n");
                    }
                    in.close();
                    result = sb.toString();
                } else {
                    // A status with no body, such as 204, has no error stream; its status line
                    // stands in for the body.
                    InputStream errorStream = urlConnection.getErrorStream();
                    if (errorStream == null)
                        errorStream = new ByteArrayInputStream((urlConnection.getResponseCode() + " "
                                + urlConnection.getResponseMessage()).getBytes("utf-8"));
                    BufferedReader in = new BufferedReader(new InputStreamReader(
                            errorStream, "utf-8"));
                    String line = null;
                    while ((line = in.readLine()) != null) {
                        sb.append(line + "\n");
                    }
                    in.close();
                    result = sb.toString();
                    // Example: a 500 with body oops becomes {"Error":"oops\n"}.
                    JSONObject oError = new JSONObject();
                    oError.put("Error", result);
                    result = oError.toString();
                }
                urlConnection.disconnect();
            } else {
                // Same steps as the https branch, over a plain HttpURLConnection.
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setDoOutput(true);
                urlConnection.setDoInput(true);
                urlConnection.setConnectTimeout(params[0].intTimeout);
                urlConnection.setReadTimeout(params[0].intTimeout);
                urlConnection.setRequestProperty("Content-Type", "application/json");
                urlConnection.setRequestProperty("Accept", "application/json");
                urlConnection.setRequestMethod("POST");
                OutputStreamWriter out = new OutputStreamWriter(
                        urlConnection.getOutputStream());
                out.write(params[0].oJSON.toString());
                out.flush();
                out.close();
                StringBuilder sb = new StringBuilder();
                if (urlConnection.getResponseCode() == 200) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(
                            urlConnection.getInputStream(), "utf-8"));
                    String line = null;
                    while ((line = in.readLine()) != null) {
                        sb.append(line + "\n");
                    }
                    in.close();
                    result = sb.toString();
                } else {
                    // A status with no body, such as 204, has no error stream; its status line
                    // stands in for the body.
                    InputStream errorStream = urlConnection.getErrorStream();
                    if (errorStream == null)
                        errorStream = new ByteArrayInputStream((urlConnection.getResponseCode() + " "
                                + urlConnection.getResponseMessage()).getBytes("utf-8"));
                    BufferedReader in = new BufferedReader(new InputStreamReader(
                            errorStream, "utf-8"));
                    String line = null;
                    while ((line = in.readLine()) != null) {
                        sb.append(line + "\n");
                    }
                    in.close();
                    result = sb.toString();
                    JSONObject oError = new JSONObject();
                    oError.put("Error", result);
                    result = oError.toString();
                }
                urlConnection.disconnect();
            }
        } catch (Exception ex) {
            // Covers timeouts, bad URLs and I/O failures at any step before a result was assigned.
            try {
                JSONObject oError = new JSONObject();
                oError.put("Error", ex.getMessage());
                result = oError.toString();
            } catch (JSONException e) {
                // Fixed fallback used when even the error object cannot be built.
                result = "{\"Error\":\"connection error\"}";
            }
        }
        return result;
    }

    @Override
    protected void onPostExecute(String s) {
        listener.onPostSuccess(s, oParams);
    }
}
