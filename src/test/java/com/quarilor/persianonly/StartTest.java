/*
 * Builds the activity by hand and checks the start sequence. Both web views load their assets with
 * the expected JavaScript interfaces, and a 32-character mac value and a serial are made, kept in
 * shared preferences and written as "mac,serial" to AudioBooks/audio.db under the downloads
 * folder. Exactly one service connection is bound, and sign-in starts only after a delay.
 */
package com.quarilor.persianonly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

public class StartTest extends AppTestBase {

    @Test
    public void startOpensBothWebViewsMakesDeviceIdsAndBindsTheService() throws Exception {
        host.activity = Robolectric.buildActivity(MainActivity.class).create().start().resume().visible();
        List<String> calls = calls();
        WebView page = activity().findViewById(R.id.glWebView);
        WebView pdf = activity().findViewById(R.id.pdfWebView);
        assertNotNull(shadowOf(page).getJavascriptInterface("glJS"));
        assertNotNull(shadowOf(page).getJavascriptInterface("glAuth"));
        // Only glJS is checked on the pdf view; glAuth is checked on the main page alone.
        assertNotNull(shadowOf(pdf).getJavascriptInterface("glJS"));
        assertTrue(calls.contains("glWebView: file:///android_asset/index.html"));
        assertTrue(calls.contains("pdfWebView: file:///android_asset/pdfjs/pdf.html"));

        String mac = Common.getItemFromShared(activity(), "mcval");
        String serial = Common.getItemFromShared(activity(), "serval");
        assertEquals(32, mac.length());
        File db = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS + "/AudioBooks/audio.db");
        assertEquals(mac + "," + serial, new String(Files.readAllBytes(db.toPath())));
        assertEquals(1, shadowOf(host.app).getBoundServiceConnections().size());

        // The sign-in waits 1.5 s.
        host.idle(1400);
        // At 1.4 s no attempt has been shown yet; waitFor then allows up to 15000 ms for the
        // result.
        assertTrue(calls().stream().noneMatch(c -> c.contains("showAttempt")));
        assertTrue(host.waitFor("onAuthResult", 15000));
    }
}
