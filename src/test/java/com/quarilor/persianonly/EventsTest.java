/*
 * Drives the launched app through system events (network changes, phone calls, audio focus loss,
 * Bluetooth broadcasts, keys, activity pause and resume, leaving the app, and a storage-permission
 * answer). For each event it checks what is sent to the page, whether video or background audio
 * keeps playing, and which backend actions follow. Most tests first launch the host and wait with
 * runUntil for a player event text, so a player exists when the event arrives. The two private
 * helpers read play-when-ready from the view in the video frame or from the background service's
 * player.
 */
package com.quarilor.persianonly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.ui.PlayerView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class EventsTest extends AppTestBase {

    /**
     * Reads play-when-ready from the first child of the video frame and casts it to PlayerView, so
     * it only works once a video has been started.
     */
    private boolean videoPlaying() {
        FrameLayout frame = activity().findViewById(R.id.video_frame);
        return ((PlayerView) frame.getChildAt(0)).getPlayer().getPlayWhenReady();
    }

    private boolean audioPlaying() {
        // Reads play-when-ready from the player held by the host's service, so call it only after
        // radio or audio playback has started.
        return host.service.get().exoPlayer.mPlayer.getPlayWhenReady();
    }

    @Test
    public void networkChangeTellsThePageAndRadioAndRefreshesTheKeysAfterNoConnection() throws Exception {
        host.launch();
        runUntil(play("Radio", live(), -1), "Player.eventHandler('onPrepared','onPrepared');");
        assertTrue(run("network mobile").contains("oGlobal.onNetworkChange('lte')"));
        assertTrue(run("network none").contains("oGlobal.onNetworkChange('noConnection')"));
        // Clearing the recorded actions lets the last check see only what the switch to Wi-Fi
        // causes after the no-connection state.
        host.backend.actions.clear();
        String out = run("network wifi");
        assertTrue(out.contains("oGlobal.onNetworkChange('wifi')"));
        assertTrue(out.contains("Player.getNewRadioURL()"));
        // The keys request is checked only after a second of idling, so it need not happen
        // synchronously with the network command.
        host.idle(1000);
        assertTrue(host.backend.actions.contains("getKeys"));
    }

    @Test
    public void phoneCallPausesTheVideoAndIdleResumesIt() throws Exception {
        host.launch();
        runUntil(play("LiveTV", live(), -1), "Player.eventHandler('onPrepared','onPrepared')");
        run("call ringing");
        assertFalse(videoPlaying());
        // Common.isInPhonecall is static, so it stays set across tests unless an idle call clears
        // it, as checked below.
        assertTrue(Common.isInPhonecall);
        run("call idle");
        assertTrue(videoPlaying());
        assertFalse(Common.isInPhonecall);
    }

    @Test
    public void phoneCallPausesTheBackgroundAudioAndItsEndIsSeen() throws Exception {
        host.launch();
        runUntil(play("Radio", live(), -1), "Player.eventHandler('onPrepared','onPrepared');");
        assertTrue(run("call ringing").contains("oDS.setPaused()"));
        assertFalse(audioPlaying());
        // Only the call flag is checked after the call ends; resumed background audio is not
        // asserted here.
        run("call idle");
        assertFalse(Common.isInPhonecall);
    }

    @Test
    public void leavingTheAppUnbindsTheServiceAndEndsThePositionUpdates() throws Exception {
        host.launch();
        runUntil(play("Audio", live(), -1), "vodControls.updateCurrentposition(");
        run("stop");
        run("destroy");
        // After stop and destroy, no service connection may remain bound on the application.
        assertTrue(shadowOf(host.app).getBoundServiceConnections().isEmpty());
        // Other tests' players may still post to their own pages, so this page gets a mark.
        host.page().loadUrl("about:blank");
        // If anything still wrote to this page after the destroy, the last URL would no longer be
        // the blank mark.
        host.idle(1000);
        assertEquals("about:blank", lastUrl(host.page()));
    }

    @Test
    public void audioFocusLossAndBluetoothPauseTheBackgroundAudio() throws Exception {
        host.launch();
        runUntil(play("Radio", live(), -1), "Player.eventHandler('onPrepared','onPrepared');");
        assertTrue(run("focus loss").contains("oDS.setPaused()"));
        assertFalse(audioPlaying());
        // Resuming through the page interface gives the Bluetooth-loss check a playing player to
        // pause.
        run("glJS.Resume");
        assertTrue(audioPlaying());
        assertTrue(run("broadcast BLUETOOTH_LOST").contains("oDS.setPaused()"));
        assertFalse(audioPlaying());
        // A reconnect does not resume the player directly; the page is told through
        // Player.btResume().
        assertTrue(run("broadcast BLUETOOTH_CONNECTED").contains("Player.btResume()"));
    }

    @Test
    public void keysGoToThePageUnlessAnAdPlays() throws Exception {
        host.launch();
        assertTrue(run("key KEYCODE_VOLUME_UP").contains("Player.setVolumeFromButton("));
        assertTrue(run("key KEYCODE_BACK").contains("javascript:switchBack();"));
        // The same file is played twice with 2 as the third argument. The first run goes to
        // completion, and the second is awaited until Player.getGLAd() shows, so back is pressed
        // while an ad is under way.
        runUntil(play("Movies", wav(1).getPath(), 2), "onCompletion");
        runUntil(play("Movies", wav(1).getPath(), 2), "Player.getGLAd()");
        assertFalse(run("key KEYCODE_BACK").contains("switchBack"));
    }

    @Test
    public void activityPauseSendsAPlayingVideoBackAndResumeTellsThePage() throws Exception {
        host.launch();
        runUntil(play("LiveTV", live(), -1), "Player.eventHandler('onPrepared','onPrepared')");
        assertTrue(run("pause").contains("javascript:switchBack();"));
        assertTrue(run("resume").contains("oPlayerComponent.onResumeActivity()"));
    }

    @Test
    public void startWaitsForTheStoragePermissionAnswer() throws Exception {
        shadowOf(host.app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The activity is built directly instead of through host.launch(), so start runs with both
        // storage permissions denied.
        host.activity = Robolectric.buildActivity(MainActivity.class).create().start().resume().visible();
        assertNotNull(shadowOf(activity()).getLastRequestedPermission());
        // Two seconds of idling show that nothing reaches the backend and no mcval is stored while
        // the request is unanswered.
        host.idle(2000);
        assertTrue(host.backend.actions.isEmpty());
        assertNull(Common.getItemFromShared(host.app, "mcval"));

        // Granting both shows the toast and stores mcval; sign-in then follows, with refreshIPs as
        // the first backend action.
        assertTrue(run("permission grant").contains("toast Permission Granted ..."));
        assertNotNull(Common.getItemFromShared(host.app, "mcval"));
        expect("onAuthResult(");
        assertEquals("refreshIPs", host.backend.actions.get(0));
    }
}
