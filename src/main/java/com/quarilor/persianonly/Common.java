/*
 * Holds process-wide static state and helpers shared across the app. Playback state, request
 * credentials, ad and server settings and player size live in mutable static fields that any class
 * can read or overwrite. Request JSON is built in two steps: getJSONFromQuery parses a query
 * string into keys, then addAPIKeys stamps on the credentials, action, app name, version and
 * device type. Per-install identifiers live in the private "prefgl" preferences. getSerialNumber
 * and getMac create a random id on first use and return the stored one afterwards, and
 * getDeviceProperties combines them with build information.
 */
package com.quarilor.persianonly;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.gson.JsonObject;

import java.util.Calendar;
import java.util.Random;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class Common {

    /**
     * The private constructor and the eagerly created instance make getInstance return the same
     * object on every call, although every other member shown is static.
     */
    private Common(){

    }
    private static Common instance = new Common();
    public static Common getInstance(){
        return instance;
    }
    /**
     * Static and shared by all callers; it stays null until something assigns one of the states.
     */
    public static PlaybackState mPlaybackState;
    public enum PlaybackState {
        IDLE,
        STARTED,
        STOPPED,
        PAUSED,
        PLAYING,
        END
    }
    public static String appName = "GLWizAndroidMobile";
    public static  String appVersion = "7.1";
    public static int applicationType = 5;
    public static int deviceType = 5;
    /**
     * pk and ps are read at call time by getJsonKeys and addAPIKeys, so they must be assigned
     * before a request object is built for that request to carry them.
     */
    public static String pk = "";
    public static String ps = "";
    public static boolean isInTest = false;
    public static Boolean isPlaybackPaused = false;
    public static JsonObject deviceJSON = new JsonObject();
    public static String BannerAdID = "ca-app-pub-0000000000000000/0000000000";
    public static String InterstitialAdID = "ca-app-pub-0000000000000000/0000000001";
    public static String vodPreroll = "";
    public static String livePreroll = "";
    public static String vodMidroll = "";
    public static String midrollDefault = "";
    public static String strURL = "https://www.backend.example/authMobile.aspx";
    public static String[] arIPs = {
            "https://www.backend.example",
            "https://203.0.113.10",
            "https://203.0.113.11",
            "https://203.0.113.12",
            "https://203.0.113.13",
            "1"
    };
    public static String[] arIPStatus = {
            "yes",
            "yes",
            "yes",
            "yes",
            "yes"
    };
    public static String filePass = "mfpsystem";
    public static String fileKey = "mfksystem";
    public static String fileMac = "mfmacsystem";
    public static String fileSerial = "mfserialsystem";
    public static String fileDev = "mfdevsystem";
    public static String fileIPs = "fileips";
    public static String fileIPStatus = "fileipstatus";
    public static String adPosition = "preroll";
    public static String contentURL = "";
    public static String channelName = "";
    public static String channelTag = "";
    public static String channelID = "";
    public static String channelText = "";
    public static int adNetwork = -1;
    public static String playMode = "";
    public static String AdSenseURL = "https://googleads.g.doubleclick.net/pagead/ads?ad_type=video&client=ca-video-pub-0000000000000000&description_url=http%3A%2F%2Fportal.example&videoad_start_delay=" +
            "0"+
            "&hl=en";
    public static boolean isFullAccess = false;
    public static float Volume = .5f;
    public static String deviceGAID = "";
    public static boolean isInPhonecall = false;
    public static int playerWidth = 720;
    public static int playerHeight = 405;

    /**
     * Returns the default time zone's current UTC offset in whole seconds, including any daylight
     * saving now in effect. For example, UTC+03:30 gives 12600000 ms, which integer division turns
     * into 12600. Any exception yields 0.
     */
    public static int getTimeZoneOffset(){
        int offset = 0;
        try {
            offset = (TimeZone.getDefault().getOffset(Calendar.getInstance().getTime().getTime()))/1000;
        }catch (Exception e){
            e.printStackTrace();
        }
        return offset;
    }


    /**
     * Builds 20 characters, each ' ' plus 0 to 95, so code points run from 32 through 127: a
     * nextInt result of 0 gives a space and 94 gives '~'. A fresh Random is created on each call.
     */
    public static String getRandomString(){
        Random random = new Random();
        StringBuilder prepend = new StringBuilder();
        for (int i = 0; i < 20; i++) {
            prepend.append((char) (' ' + random.nextInt(96)));
        }
        return prepend.toString();
    }

    /**
     * Returns null when the key was never stored. It resolves the same "prefgl" file used by
     * makeItemInShared, getSerialNumber and getMac through the application context, so an activity
     * or a service context reaches the same file.
     */
    public static String getItemFromShared(Context context, String key){
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("prefgl", Context.MODE_PRIVATE);
        return prefs.getString(key, null);

    }

    /**
     * commit writes synchronously, so a read right after this call sees the new value.
     * getSerialNumber and getMac rely on this.
     */
    public static void makeItemInShared(Context context, String strVal, String key){
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("prefgl", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, strVal);
        editor.commit();
    }

    /**
     * A random UUID's 36 characters with its four hyphens removed, leaving 32 hex digits.
     */
    public static String makeUIDString(){
        return UUID.randomUUID().toString().replaceAll("-","");
    }

    /**
     * The first call finds no "serval" value, stores a fresh 32-digit id and reads it back. Every
     * later call returns that stored id, so it stays the same across calls and app restarts.
     */
    public static String getSerialNumber(Context context){
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("prefgl", Context.MODE_PRIVATE);
        String strVal = prefs.getString("serval", null);
        if(strVal == null) {
            makeItemInShared(context, makeUIDString(),  "serval");
            strVal = prefs.getString("serval", null);
        }

        return strVal;
    }

    /**
     * Works the same way as getSerialNumber under the "mcval" key; the returned value is a random
     * id, not a hardware address.
     */
    public static String getMac(Context context){
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("prefgl", Context.MODE_PRIVATE);
        String strVal = prefs.getString("mcval", null);
        if(strVal == null) {
            makeItemInShared(context, makeUIDString(), "mcval");
            strVal = prefs.getString("mcval", null);
        }
        return strVal;
    }

    /**
     * Logs at info level with six dashes prefixed, so the message "hi" is logged as "------hi".
     */
    public static void Log(String tag, String message){
        android.util.Log.i(tag, "------"+message);
    }

    /**
     * Builds {token: pk, pw: ps}. If a put throws, it returns null, and getJSONFromQuery replaces
     * that null with an empty object.
     */
    public static JSONObject getJsonKeys() {
        JSONObject object = new JSONObject();
        try {
            object.put("token", pk);
            object.put("pw", ps);
        } catch (Exception e) {
            object = null;
        }

        return object;
    }

    public static JSONObject getJSONFromQuery(String query){

        // Keeps only the text after the first '?'. With no '?', indexOf returns -1 and -1 + 1 is
        // 0, so the whole string is kept.
        query = query.substring(query.indexOf("?") + 1, query.length());
        String[] params = query.split("&");
        JSONObject json = getJsonKeys();
        if(json == null){
            json = new JSONObject();
        }
        try {
            for (int x = 0; x < params.length; x++) {
                String[] vals = params[x].split("=");
                String value = "";
                // For "f=login&u=", the piece "u=" splits to just ["u"] because split drops
                // trailing empty strings, so vals[1] throws and the value stays "". A pair like
                // "a=b=c" keeps only "b", and a repeated key keeps its last value.
                try{ value = vals[1]; }catch (Exception e){}
                json.put(vals[0], value);
            }

            // If no "f" parameter was parsed, getString throws. The catch then returns the object
            // with the query keys but without the API keys or action.
            json = addAPIKeys(json, json.getString("f"));

        }catch (JSONException ex){ ex.printStackTrace(); }
        return json;
    }

    /**
     * Mutates and returns the same obj, overwriting any existing keys with these names. deviceType
     * is stored as a number and the rest as strings.
     */
    public static JSONObject addAPIKeys(JSONObject obj, String action){
        try {
            obj.put("APIKey", pk);
            obj.put("APIPassword", ps);
            obj.put("action", action);
            obj.put("appVersion", appVersion);
            obj.put("deviceType", deviceType);
            obj.put("appName", appName);
        }catch (JSONException e) {
            e.printStackTrace();
        }
        return obj;
    }

    /**
     * Creates {@link ViewGroup.LayoutParams} of the type matching the view's parent.
     * @param v the view that needs to be inserted into the parent
     */
    public static ViewGroup.LayoutParams getLayoutParamsBasedOnParent(View v, int width, int height) throws IllegalArgumentException {
        ViewGroup.LayoutParams vglp;
        // The checks run in this order, and a subclass of one of these layouts matches its base
        // type. A view with no parent, or a parent of another type, reaches the exception.
        ViewParent parent = v.getParent();
        if (parent instanceof FrameLayout) {
            vglp = new FrameLayout.LayoutParams(width, height);
        } else if (parent instanceof RelativeLayout){
            vglp = new RelativeLayout.LayoutParams(width, height);
        } else if (parent instanceof LinearLayout) {
            vglp = new LinearLayout.LayoutParams(width, height);
        } else {
            throw new IllegalArgumentException("The PARENT of a FrameLayout container used by the GoogleMediaFramework must be a LinearLayout, FrameLayout, or RelativeLayout." +
                    " Please ensure that the container is inside one of these three supported view groups.");
        }
        return vglp;
    }

    /**
     * Firmware is the Android release string. deviceInfo joins brand, device, hardware and SDK
     * level with dashes. macAddress and serialNumber receive the stored random ids from getMac and
     * getSerialNumber, which creates them on the first call.
     */
    public static deviceProperties getDeviceProperties(Context context){
        deviceProperties deviceProp = new deviceProperties();
        deviceProp.deviceFirmware = Build.VERSION.RELEASE;
        deviceProp.deviceInfo = Build.BRAND + "-" + Build.DEVICE + "-" + Build.HARDWARE + "-" + Build.VERSION.SDK;
        deviceProp.deviceModel = Build.MODEL;
        deviceProp.macAddress = getMac(context);
        deviceProp.serialNumber = getSerialNumber(context);
        return deviceProp;
    }

}
