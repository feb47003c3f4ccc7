/*
 * Checks the app's ad flows end to end through the host: interstitials, IMA preroll, ads handed
 * over by the page, midroll, the LiveTV replacement slot and the banner. Most tests launch, use up
 * the first Play with firstPlay, then send glJS calls through runUntil and assert on the reported
 * javascript: calls and broadcasts. The last argument to play is the adNetwork the page passes,
 * and it selects the flow.
 */
package com.quarilor.persianonly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;

public class AdsTest extends AppTestBase {

    /** The first Play of a run skips its ads. */
    private void firstPlay() throws Exception {
        // Waits for the one-second clip to complete, so the next Play starts after a finished one.
        runUntil(play("Movies", wav(1).getPath(), 7), "onCompletion");
    }

    private static int count(String out, String text) {
        // The limit of -1 keeps trailing empty pieces, so a match at the very end counts: "a x b
        // x" with "x" splits into three pieces, giving 2. quote makes "('onGLAdEnd'" match
        // literally.
        return out.split(java.util.regex.Pattern.quote(text), -1).length - 1;
    }

    private long position() throws Exception {
        // Takes the text after "= " up to the line end; it throws when the call printed no "="
        // line.
        return Long.parseLong(run("glJS.getCurrentPosition").split("= ")[1].split("\n")[0]);
    }

    @Test
    public void interstitialShowsBeforeTheContentAndAfterIt() throws Exception {
        host.launch();
        firstPlay();
        String out = runUntil(play("Movies", wav(1).getPath(), 7), "Player.eventHandler('onPrepared','onPrepared')");
        // The interstitial must close in the same output that ends the preroll and prepares the
        // content.
        assertTrue(out.contains("broadcast INTERSTITIAL_CLOSED"));
        assertTrue(out.contains("Player.onFinishPrerollAds()"));
        // The shown ad was the loaded one: the next Play finds none, and the page hears of it.
        out = runUntil(play("Movies", wav(1).getPath(), 7), "oPlayerAds.onFailedAd()");
        assertTrue(out.contains("broadcast INTERSTITIAL_NOTLOADED"));
        runUntil("glJS.tryPlayAd {\"adNetwork\":7,\"adPosition\":\"postroll\"}", "Player.onFinishPostRollAds()");
    }

    @Test
    public void imaPrerollPausesTheContentForTheAdBreak() throws Exception {
        host.launch();
        firstPlay();
        runUntil(play("LiveTV", live(), 1), "Player.onAdStart()");
        // The ad counts as playing between onAdStart and the content's onPrepared.
        assertTrue(run("glJS.isAdPlaying").contains("= true"));
        String out = runUntil("idle 100", "Player.eventHandler('onPrepared','onPrepared')");
        assertTrue(out.contains("Player.onFinishPrerollAds()"));
        assertTrue(run("glJS.isAdPlaying").contains("= false"));
    }

    @Test
    public void failedImaRequestGoesToThePageOrBackInTheReplacementSlot() throws Exception {
        // Set before launch, so the app receives an empty AdSense URL with its settings at
        // sign-in.
        host.backend.settings.addProperty("AdSenseURL", "");
        host.launch();
        firstPlay();
        runUntil("glJS.tryPlayAd {\"adNetwork\":1,\"adPosition\":\"postroll\"}", "oPlayerAds.onFailedAd()");
        runUntil("glJS.tryPlayAd {\"adNetwork\":100,\"adPosition\":\"postroll\"}", "Player.onFinishPostRollAds()");
    }

    @Test
    public void pageAdsPlayInTurnThenTheContent() throws Exception {
        host.launch();
        firstPlay();
        runUntil(play("Movies", wav(1).getPath(), 2), "Player.getGLAd()");
        // The live stream never ends by itself, so only the skip below moves past the first ad.
        String out = runUntil("glJS.playGLAd [{\"url\":\"" + live() + "\"},{\"url\":\"" + wav(1).getPath() + "\"}]", "onGLAdStart");
        assertEquals(0, count(out, "('onGLAdEnd'"));
        out = runUntil("glJS.onGLAdSkip", "onCompletion");
        assertEquals(1, count(out, "('onGLAdStart'"));
        assertEquals(1, count(out, "('onGLAdEnd'"));
        // The ad's end must come before the preroll is reported finished.
        assertTrue(out.indexOf("onGLAdEnd") < out.indexOf("Player.onFinishPrerollAds()"));
        // The skipped ad stopped too: with the content ended, the frame is empty.
        assertEquals(0, ((ViewGroup) activity().findViewById(R.id.video_frame)).getChildCount());

        runUntil(play("Movies", wav(1).getPath(), 3), "Player.getGLAd()");
        // An empty ad list fails at once, and a reported ad error fails the same way.
        runUntil("glJS.playGLAd []", "oPlayerAds.onFailedAd()");
        assertTrue(run("glJS.onGLAdError").contains("oPlayerAds.onFailedAd()"));
    }

    @Test
    public void midrollReturnsToTheContentPositionAndPostrollEndsIt() throws Exception {
        host.launch();
        // Network -1 and the endless live stream keep the content position growing until the
        // midroll.
        runUntil(play("Movies", live(), -1), "vodControls.updateCurrentposition(");
        host.idle(1000);
        long before = position();
        assertTrue(before > 0);
        runUntil("glJS.tryPlayAd {\"adNetwork\":2,\"adPosition\":\"midroll\"}", "Player.getGLAd()");
        String out = runUntil("glJS.playGLAd [{\"url\":\"" + wav(1).getPath() + "\"}]", "Player.eventHandler('onPrepared','onPrepared')");
        assertTrue(out.indexOf("onGLAdEnd") < out.indexOf("onPrepared"));
        // The content resumes from where it stopped rather than from the start.
        assertTrue(position() >= before);
        runUntil("glJS.tryPlayAd {\"adNetwork\":-1,\"adPosition\":\"postroll\"}", "Player.onFinishPostRollAds()");
    }

    @Test
    public void liveTvReplacementSlotPlaysAdsForItsTimeThenTheContent() throws Exception {
        host.launch();
        firstPlay();
        runUntil(play("LiveTV", live(), -1), "Player.eventHandler('onPrepared','onPrepared')");
        // The slot asks the page for a resolution; answering with 10 starts the ad.
        assertTrue(run("adslot").contains("Player.getAdResolution()"));
        assertTrue(run("glJS.onGetAdResolution 10").contains("Player.onAdStart()"));
        String out = runUntil("idle 100", "Player.eventHandler('onPrepared','onPrepared')");
        // The replacement slot returns to the content without the preroll's finishing call and
        // leaves adPosition at "replacement".
        assertTrue(!out.contains("onFinishPrerollAds"));
        assertEquals("replacement", Common.adPosition);
    }

    @Test
    public void bannerLoadsShowsAndHides() throws Exception {
        host.launch();
        runUntil("glJS.showAdMobBanner", "oPlayerComponent.onAdMobBannerLoaded()");
        // Parses the number after "= " in the printed result.
        assertTrue(Double.parseDouble(run("glJS.getBannerRatio").split("= ")[1].trim()) > 0);
        run("glJS.hideAdMobBanner");
        assertEquals(View.GONE, activity().oAdMobBanner.mAdView.getVisibility());
    }

    @Test
    public void bannerWithoutAnAdUnitFails() throws Exception {
        // Set before launch, so the banner is requested with an empty ad unit.
        host.backend.settings.addProperty("BannerAdID", "");
        host.launch();
        runUntil("glJS.showAdMobBanner", "oGLBanner.onFailedAd()");
    }
}
