/*
 * Wraps an ExoPlayer and a PlayerView placed inside the activity's video_frame container, playing
 * one URL at a time with no on-screen controls. Position and duration are kept in fields and not
 * read live by callers. While playing, a Timer refreshes the position every 250 ms by posting
 * reads to the main-looper Handler, and the duration is read lazily the same way. Layout changes
 * for picture-in-picture, full screen and hide are also posted to that Handler. The usual order is
 * construct, set oMedia with tryStartPlaying or setVideoPath plus startPlaying, pause and resume
 * as needed, then release or stopPlayback once.
 */
package com.quarilor.persianonly.adplayer;

import android.app.Activity;
import android.net.Uri;
import android.os.Handler;
import android.widget.FrameLayout;

import com.quarilor.persianonly.Common;
import com.quarilor.persianonly.R;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.PlayerView;

import java.util.Timer;
import java.util.TimerTask;

public class MediaPlayer {
    private static final String TAG = "mediaPlayer";
    private Activity mActivity;
    /**
     * Built on the activity's main looper; runOnUiThread posts every player read and layout change
     * here, whatever thread calls in.
     */
    private Handler mHandler;
    public PlayMedia oMedia;

    public TrackSelector trackSelector;
    public SimpleExoPlayer mPlayer;
    public PlayerView mPlayerView;
    private FrameLayout playerContainer;
    /**
     * startPlaying sets STARTED and release or stopPlayback set END; only stopPlayback reads it,
     * to run at most once.
     */
    private Common.PlaybackState mStatus;
    private int mToken = 0;
    public boolean isBuffering = false;
    public float pixelRatio = 1;
    /**
     * Milliseconds, written by the polling task and by seekTo, so it can trail the real position
     * by up to 250 ms.
     */
    public long lngCurrentPosition = 0;
    /**
     * Milliseconds; startPlaying does not reset it, so after changing media a stale positive value
     * stays until setDuration is called.
     */
    long lngDuration = 0;

    /**
     * This class sets it true after issuing a seek and false when the seek throws.
     */
    public boolean isSeeking = false;

    /**
     * Any exception, such as video_frame not being found, is printed and swallowed, and fields
     * assigned after the failing step stay null.
     */
    public MediaPlayer(Activity activity) {
        try {
            mActivity = activity;
            mHandler = new Handler(mActivity.getMainLooper());

            mStatus = Common.PlaybackState.IDLE;
            // Kept as a field because setAudioLanguage casts it back to DefaultTrackSelector to
            // change its parameters.
            trackSelector = new DefaultTrackSelector(mActivity);
            mPlayer = new SimpleExoPlayer.Builder(mActivity)
                    .setTrackSelector(trackSelector)
                    .build();
            mPlayer.setRepeatMode(Player.REPEAT_MODE_OFF);


            playerContainer = mActivity.findViewById(R.id.video_frame);
            mPlayerView = new PlayerView(mActivity);
            playerContainer.addView(mPlayerView);
            playerContainer.setLayoutParams(Common.getLayoutParamsBasedOnParent(playerContainer, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            mPlayerView.setUseController(false);
            // FILL stretches the picture to the view's bounds without keeping aspect ratio, so the
            // sizes passed to setPip set the picture's shape.
            mPlayerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FILL);
            mPlayerView.requestFocus();
            mPlayerView.bringToFront();
            mPlayerView.setPlayer(mPlayer);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each call replaces the playlist with this one item.
     */
    public void tryStartPlaying(PlayMedia playMedia) {
        oMedia = playMedia;
        startPlaying();
    }

    /**
     * Only stores an MP4 PlayMedia; nothing plays until startPlaying is called.
     */
    public void setVideoPath(String videoPath) {
        oMedia = new PlayMedia(videoPath, PlayMedia.MediaType.MP4);

    }


    /**
     * Sets oMedia.finalURL as the only MediaItem, then prepares, plays and starts polling. A null
     * oMedia or a released player throws, which is caught and logged, with mStatus already set to
     * STARTED.
     */
    public void startPlaying() {
        try {
            mStatus = Common.PlaybackState.STARTED;
            Common.Log("startPlaying", oMedia.finalURL);
            MediaItem mediaItem = MediaItem.fromUri(Uri.parse(oMedia.finalURL));
            mPlayer.setMediaItem(mediaItem);
            mPlayer.prepare();
            mPlayer.play();

            // startPlaying and resume both end here; the early return in startTrackingPlayer keeps
            // a single poller running.
            startTrackingPlayer();

        } catch (Exception e) {

            Common.Log("startPlaying", e.getMessage());
        }
    }

    public void pause() {
        if (mPlayer != null) {
            mPlayer.pause();
            // Cancelling the poller leaves lngCurrentPosition at its last polled value while
            // paused.
            stopTrackingPlayer();
        }
    }

    public void resume() {
        mPlayer.play();
        // The timer is rebuilt here because pause cancelled and cleared it.
        startTrackingPlayer();
    }


    /**
     * Non-null only while polling; a cancelled java.util.Timer cannot schedule again, so
     * stopTrackingPlayer clears it and startTrackingPlayer makes a new one.
     */
    private Timer timer;

    // Polls the player position every 250 ms on the UI thread.
    private void startTrackingPlayer() {
        if (timer != null) {
            return;
        }
        timer = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                if (mPlayer != null) {
                    // The TimerTask runs on the Timer's own thread, so the player read is posted
                    // to the main-looper Handler instead.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Checked again because release can clear mPlayer between posting and
                            // running.
                            if (mPlayer != null) {
                                lngCurrentPosition = mPlayer.getCurrentPosition();
                            }
                        }


                    });
                }
            }
        };
        // First tick after 250 ms, then every 250 ms.
        timer.schedule(timerTask, 250, 250);

    }

    private void stopTrackingPlayer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    public long getCurrentPosition() {
        return lngCurrentPosition;
    }

    /**
     * The duration is read on the main thread later, so the call that triggers the read returns
     * the old value (0 the first time). Once positive, it is not read again; setDuration forces a
     * new read.
     */
    public long getDuration() {
        try {
            if (mPlayer != null) {
                if (lngDuration <= 0) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Before the media is prepared the player reports a negative unknown
                            // duration, which keeps the field at or below 0, so a later
                            // getDuration call tries again.
                            if (mPlayer != null) lngDuration = mPlayer.getDuration();
                        }
                    });
                }
            } else {
                lngDuration = 0;
            }
        } catch (Exception e) {
            Common.Log("getDuration", "error:" + e.getMessage());
        }
        return lngDuration;
    }

    /**
     * Unlike getDuration, this always posts a fresh read. It returns nothing, so the new value
     * appears in a later getDuration call after the post has run.
     */
    public void setDuration() {
        try {
            if (mPlayer != null) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mPlayer != null) lngDuration = mPlayer.getDuration();
                    }
                });
            } else {
                lngDuration = 0;
            }
        } catch (Exception e) {
            Common.Log("setDuration", "error:" + e.getMessage());
        }
    }

    /**
     * Stops the timer, removes the view and frees the player. After this the null checks turn
     * most calls into no-ops.
     */
    public void release() {
        mStatus = Common.PlaybackState.END;
        stopTrackingPlayer();
        if (mPlayer != null) {
            // Inside the null check, so a second release neither removes the view nor releases the
            // player again.
            playerContainer.removeView(mPlayerView);

            mPlayer.release();
            mPlayer = null;


        }
    }

    public void stopPlayback() {
        // Also returns when release was called first, because release sets END without checking
        // it.
        if (mStatus == Common.PlaybackState.END) {
            return;
        }
        mStatus = Common.PlaybackState.END;

        try {
            stopTrackingPlayer();
            release();

        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    /**
     * Example: with a known duration of 120000 ms the limit is 110000, so a request for 115000
     * seeks to 110000 and 50000 passes unchanged. While the duration is still 0 or unknown the
     * limit is negative and no clamp applies.
     */
    public void seekTo(long position) {
        try {
            // Never seek closer than 10 seconds to the end.
            long lngEndpos = getDuration() - 10000;
            if (position > lngEndpos && lngEndpos >= 0) {
                Common.Log("seekTo", "position:" + lngEndpos);
                mPlayer.seekTo(lngEndpos);
                position = lngEndpos;
            } else {
                Common.Log("seekTo", "position:" + position);
                mPlayer.seekTo(position);
            }
            // Set at once, so getCurrentPosition shows the target before the next poll; with a
            // null player the seek throws first and the flag is set false.
            lngCurrentPosition = position;
            isSeeking = true;
        } catch (Exception e) {
            Common.Log("seekTo", "Error:" + e.getMessage());
            isSeeking = false;
        }

    }

    public void hide() {
        // Shrinks the view to 0 by 0 at the origin; playback itself carries on.
        setPip(0,0,0,0);
    }

    public void show() {
        setFullScreen();
    }

    public float getVolume() {
        if (mPlayer != null) {
            return mPlayer.getVolume();
        }
        // Reports 0 once the player has been released.
        return 0f;
    }

    public void setVolume(float volume) {
        if (mPlayer != null) {
            mPlayer.setVolume(volume);
        }
    }

    /**
     * Pixel size and margins within video_frame, applied on the main thread. Example: setPip(100,
     * 50, 640, 360) gives a 640 by 360 view placed 100 px from the left and 50 px from the top.
     */
    public void setPip(int intLeft, int intTop, int intWidth, int intHeight) {
        try {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    FrameLayout.LayoutParams PlayerLayoutParams =
                            new FrameLayout.LayoutParams(intWidth, intHeight);
                    PlayerLayoutParams.topMargin = intTop;
                    PlayerLayoutParams.leftMargin = intLeft;
                    mPlayerView.setLayoutParams(PlayerLayoutParams);
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    public void setFullScreen() {

        try {
            // Read before posting, so later changes to Common.playerHeight or playerWidth do not
            // affect an update that is already pending.
            int intHeight = Common.playerHeight;
            int intWidth = Common.playerWidth;

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    FrameLayout.LayoutParams PlayerLayoutParams =
                            new FrameLayout.LayoutParams(intWidth, intHeight);
                    PlayerLayoutParams.topMargin = 0;
                    PlayerLayoutParams.leftMargin = 0;
                    PlayerLayoutParams.width = intWidth;
                    PlayerLayoutParams.height = intHeight;
                    mPlayerView.setLayoutParams(PlayerLayoutParams);
                }
            });
        } catch (Exception ex) {
            Common.Log("setFullScreen", ex.getMessage());
        }

    }

    public void addListener(Player.Listener listener) {
        // Ignored after release; no listener is stored for a later player.
        if (mPlayer != null) {
            mPlayer.addListener(listener);
        }
    }

    public void removeListener(Player.Listener listener) {
        if (mPlayer != null) {
            mPlayer.removeListener(listener);
        }
    }


    /**
     * Always posts rather than running inline, even on the main thread, so the runnable runs
     * later. removeCallbacks drops only a pending post of this same Runnable instance.
     */
    private void runOnUiThread(Runnable r) {
        mHandler.removeCallbacks(r);
        mHandler.post(r);
    }

    /**
     * Changes the preferred audio language on the track selector; the player picks the matching
     * audio track from the new parameters.
     */
    public void setAudioLanguage(final String strISO2) {
        DefaultTrackSelector.Parameters params = ((DefaultTrackSelector) trackSelector).getParameters().buildUpon()
                .setPreferredAudioLanguage(strISO2)
                .build();
        ((DefaultTrackSelector) trackSelector).setParameters(params);
    }

}
