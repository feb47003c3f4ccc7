/*
 * Checks the adplayer MediaPlayer on a plain activity that shows the main layout. Starting a
 * second item leaves only that item in the player. A duration read followed by a stop lets the
 * queued main-looper work run without throwing.
 */
package com.quarilor.persianonly.adplayer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.quarilor.persianonly.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MediaPlayerTest {

    /**
     * Each call builds a new activity and sets the app's main layout before the player is made.
     */
    private MediaPlayer player() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setContentView(R.layout.activity_main);
        return new MediaPlayer(activity);
    }

    @Test
    public void aSecondItemReplacesTheFirstAndAStoppedPlayerIgnoresALateDurationRead() {
        MediaPlayer player = player();
        player.tryStartPlaying(new PlayMedia("file:///first.wav", PlayMedia.MediaType.MP4));
        player.tryStartPlaying(new PlayMedia("file:///second.wav", PlayMedia.MediaType.MP4));
        // A single item, the second one, shows that the first was replaced rather than queued.
        assertEquals(1, player.mPlayer.getMediaItemCount());
        assertEquals("file:///second.wav", player.mPlayer.getCurrentMediaItem().playbackProperties.uri.toString());

        player.getDuration();
        player.stopPlayback();
        // Draining the main looper after the stop runs any work the duration read posted; the test
        // passes if nothing throws.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
