/*
 * Checks playback end to end. Video plays in a PlayerView placed in the activity's video frame,
 * while radio, audio, archive and downloaded files play in MediaPlayerService, whose player and
 * media notification the tests inspect. Each test launches the host, starts a play mode and waits
 * for a page event before it drives pause, resume, stop, volume and notification actions through
 * page calls. The helpers fetch the host's service and the single posted notification.
 */
package com.quarilor.persianonly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioManager;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.ui.PlayerView;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

public class PlaybackTest extends AppTestBase {

    private MediaPlayerService service() {
        // Uses the host's service reference, so tests call it only after a background play mode
        // has started.
        return host.service.get();
    }

    private Notification notification() {
        List<Notification> posted = shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        // Fails unless exactly one notification is posted, so a refreshed media notification must
        // replace the old one instead of adding another.
        assertEquals(1, posted.size());
        return posted.get(0);
    }

    @Test
    public void videoPlaysInThePlayerFrameAndTellsThePage() throws Exception {
        host.launch();
        String out = runUntil(play("Movies", live(), -1), "vodControls.updateCurrentposition(");
        // Order is checked by position in the output: preroll end, then the activity timeout, then
        // the prepared event.
        assertTrue(out.indexOf("Player.onFinishPrerollAds()") < out.indexOf("Player.startActivityTimeout()"));
        assertTrue(out.indexOf("Player.startActivityTimeout()") < out.indexOf("Player.eventHandler('onPrepared','onPrepared')"));
        FrameLayout frame = activity().findViewById(R.id.video_frame);
        PlayerView view = (PlayerView) frame.getChildAt(0);
        assertTrue(view.getPlayer().getPlayWhenReady());

        run("glJS.Pause");
        assertFalse(view.getPlayer().getPlayWhenReady());
        run("glJS.Resume");
        assertTrue(view.getPlayer().getPlayWhenReady());

        // A short file plays to completion and a path that does not exist yields onError; both are
        // reported through Player.eventHandler.
        runUntil(play("Movies", wav(2).getPath(), -1), "Player.eventHandler('onCompletion','onCompletion')");
        runUntil(play("TVSeries", "/no/such/file.wav", -1), "Player.eventHandler('onError','onError')");
    }

    @Test
    public void radioPlaysInTheServiceWithAMediaNotificationThatPausesAndResumes() throws Exception {
        host.launch();
        String out = runUntil(play("Radio", live(), -1), "Player.eventHandler('onPrepared','onPrepared');");
        // Extra idling lets the now-playing header and banner calls arrive; host.report() output
        // is appended to what runUntil returned.
        host.idle(500);
        out += host.report();
        assertTrue(out.contains("oHeader.showNowPlaying()"));
        assertTrue(out.contains("oPlayerComponent.onAdMobBannerLoaded()"));
        Notification notification = notification();
        assertEquals("Channel Radio", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Now on Radio", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Pause", notification.actions[0].title.toString());
        assertNotNull(notification.getLargeIcon());

        // Pausing from the notification flips its first action from Pause to Play, and the play
        // action restores playback.
        assertTrue(run("notify action_pause").contains("oDS.setPaused()"));
        assertFalse(service().exoPlayer.mPlayer.getPlayWhenReady());
        assertEquals("Play", notification().actions[0].title.toString());
        assertTrue(run("notify action_play").contains("oDS.setPlaying()"));
        assertTrue(service().exoPlayer.mPlayer.getPlayWhenReady());

        // Refreshing radio with a new address changes the URL of the service's current media.
        run("glJS.refreshRadioPlayback " + live() + "?station=2");
        assertEquals(live() + "?station=2", service().mVideo.getUrl());
    }

    @Test
    public void radioInANewActivityAfterTheServiceWasUnboundHasItsNotification() throws Exception {
        host.launch();
        runUntil(play("Radio", live(), -1), "Player.eventHandler('onPrepared','onPrepared');");
        // The first activity is stopped, destroyed and its service unbound, so the second launch
        // must post the notification again.
        run("glJS.stopPlayer");
        run("stop");
        run("destroy");
        host.service.unbind();
        host.launch();
        runUntil(play("Radio", live(), -1), "Player.eventHandler('onPrepared','onPrepared');");
        host.idle(500);
        assertEquals("Pause", notification().actions[0].title.toString());
    }

    @Test
    public void controlsAnswerFromTheBackgroundPlayer() throws Exception {
        host.launch();
        runUntil(play("Audio", live(), -1), "vodControls.updateCurrentposition(");
        assertTrue(run("glJS.isPlayingBackground").contains("= true"));
        assertTrue(run("glJS.isAdPlaying").contains("= false"));

        assertTrue(run("glJS.Pause").contains("oDS.setPaused()"));
        assertTrue(run("glJS.isPausedBackground").contains("= true"));
        assertFalse(service().exoPlayer.mPlayer.getPlayWhenReady());
        assertTrue(run("glJS.Resume").contains("oDS.setPlaying()"));
        assertTrue(run("glJS.isPausedBackground").contains("= false"));
        host.idle(1000);
        // The position is the text after "= " up to the first newline of the reported answer.
        long position = Long.parseLong(run("glJS.getCurrentPosition").split("= ")[1].split("\n")[0]);
        assertTrue(position > 0);

        run("glJS.setVolume 0.5");
        AudioManager audio = (AudioManager) host.app.getSystemService(Context.AUDIO_SERVICE);
        // A volume of 0.5 maps to half the music stream's maximum by integer division; a maximum
        // of 15 gives 7.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        assertTrue(run("glJS.stopPlayer").contains("oPlayerAds.getPostRoll()"));
        assertTrue(run("glJS.isPlayingBackground").contains("= false"));
        // Stopping asks for a post-roll ad and leaves the service's exoPlayer null.
        assertEquals(null, service().exoPlayer);
    }

    @Test
    public void archiveStopTellsThePageWhereItStoppedAndShowsNoBanner() throws Exception {
        host.launch();
        runUntil(play("Archive", live(), -1), "Player.eventHandler('onPrepared','onPrepared');");
        host.idle(1000);
        String stop = run("glJS.stopPlayerOnly");
        // The stop time is the number inside Player.setArchiveStopTime(...), and it must be above
        // zero after a second of play.
        long stopped = Long.parseLong(stop.split("Player.setArchiveStopTime\\(")[1].split("\\)")[0]);
        assertTrue(stopped > 0);
        assertFalse(activity().oAdMobBanner.isVisible);
    }

    @Test
    public void downloadedFilePlaysInTheBackground() throws Exception {
        host.launch();
        File chapter = download("AudioBooks/AudioBook_42_chapter_0.mp3");
        chapter.getParentFile().mkdirs();
        Files.copy(wav(1).toPath(), chapter.toPath());
        // The path after play_mp3_file_ is relative to the downloads folder, while the service
        // ends up holding the full file path.
        runUntil("glJS.playURLInBackground play_mp3_file_AudioBooks/AudioBook_42_chapter_0.mp3", "Player.eventHandler('onPrepared','onPrepared');");
        assertEquals(chapter.getPath(), service().mVideo.getUrl());
        assertTrue(run("glJS.getDuration").contains("= 1000\n"));
    }
}
