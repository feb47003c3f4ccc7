/*
 * Checks the small glJS utilities the page calls, and the network-change receiver. The first test
 * drives network state, screen size, orientation, system UI flags, external links, the
 * read-permission request and app exit through run. The second marks Wi-Fi and mobile as connected
 * at once and checks that only one CONNECTED_ broadcast, the Wi-Fi one, is sent.
 */
package com.quarilor.persianonly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.DisplayMetrics;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;

public class UtilitiesTest extends AppTestBase {

    @Test
    public void pageUtilitiesAnswerFromTheDevice() throws Exception {
        host.launch();
        run("network wifi");
        assertTrue(run("glJS.getNetWorkStatusJS").contains("= wifi\n"));
        assertTrue(run("glJS.isNetworkAvailable").contains("= true\n"));
        run("network none");
        assertTrue(run("glJS.getNetWorkStatusJS").contains("= noConnection\n"));
        assertTrue(run("glJS.isNetworkAvailable").contains("= false\n"));
        // The advertising ID comes back as an empty string here.
        assertTrue(run("glJS.getDeviceGAID").contains("= \n"));

        DisplayMetrics screen = activity().getResources().getDisplayMetrics();
        // Width is the larger screen side and height the smaller, whatever the orientation; a 480
        // by 800 screen answers 800 and 480.
        assertTrue(run("glJS.getPlayerWidth").contains("= " + Math.max(screen.widthPixels, screen.heightPixels) + "\n"));
        assertTrue(run("glJS.getPlayerHeight").contains("= " + Math.min(screen.widthPixels, screen.heightPixels) + "\n"));
        run("glJS.setBrowserWidth 360");
        assertEquals(360, activity().browserWidth);

        // Setting landscape first makes the switch to portrait observable.
        activity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        run("glJS.lockPortraitNoStop");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity().getRequestedOrientation());
        // Clearing the flags first shows that hideSystemButtonsJS itself sets the hide-navigation
        // bit.
        activity().getWindow().getDecorView().setSystemUiVisibility(0);
        run("glJS.hideSystemButtonsJS");
        assertTrue((activity().getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0);
        run("glJS.LogEvent shown");

        assertTrue(run("glJS.openDownloadLink").contains("activity android.intent.action.VIEW https://www.tvapp.example/android"));
        assertTrue(run("glJS.openGLTalkLink").contains("activity android.intent.action.VIEW https://www.chatapp.example/Download.aspx"));

        shadowOf(host.app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        run("glJS.checkReadPermissionsOnLoad");
        // The read permission is the second entry of the last request.
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(activity()).getLastRequestedPermission().requestedPermissions[1]);

        run("glJS.ExitApp");
        assertTrue(activity().isFinishing());
        // Exit finishes the activity and unbinds exactly one service connection.
        assertEquals(1, shadowOf(host.app).getUnboundServiceConnections().size());
    }

    @Test
    public void networkChangeReceiverSendsOneBroadcastAndWifiWins() throws Exception {
        // This test never launches the activity; the broadcasts follow the network commands alone.
        assertTrue(run("network mobile").contains("broadcast CONNECTED_MOBILE\n"));
        assertTrue(run("network none").contains("broadcast CONNECTED_NOT\n"));
        // Both networks up: Wi-Fi wins.
        ConnectivityManager cm = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        host.idle(100);
        String sent = host.report();
        assertTrue(sent.contains("broadcast CONNECTED_WIFI\n"));
        // Splitting on CONNECTED_ gives one piece more than there are matches, so subtracting one
        // counts the broadcasts, which must be exactly one.
        assertEquals(1, sent.split("CONNECTED_").length - 1);
    }
}
