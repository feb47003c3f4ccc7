/*
 * Runs the app's start-up handshake with a backend over a list of candidate server addresses, then
 * passes the result to a page in a WebView. startAuth probes the addresses in order through
 * tryToTestConnection. Each asynchronous jsonPost reply returns through onPostSuccess, which hands
 * it either to a page JavaScript function or to jsonCallBack, and jsonCallBack drives the chain:
 * address probe, API key fetch, token or device check in onGetKeys, then startDevice. When there
 * is no network or no address answers, the device JSON saved on disk is replayed instead. State is
 * shared through Common (current URL, address lists, API keys, device settings), through files,
 * and through isAppStarted, which lets startDevice complete once until setSub clears it.
 */
package com.quarilor.persianonly;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Arrays;
import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every request this class starts passes this instance to jsonPost as the listener, so all replies
 * come back through onPostSuccess.
 */
public class glAuth implements onPostSuccess {

    /**
     * When true, a successful probe points Common.strURL at a fixed test endpoint instead of the
     * probed address's authMobile.aspx.
     */
    public boolean isInTestMode = false;
    public WebView oWebView = null;

    // region Initialization

    private Context mContext;
    /**
     * Device JSON that getDevice returns to the page; after startDevice it holds the resp object
     * with its keys removed, and setDevice can overwrite it.
     */
    private String strDeviceJSON = "";
    /**
     * Limits getAuthKeys to three requests before it falls back to the stored device; jsonCall
     * resets it to zero.
     */
    private int numberOfTries  = 0;

    /**
     * Set only at the end of a complete startDevice; both startDevice and startAppWithStoredDevice
     * return early while it is true.
     */
    public boolean isAppStarted = false;
    private String strCallBack = "glAuth";
    public String strKey = "";
    public String strPW = "";

    /**
     * Holds "wifi", "lte" or "noConnection" once the constructor runs; onNetworkChange compares
     * new values against it.
     */
    private String networkStatus = "notKnown";
    /**
     * Hashtable is synchronized, which matters because WebView calls JavascriptInterface methods
     * on a background thread.
     */
    private Hashtable<String, String> sessionValues = new Hashtable<>();

    /**
     * Bound to the main looper so WebView and activity calls can be posted to the UI thread.
     */
    private Handler mHandler;

    /**
     * Counts hostname-verification retries of the current address and returns to zero when the
     * probe moves on or succeeds.
     */
    private int intRetries = 0;

    /**
     * Saved address lists are loaded before any probe, and the network status is captured so the
     * first onNetworkChange has something to compare against.
     */
    glAuth(Context context, WebView oWeb) {
        mContext = context;
        mHandler = new Handler(mContext.getMainLooper());
        oWebView = oWeb;
        initIPArrays();
        networkStatus = getNetworkStatus();
    }
    // endregion Initialization

    // region Connection
    public void onNetworkChange(String strNewStatus) {
        // Repeated reports of the same status do nothing.
        if (!networkStatus.equals(strNewStatus)) {
            if (networkStatus.equals("noConnection")) {
                // Only a change away from noConnection refetches the API keys, so reconnecting
                // refreshes Common.pk and Common.ps.
                getAuthKeys("getOnlyAuthKeys");
            }
            networkStatus = strNewStatus;
        }
    }

    public void startAuth() {
        // Probing starts at address index 0; without a connected network the offline path runs at
        // once.
        if(isNetworkAvailableCheck()){
            tryToTestConnection(0);
        } else{
            onConnectionFailed();
        }
    }

    private boolean isNetworkAvailableCheck() {
        ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no default network, which counts as
        // unavailable.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    private String getNetworkStatus() {
        ConnectivityManager conMan = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiNetwork = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mobileNetwork = conMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        boolean isWiFi = (wifiNetwork != null && wifiNetwork.isConnected());
        boolean isMobile = (mobileNetwork != null && mobileNetwork.isConnected());
        // WiFi wins when both are connected; for example WiFi off and mobile connected gives
        // "lte".
        return (isWiFi) ? "wifi" : ((isMobile) ? "lte" : "noConnection");
    }

    private void onConnectionFailed() {
        // The message carries its own quotes because callJS pastes parameters into the JavaScript
        // call as they are.
        callJS("oPage.showConnectionError", "'Failed to connect. Trying offline mode ...'");
        // Marking every address "yes" again means the next startAuth probes all five instead of
        // skipping the ones that failed this time.
        resetIpStatus();
        startAppWithStoredDevice();
    }

    private void tryToTestConnection(final int intCurrent) {

        // Only indexes 0 to 4 are probed, matching the five status entries; reaching 5 means every
        // address was skipped or failed.
        if (intCurrent < 5) {

            // trim is needed because saved lists use ", " separators, so split(",") leaves leading
            // spaces; with statuses "yes, no, yes, yes, yes", index 1 is skipped.
            if (Common.arIPStatus[intCurrent].trim().equalsIgnoreCase("no")) {
                tryToTestConnection(intCurrent + 1);
            } else {
                // Setting the global URL here is what later calls use; the success path rewrites
                // getParams.aspx to authMobile.aspx.
                Common.strURL = Common.arIPs[intCurrent] + "/getParams.aspx";
                // Index is passed as a bare number, which is valid JavaScript as it stands.
                callJS("oPage.showAttempt", "" + intCurrent);
                try {
                    JSONObject jsonData = getDeviceParamsJSON();
                    // The device-parameters body is reused with its action replaced by refreshIPs.
                    jsonData.remove("action");
                    jsonData.put("action", "refreshIPs");
                    // The lists are sent as joined text; Arrays.toString of {"a","b"} gives "[a,
                    // b]", which becomes "a, b".
                    jsonData.put("IPs", Arrays.toString(Common.arIPs).replace("[", "").replace("]", ""));
                    jsonData.put("IpStatus", Arrays.toString(Common.arIPStatus).replace("[", "").replace("]", ""));
                    // The index rides in the request parameters so the onTryConnect reply knows
                    // which address it answered.
                    jsonPostParams postParams = new jsonPostParams(intCurrent, 5000, Common.strURL, jsonData, "onTryConnect");
                    new jsonPost(glAuth.this).execute(postParams);
                } catch (Exception e) {
                    // When building the request throws, the exception is only logged and no
                    // request is sent, so no reply comes back to continue the probe.
                    Common.Log("tryToTestConnection error: ", e.getMessage());
                }
            }
        } else {
            // Running out of addresses falls through to the offline path.
            onConnectionFailed();
        }
    }

    private void initIPArrays() {

        String IPs = getFileContent(Common.fileIPs);
        // A missing or unreadable file gives "" through getFileContent, so the defaults in Common
        // stay.
        if (IPs.length() > 0) {
            String[] arIPs = IPs.split(",");
            // A list is accepted only when it has exactly six addresses; any other count keeps the
            // current array.
            if (arIPs.length == 6) {
                Common.arIPs = arIPs;
            }
        }

        String IPStatus = getFileContent(Common.fileIPStatus);
        if (IPStatus.length() > 0) {
            String[] arIPStatus = IPStatus.split(",");
            // Statuses are accepted only when there are exactly five, one for each probed index.
            if (arIPStatus.length == 5) {
                Common.arIPStatus = arIPStatus;
            }
        }
    }

    public void getAuthKeys(String callbackJava) {

        try {
            if(numberOfTries < 3){
                numberOfTries++;
                JSONObject jsonData = getDeviceParamsJSON();
                jsonData.remove("action");
                jsonData.put("action", "getKeys");
                jsonPostParams postParams = new jsonPostParams(10000, Common.strURL.toLowerCase().replace("authmobile.aspx", "getparams.aspx"), jsonData, callbackJava);
                new jsonPost(glAuth.this).execute(postParams);
            }
            else{
                // After three tries the app starts from the saved device JSON, if there is one.
                startAppWithStoredDevice();
            }
        } catch (Exception e) {
        }
    }

    private void resetIpStatus() {
        // The same array is both saved and made current, so memory and file match.
        String[] arIPs = new String[]{ "yes", "yes", "yes", "yes", "yes" };
        saveArrayToFile(arIPs, Common.fileIPStatus);
        Common.arIPStatus = arIPs;
    }
    // endregion

    private void onGetKeys() {
        // Any parse failure below leaves iDeviceStatus at 1, so the token-check or registration
        // path runs.
        strDeviceJSON = "";
        int iDeviceStatus = 1;
        JsonObject jObj = new JsonObject();
        try {
            strDeviceJSON = new FileHandler(Common.fileDev, mContext).read();
            if (strDeviceJSON.length() > 0) {
                jObj = new JsonParser().parse(strDeviceJSON).getAsJsonObject();
                // DevStored is the millisecond timestamp added to resp when a checkLogin reply is
                // saved.
                long lDeviceStored = Long.parseLong(jObj.get("resp").getAsJsonObject().get("DevStored").getAsString());
                long lTimeOffset = Math.round((System.currentTimeMillis() - lDeviceStored) / 1000);
                int intIsMacBanned = Integer.parseInt(jObj.get("resp").getAsJsonObject().get("devicebox").getAsJsonObject().get("deviceID").getAsString());
                // The saved device is replayed only when fewer than one second has passed since
                // DevStored and the parsed deviceID is above 100.
                iDeviceStatus = (lTimeOffset < 1 && intIsMacBanned > 100) ? 0 : 1;
            }
        } catch (Exception e) {
            Common.Log("parseStoredDevice", e.getMessage());
        }

        if (iDeviceStatus == 0) {
            startDevice(jObj);
        } else {
            // Null means the password or token file is empty or unreadable.
            JSONObject jsonData = getJsonKeys();
            if (jsonData == null) {
                // Without saved keys, a full device-parameter request registers the device, and
                // its reply comes back as checkLogin.
                getDeviceObjectWithDeviceParams(); // creates new device
            } else{
                // Saved token and pw are sent with the checkTokens action, and the reply is
                // handled by the same checkLogin branch as a registration.
                jsonData = Common.addAPIKeys(jsonData, "checkTokens");
                try {
                    jsonData.put("gmt", "" + Common.getTimeZoneOffset());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                jsonPostParams postParams = new jsonPostParams(10000, Common.strURL, jsonData, "checkLogin");
                new jsonPost(glAuth.this).execute(postParams);
            }
        }
    }

    public void getDeviceObjectWithDeviceParams() {
        try {
            JSONObject jsonData = getDeviceParamsJSON();
            jsonPostParams postParams = new jsonPostParams(10000, Common.strURL, jsonData, "checkLogin");
            new jsonPost(glAuth.this).execute(postParams);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private String getCommonPropertyString(String param_key, String value_default) {
        String value_result = value_default;
        try {
            // Reads devicebox.Settings.<key> from the current device JSON; a missing part of that
            // path throws and the default is returned.
            value_result = Common.deviceJSON.get("devicebox").getAsJsonObject().get("Settings").getAsJsonObject().get(param_key).getAsString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value_result;
    }

    private Integer getCommonPropertyInteger(String param_key, int value_default) {
        Integer value_result = value_default;
        try {
            value_result = Common.deviceJSON.get("devicebox").getAsJsonObject().get("Settings").getAsJsonObject().get(param_key).getAsInt();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value_result;
    }

    private double getCommonPropertyDouble(String param_key, double value_default) {
        double value_result = value_default;
        try {
            value_result = Common.deviceJSON.get("devicebox").getAsJsonObject().get("Settings").getAsJsonObject().get(param_key).getAsDouble();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value_result;
    }

    private void startAppWithStoredDevice() {
        // Offline replay is skipped once a device has started, so a late failure cannot start the
        // app twice.
        if(isAppStarted) return;
        try {
            strDeviceJSON = new FileHandler(Common.fileDev, mContext).read();
            if (strDeviceJSON.length() > 0) {
                // An empty file or a failed parse leaves the app not started and the page gets no
                // onAuthResult call.
                startDevice(new JsonParser().parse(strDeviceJSON).getAsJsonObject());
            }
        } catch (Exception ex) {
        }
    }

    public void startDevice(JsonObject jsonData) {
        try
        {
            // Guard is inside the try, so repeated calls after a start return without side
            // effects.
            if(isAppStarted) return;
            JsonObject jObj = jsonData.get("resp").getAsJsonObject();
            try {
                // Keys are saved to their files before being stripped, so getJsonKeys can find
                // them on the next launch.
                refreshStoredKeys(jObj);
                // Removing keys changes the passed object, so strDeviceJSON and the page callback
                // carry no keys.
                jObj.remove("keys");
            } catch (Exception e) {
                e.printStackTrace();
            }

            strDeviceJSON = jObj.toString();
            try {
                // Common.deviceJSON must be set before the getters run, because they read from it;
                // each setting keeps its current value when missing.
                Common.deviceJSON = jObj;
                Common.BannerAdID = getCommonPropertyString("BannerAdID", Common.BannerAdID);
                Common.InterstitialAdID = getCommonPropertyString("InterstitialAdID", Common.InterstitialAdID);
                Common.AdSenseURL = getCommonPropertyString("AdSenseURL", Common.AdSenseURL);
                Common.vodPreroll = getCommonPropertyString("vodPreroll", Common.vodPreroll);
                Common.livePreroll = getCommonPropertyString("livePreroll", Common.livePreroll);
                Common.vodMidroll = getCommonPropertyString("vodMidroll", Common.vodMidroll);
                Common.midrollDefault = getCommonPropertyString("midrollDefault", Common.midrollDefault);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Ad setup touches the activity, so it is posted to the main thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((MainActivity) mContext).setUpAds();
                }
            });

            // onAuthResult is the page function called; callBackJS serializes the resp object.
            callBackJS(new jsonPostParams(15000, "", null, "onAuthResult", ""), jObj);
            // Any exception earlier in the method leaves this false, so a later attempt can still
            // start the device.
            isAppStarted = true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public void refreshStoredKeys(JsonObject jObj) {
        try {
            // Both writes need resp.keys.pw and resp.keys.token; if pw is missing, neither file is
            // written.
            new FileHandler(Common.filePass, mContext).write(jObj.get("keys").getAsJsonObject().get("pw").getAsString());
            new FileHandler(Common.fileKey, mContext).write(jObj.get("keys").getAsJsonObject().get("token").getAsString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public JSONObject getDeviceParamsJSON() {
        deviceProperties devProp = Common.getDeviceProperties(mContext);
        // Starts from the API keys and the checkNewDevice action, which callers replace when they
        // need another action.
        JSONObject paramsData = Common.addAPIKeys(new JSONObject(), "checkNewDevice");
        try {
            paramsData.put("applicationType", "" + Common.applicationType);
            paramsData.put("deviceType", "" + Common.deviceType);
            paramsData.put("appVersion", Common.appVersion);
            paramsData.put("gmt", "" + Common.getTimeZoneOffset());
            paramsData.put("deviceFirmware", devProp.deviceFirmware);
            paramsData.put("deviceInfo", devProp.deviceInfo);
            paramsData.put("deviceModel", devProp.deviceModel);
            paramsData.put("appName", Common.appName);
            String strMacAddress = new FileHandler(Common.fileMac, mContext).read();
            // Values saved by setSub win only when longer than five characters; shorter or empty
            // files fall back to the device's own values.
            if (strMacAddress.length() > 5) {
                paramsData.put("macAddress", strMacAddress);
            } else {
                paramsData.put("macAddress", devProp.macAddress);
            }
            String strSerialNumber = new FileHandler(Common.fileSerial, mContext).read();
            if (strSerialNumber.length() > 5) {
                paramsData.put("serialNumber", strSerialNumber);
            } else {
                paramsData.put("serialNumber", devProp.serialNumber);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return paramsData;
    }

    public JSONObject getJsonKeys() {
        JSONObject jsonKeys = new JSONObject();
        try {
            FileHandler file = new FileHandler(Common.filePass, mContext);
            String strPW = file.read();

            // Either file being empty throws on purpose, so the catch turns both cases into a null
            // result.
            if (strPW.length() == 0) {
                throw new Exception("Pass is empty");
            }

            file = new FileHandler(Common.fileKey, mContext);
            String strToken = file.read();

            if (strToken.length() == 0) {
                throw new Exception("Key is empty");
            }

            jsonKeys.put("token", strToken);
            jsonKeys.put("pw", strPW);
        } catch (Exception e) {
            jsonKeys = null;
        }

        return jsonKeys;
    }

    // region Reset functionality
    private void runOnUiThread(Runnable task) {
        // Posting through the main-looper handler runs the task on the UI thread in post order.
        mHandler.removeCallbacks(task);
        mHandler.post(task);
    }

    /**
     * Deleting the device, password and token files makes the next onGetKeys register the device
     * again.
     */
    private void resetDeviceData() {
        FileHandler file = new FileHandler(Common.fileDev, mContext);
        file.delete();

        file = new FileHandler(Common.filePass, mContext);
        file.delete();

        file = new FileHandler(Common.fileKey, mContext);
        file.delete();
    }
    // endregion Reset functionality

    // region JavascriptInterface functionality

    @JavascriptInterface
    public void setSess(String strKey, String strValue) {
        // Hashtable rejects null keys and values, so a null argument throws out to the caller.
        if (sessionValues.containsKey(strKey)) {
            sessionValues.remove(strKey);
        }
        sessionValues.put(strKey, strValue);
    }

    @JavascriptInterface
    public String getSess(String strKey) {

        // Missing keys give "", and a null key throws inside the try, which also gives "".
        String strValue = "";

        try {
            if (sessionValues.containsKey(strKey)) {
                strValue = sessionValues.get(strKey);
            }
        } catch (Exception ignore) {
        }
        return strValue;
    }

    @JavascriptInterface
    public void delSess(String strKey) {

        try {
            if (sessionValues.containsKey(strKey)) {
                sessionValues.remove(strKey);
            }
        } catch (Exception ignore) {
        }
    }

    @JavascriptInterface
    public void setCoo(String fileName, String fileData) {
        // Files are named by the page; with no catch here, write errors go back to the JavaScript
        // caller.
        new FileHandler(fileName, mContext).write(fileData);
    }

    @JavascriptInterface
    public String getCoo(String fileName) {
        // Returns null when reading fails, unlike getFileContent, which returns "".
        String fileData = null;
        try {
            FileHandler file = new FileHandler(fileName, mContext);
            fileData = file.read();
        } catch (Exception ignore) {
        }

        return fileData;
    }

    @JavascriptInterface
    public String getCooText(String fileName) {
        String fileData = null;
        try {
            FileHandler file = new FileHandler(fileName, mContext);
            fileData = file.readText();
        } catch (Exception ignore) {
        }

        return fileData;
    }

    @JavascriptInterface
    public void delCoo(String fileName) {
        try {
            new FileHandler(fileName, mContext).delete();
        } catch (Exception ignore) {
        }
    }

    @JavascriptInterface
    public void resetData() {
        try {
            resetDeviceData();
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }
    }

    @JavascriptInterface
    public void jsonCall(String strCall, String onSuccess, String onError) {
        try {
            // A page-initiated call resets the getAuthKeys limit, so a later connection loss gets
            // three fresh key fetches.
            numberOfTries = 0;
            String strURL = Common.strURL;
            JSONObject jsonData = Common.getJSONFromQuery(strCall);
            // JavaScript callback names are passed, so onPostSuccess routes the reply to
            // callBackJS.
            jsonPostParams postParams = new jsonPostParams(10000, strURL, jsonData, onSuccess, onError);
            new jsonPost(glAuth.this).execute(postParams);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public String getDevice() {
        return strDeviceJSON;
    }

    @JavascriptInterface
    public String getImgRoot() {
        String strRoot = Common.strURL.replace("authMobile.aspx", "");
        if(strRoot.indexOf("www") < 0)  strRoot = strRoot.replace("https", "http");
        return strRoot + "web" ;
    }

    @JavascriptInterface
    public void setDevice(String device) {
        strDeviceJSON = device;
    }

    @JavascriptInterface
    public void setCallBack(String strCall) {
        strCallBack = strCall;
    }

    @JavascriptInterface
    public void setSub(String strMacAddress, String strSerialNumber) {
        // Saves new subscription identifiers that getDeviceParamsJSON prefers, then restarts
        // authentication.
        setSubscription(strMacAddress, strSerialNumber);
    }

    private void setSubscription(final String strMacAddress, final String strSerialNumber) {
        new FileHandler(Common.fileMac, mContext).write(strMacAddress);
        new FileHandler(Common.fileSerial, mContext).write(strSerialNumber);
        // Blanking the device and password files makes onGetKeys skip the saved device and, with
        // an empty password, register again.
        new FileHandler(Common.fileDev, mContext).write("");
        new FileHandler(Common.filePass, mContext).write("");
        // Clearing the flag lets the new authentication reach startDevice.
        isAppStarted = false;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((MainActivity) mContext).oAdMobBanner.hide();
            }
        });
        // The whole probe chain runs again from address index 0.
        startAuth();
    }
    // endregion JavascriptInterface functionality

    // region Helpers
    private String getFileContent(String fileName) {
        // Read failures give "", which callers treat as no saved value.
        String sFileContent = "";
        try {
            sFileContent = new FileHandler(fileName, mContext).read();
        } catch (Exception ignored) {
        }

        return sFileContent;
    }

    private void saveArrayToFile(String[] arValue, String fileName) {
        // Saved as "a, b, c" with ", " separators; readers split on commas and trim.
        String strValue = Arrays.toString(arValue);
        strValue = strValue.replace("[", "").replace("]", "");
        new FileHandler(fileName, mContext).write(strValue);
    }

    private void callJS(final String functionName, final String functionParams) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if(functionName.equals("oDS.getItemsCallBack")) {
                    try{
                        // Parameters are pasted as they are, so callers must pass valid JavaScript
                        // expressions such as JSON text or quoted strings.
                        String strCallThis = "javascript:" + functionName + "(" + functionParams + ")";

                        oWebView.loadUrl(strCallThis);

                    } catch(Exception e) {
                        Common.Log("ParamsEncodeError", e.getMessage());
                    }
                }else{
                    String strCallThis = "javascript:" + functionName + "(" + functionParams + ")";
                    oWebView.loadUrl(strCallThis);
                }

            }
        });
    }

    private void callBackJS(jsonPostParams postParams, JsonObject jsonData) {
        try {
            String strFunctionName = postParams.onSuccess;
            String strFunctionParams;
            try {
                // A non-empty top-level Error switches to the error callback; when Error is
                // missing, get returns null and the catch keeps onSuccess.
                if (jsonData.get("Error").getAsString().length() > 0) {
                    strFunctionName = postParams.onError;
                }
            } catch (Exception ignore) {
            }
            // Gson output of the object is a JavaScript object literal that can be passed straight
            // in as the argument.
            strFunctionParams = new GsonBuilder().create().toJson(jsonData);
            callJS(strFunctionName, strFunctionParams);
        } catch (Exception ex) {
            Common.Log("callBackJS: ", ex.getMessage());
        }
    }
    // endregion Helpers

    // region jsonCallBack
    private void jsonCallBack(jsonPostParams postParams, JsonObject jsonData) {
        // ip test call back functionality

        if(postParams.onSuccessJava == "onTryConnect") {

                    // Success is recognised by the catch: a reply without a top-level Error throws
                    // on getAsString and lands in the success branch below.
                    try {

                        Common.Log("onTryConnect", jsonData.toString());

                        int intIndex = postParams.tryConnectCount;

                        String strError = jsonData.get("Error").getAsString();

                        // Hostname errors retry the same index: intRetries goes 0 to 1 to 2, and
                        // the third such error marks the address "no" and moves on.
                        if((strError.contains("Hostname") && strError.contains("not verified")) && intRetries < 2) {
                            intRetries++;
                        } else {
                            intRetries = 0;
                            Common.arIPStatus[intIndex] = "no";
                            intIndex++;
                        }

                        // Each reply starts the next probe, so probes run one after another rather
                        // than in parallel.
                        tryToTestConnection(intIndex); // recursive proc

                    } catch (Exception e) {
                        intRetries = 0;
                        Common.Log("On try Connect", "Couldn't find error in Connection at attempt:" + intRetries);
                        // we got our response
                        try {
                            int intIndex = postParams.tryConnectCount;
                            // The answering address is marked usable before the reply's address
                            // list is applied.
                            Common.arIPStatus[intIndex] = "yes";

                            JsonArray jArray = jsonData.getAsJsonArray("resp");
                            // Only a six-entry resp array replaces the addresses, and
                            // resetIpStatus then marks all five "yes".
                            if (jArray.size() == 6) {
                                for (int i = 0; i < 6; i++) {
                                    Common.arIPs[i] = jArray.get(i).getAsString();
                                }
                                resetIpStatus();
                            }

                            // write to file and update possible var
                            saveArrayToFile(Common.arIPs, Common.fileIPs);
                            // Both lists are saved so initIPArrays restores them on the next
                            // launch.
                            saveArrayToFile(Common.arIPStatus, Common.fileIPStatus);

                        } catch (Exception newErr) {
                            Common.Log("array", newErr.getMessage());
                        }

                        if (isInTestMode) {
                            Common.strURL = "http://172.25.250.159/samsungssl/authMobile.aspx";
                        } else {
                           // Turns the probed getParams URL into the auth endpoint used by later
                           // calls.
                           Common.strURL = Common.strURL.replace("getParams.aspx", "authMobile.aspx");// put a value in global
                        }

                        // Key fetch continues the chain; its reply comes back as getAuthKeys and
                        // then runs onGetKeys.
                        getAuthKeys("getAuthKeys");
                    }
        }

        // Used after reconnecting or losing a connection: API keys are refreshed and nothing else
        // runs.
        if (postParams.onSuccessJava == "getOnlyAuthKeys") {
            try {
                Common.pk = jsonData.getAsJsonArray("resp").get(0).getAsJsonObject().get("APIKey").getAsString();
                Common.ps = jsonData.getAsJsonArray("resp").get(0).getAsJsonObject().get("APIPassword").getAsString();
            } catch (Exception e) {
            }
        }

        // Keys come from the first element of the resp array; if either field is missing,
        // onGetKeys is not reached.
        if (postParams.onSuccessJava == "getAuthKeys") {
            // get keys and then call onGetKeys() to authenticate
            try {
                Common.pk = jsonData.getAsJsonArray("resp").get(0).getAsJsonObject().get("APIKey").getAsString();
                Common.ps = jsonData.getAsJsonArray("resp").get(0).getAsJsonObject().get("APIPassword").getAsString();
                onGetKeys();
            } catch (Exception e) {
               e.printStackTrace();
            }
        }

        // A reply from registration or token check; error replies go to the page through
        // isResponseError instead.
        if (postParams.onSuccessJava == "checkLogin") {
            try {
                boolean hasError = isResponseError(jsonData);
                if (!hasError) {
                    long lDeviceStored = System.currentTimeMillis();
                    // The save time is added to resp so onGetKeys can measure the age of the saved
                    // device.
                    jsonData.get("resp").getAsJsonObject().addProperty("DevStored", "" + lDeviceStored);

                    FileHandler file = new FileHandler(Common.fileDev, mContext);
                    // Saved before startDevice strips the keys, so the file keeps them for offline
                    // replay.
                    file.write(jsonData.toString());

                    startDevice(jsonData);
                }
            } catch (Exception err) {
               err.printStackTrace();
            }
        }
    }

    private boolean isResponseError(JsonObject jsonData) {

        boolean hasError = false;
        String errorMessage="";
        try{
            // This checks resp.Error, while callBackJS picks its callback from the top-level Error
            // field.
            errorMessage = jsonData.get("resp").getAsJsonObject().get("Error").getAsString();
            if (errorMessage.length() > 0) {
                hasError = true;
                // An auth error is reported to the page as onAuthResult and the device is not
                // started.
                callBackJS(new jsonPostParams(15000, "", null, "onAuthResult",""), jsonData);
            }
        } catch(Exception ex) {
        }

        return hasError;
    }

    @Override
    public void onPostSuccess(String strResults, jsonPostParams postParams) {
        // this is our jsonPost callback method
        try {

            // An empty reply becomes an Error object, so it follows the same error handling as a
            // server error.
            if(strResults == null || strResults.length() == 0){
                strResults = "{\"Error\":\"null value\"}";
            }

            JsonObject jsonData = new JsonObject();

            try{
                jsonData = new JsonParser().parse(strResults).getAsJsonObject();
                if(jsonData.has("Error"))
                {
                    String sError = jsonData.get("Error").getAsString();
                    // A message containing "connect" after its first character counts as a
                    // connection loss.
                    boolean hasConnectionLoss = sError.indexOf("connect") > 0;
                    if(hasConnectionLoss){
                        String strUrl = postParams.strURL;
                        // Probe and key-fetch URLs are excluded, so their own failures still reach
                        // jsonCallBack and cannot restart key fetching.
                        if(strUrl.toLowerCase().indexOf("ip.aspx") < 0 && strUrl.toLowerCase().indexOf("getparams.aspx") < 0) {
                            Common.pk = "";
                            Common.ps = "";
                            getAuthKeys("getOnlyAuthKeys");
                            // The reply is dropped after the key refetch; its callbacks are not
                            // called.
                            return;
                        }
                    }
                }
            }catch(Exception e){
            }

            // A non-empty JavaScript callback name sends the reply to the page; otherwise
            // jsonCallBack handles it by its Java callback name.
            if(postParams.onSuccess.length() > 0) {
                callBackJS(postParams, jsonData);
            } else {
                jsonCallBack(postParams,jsonData);
            }

        } catch (Exception ex) {
            Common.Log("JSONException: ", "onPostSuccessglauth: " + ex.getMessage());
        }
    }
    // endregion jsonCallBack
}
