/*
 * Checks sign-in against the test backend for a new device, a later start with stored keys, an
 * unreachable first server, keys the server rejects, no network at all, a substitute device set by
 * the page, and a data reset. Tests seed files through FileHandler before launch, then read the
 * stored files and the ordered list of backend actions. A fresh device gets deviceID 101, and the
 * sign-in after setSub gets 102.
 */
package com.quarilor.persianonly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

public class SignInTest extends AppTestBase {

    private String file(String name) {
        // Reads a stored file by name through FileHandler on the test application.
        return new FileHandler(name, host.app).read();
    }

    @Test
    public void newDeviceSignsInIsStoredAndSetsUpTheAds() {
        MainActivity activity = host.launch();
        assertTrue(calls().stream().anyMatch(c -> c.startsWith("glWebView: javascript:onAuthResult(") && c.contains("\"deviceID\":\"101\"")));
        // A new device is checked only after the IP list and keys are fetched, in exactly this
        // order.
        assertEquals(Arrays.asList("refreshIPs", "getKeys", "checkNewDevice"), host.backend.actions);
        String url = host.backendURL;
        // The IP file holds five copies of the backend URL followed by 1, and the status file
        // holds one yes per server.
        assertEquals(url + ", " + url + ", " + url + ", " + url + ", " + url + ", 1", file(Common.fileIPs));
        assertEquals("yes, yes, yes, yes, yes", file(Common.fileIPStatus));
        // The stored key is 36 characters long.
        assertEquals(36, file(Common.fileKey).length());
        assertTrue(file(Common.fileDev).contains("\"deviceID\":\"101\""));
        // Sign-in also sets the ad URL from the backend address and creates the banner and the
        // interstitial.
        assertEquals(url + "/vast?ad_type=video", Common.AdSenseURL);
        assertNotNull(activity.oAdMobBanner);
        assertNotNull(activity.mInterstitial);
    }

    @Test
    public void serverThatCannotBeReachedIsSkippedForTheNext() throws Exception {
        // The first entry is an address the test backend does not serve, so sign-in moves on to
        // the second entry and the page is shown attempt 1.
        new FileHandler(Common.fileIPs, host.app).write("http://127.0.0.1:1," + host.backendURL + ",x,x,x,1");
        host.launch();
        assertTrue(calls().contains("glWebView: javascript:oPage.showAttempt(1)"));
        assertEquals(Arrays.asList("refreshIPs", "getKeys", "checkNewDevice"), host.backend.actions);
    }

    @Test
    public void laterStartSignsInWithTheStoredKeys() {
        host.launch();
        // The first activity is torn down and idled before the second launch, and the result of
        // calls() is discarded here.
        host.activity.pause().stop().destroy();
        host.idle(2000);
        host.backend.actions.clear();
        calls();
        host.launch();
        // With stored keys, the backend checks tokens instead of checking for a new device.
        assertEquals(Arrays.asList("refreshIPs", "getKeys", "checkTokens"), host.backend.actions);
        assertTrue(calls().stream().anyMatch(c -> c.contains("onAuthResult(") && c.contains("\"deviceID\":\"101\"")));
    }

    @Test
    public void keysTheServerDoesNotKnowGiveThePageTheError() {
        new FileHandler(Common.fileKey, host.app).write("old-token");
        new FileHandler(Common.filePass, host.app).write("old-pw");
        host.launch();
        // A stored key and password the backend does not know give an "Unknown device" error,
        // wrapped in resp.
        assertTrue(calls().contains("glWebView: javascript:onAuthResult({\"resp\":{\"Error\":\"Unknown device\"}})"));
    }

    @Test
    public void withNoNetworkThePageIsToldAndTheStoredDeviceStarts() throws Exception {
        // The stored record is wrapped in resp, but offline the page receives only the inner
        // object.
        new FileHandler(Common.fileDev, host.app).write("{\"resp\":{\"devicebox\":{\"deviceID\":\"150\"},\"DevStored\":\"1\"}}");
        host.network("none");
        host.launch();
        List<String> calls = calls();
        assertTrue(calls.contains("glWebView: javascript:oPage.showConnectionError('Failed to connect. Trying offline mode ...')"));
        // With no network, no backend action is made.
        assertTrue(host.backend.actions.isEmpty());
        assertTrue(calls.contains("glWebView: javascript:onAuthResult({\"devicebox\":{\"deviceID\":\"150\"},\"DevStored\":\"1\"})"));
        assertTrue(run("glAuth.getDevice").contains("= {\"devicebox\":{\"deviceID\":\"150\"},\"DevStored\":\"1\"}"));
    }

    @Test
    public void setSubStoresTheNewIdsAndSignsInAgain() throws Exception {
        host.launch();
        String out = runUntil("glAuth.setSub mac-of-the-sub serial-of-the-sub", "onAuthResult(");
        assertTrue(out.contains("\"deviceID\":\"102\""));
        assertEquals("mac-of-the-sub", file(Common.fileMac));
        assertEquals("serial-of-the-sub", file(Common.fileSerial));
    }

    @Test
    public void resetDataForgetsTheDevice() throws Exception {
        host.launch();
        run("glAuth.resetData");
        assertEquals("", file(Common.fileDev));
        assertEquals("", file(Common.fileKey));
        assertEquals("", file(Common.filePass));
        // Reset empties the device, key and password files but keeps the server list.
        assertFalse(file(Common.fileIPs).isEmpty());
    }
}
