/*
 * Plays ads before, during or after playback and then hands over to content, coordinating native
 * players with the JavaScript page in the app's WebView. A play or ad request hides the page and
 * stops any content player, saving its position for a midroll. Common.adNetwork then picks one of
 * two flows. In the IMA SDK flow this class supplies the VideoAdPlayer that the SDK drives. In the
 * other flow the page sends back a list of ad URLs, which are played in turn. Both flows end in
 * resumeContent, which tears down the ad player and then finishes a postroll, opens a PDF or
 * starts the content player, while delayed runnables on mHandler act as deadlines so a stalled ad
 * still returns to content.
 */
package com.quarilor.persianonly.adplayer;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.quarilor.persianonly.Common;
import com.quarilor.persianonly.MainActivity;
import com.google.ads.interactivemedia.v3.api.AdDisplayContainer;
import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.ads.interactivemedia.v3.api.AdPodInfo;
import com.google.ads.interactivemedia.v3.api.AdsLoader;
import com.google.ads.interactivemedia.v3.api.AdsManager;
import com.google.ads.interactivemedia.v3.api.AdsManagerLoadedEvent;
import com.google.ads.interactivemedia.v3.api.AdsRenderingSettings;
import com.google.ads.interactivemedia.v3.api.AdsRequest;
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory;
import com.google.ads.interactivemedia.v3.api.ImaSdkSettings;
import com.google.ads.interactivemedia.v3.api.player.AdMediaInfo;
import com.google.ads.interactivemedia.v3.api.player.ContentProgressProvider;
import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;
import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer.VideoAdPlayerCallback;
import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.video.VideoSize;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ImaPlayer {

    /**
     * True from requestAd until resumeContent's branches, setContentPlayer or release clear it; it
     * gates the deadline runnables, the page's visibility and playGLAds.
     */
    public boolean mIsAdPlaying = false;
    public boolean mIsPlaying = false;
    /**
     * Built with no looper argument, so it posts to the looper of the thread that constructs this
     * object, and every runnable scheduled through setTimeout runs there.
     */
    public Handler mHandler = new Handler();
    public PlayMedia mMedia;
    /**
     * adPlayer is rebuilt for each ad and nulled by destroyAdPlayer; contentPlayer is nulled by
     * destroyContentPlayer, so null checks on both mean no player is active.
     */
    public MediaPlayer adPlayer;
    public MediaPlayer contentPlayer;
    public WebView mWebView;
    public List<VideoAdPlayer.VideoAdPlayerCallback> adCallbacks;
    /**
     * Content position in ms saved by requestAd when a midroll interrupts content; the next READY
     * of the content player seeks back to it and resets it to 0.
     */
    public long midrollStop = 0;
    public boolean isInMidroll = false;
    /**
     * Last values read from the content player; they stay -1 until a read succeeds.
     */
    public long intDuration = -1, currentPosition = -1;
    /**
     * didAdStart is cleared before each IMA request and set by any SDK callback, which lets
     * checkAdStarted detect silence; isInAdDurationRequest blocks repeated replacement requests
     * for 10 s.
     */
    private boolean didAdStart = false, isInAdDurationRequest = false;
    private String mPlayMode = "LiveTV";
    private Activity mActivity;
    private AdsLoader adsLoader;
    private AdsManager adsManager;
    private FrameLayout adUiContainer, playerContainer;
    private ImaSdkFactory sdkFactory;
    private AdDisplayContainer adDisplayContainer;
    private boolean isAdDisplayed;
    private AdMediaInfo adMediaInfo;
    private Timer timer, timerContent;
    private VideoProgressUpdate oldVpu;
    private PlayAdManager mPlayAdManager;
    private AdListener adListener;
    /**
     * activity must be a MainActivity, because the cast to read uiWebView throws otherwise; the
     * play mode is copied here once and most later checks read this copy.
     */
    public ImaPlayer(final Activity activity, FrameLayout container, PlayMedia mMedia) {
        this.mMedia = mMedia;
        mActivity = activity;
        playerContainer = container;
        mWebView = ((MainActivity) activity).uiWebView;
        mPlayMode = mMedia.mPlayMode;
        mPlayAdManager = new PlayAdManager(mMedia);
        sdkFactory = ImaSdkFactory.getInstance();
        adCallbacks = new CopyOnWriteArrayList<>();
    }

    /**
     * Takes the replacement break length in seconds and ignores anything under 10. For 30, the
     * start time is recorded for checkResumeContent, ads are requested now and forceResumeContent
     * is scheduled at 30 * 1000 = 30000 ms, so content returns when the break ends even if ads are
     * still running.
     */
    public void onGetAdResolution(int intMidrollDuration) {
        if (intMidrollDuration < 10) return;

        mPlayAdManager.intMidrollDuration = intMidrollDuration;
        mPlayAdManager.lngReplacementStart = System.currentTimeMillis();
        requestAd();

        setTimeout(forceResumeContent, intMidrollDuration * 1000);

    }

    /**
     * Deadline for an ad break: it clears the all-ads-error flag and returns to content only while
     * ads are still marked as playing, so it does nothing after a normal finish.
     */
    Runnable forceResumeContent = new Runnable() {
        @Override
        public void run() {
            mPlayAdManager.isAllAdsError = false;
            if (mIsAdPlaying)
                resumeContent();
        }
    };

    /**
     * Ends the 10 s guard set in onVideoSizeChanged, so a later width-100 report can trigger a new
     * request.
     */
    Runnable clearInAdRequest = new Runnable() {
        @Override
        public void run() {
            try {
                isInAdDurationRequest = false;
            } catch (Exception ex) {
            }
        }
    };

    /**
     * The flag is set before setBrowserVisibility so the page gets hidden, and the midroll
     * position is read before destroyContentPlayer nulls the player.
     */
    public void requestAd() {
        Common.Log("IMAPlayer", "requestAd:" + Common.adPosition);

        mIsAdPlaying = true;
        mPlayAdManager.reset();
        setBrowserVisibility();

        Common.Log("requestAd", "contentPlayer is null:" + (contentPlayer == null));
        if (contentPlayer != null) {
            if (Common.adPosition.equals("midroll")) {
                midrollStop = contentPlayer.getCurrentPosition();
                isInMidroll = true;
            }
            destroyContentPlayer();
        }

        switchAd();
    }

    /**
     * Networks 1 and 100 use the IMA SDK, networks 2, 3 and 10 ask the page for a URL list, and
     * any other value skips ads and starts content.
     */
    public void switchAd() {
        if (Common.adNetwork == 1 || Common.adNetwork == 100) {
            requestGoogleAd();
        } else if (Common.adNetwork == 2 || Common.adNetwork ==3 || Common.adNetwork == 10) {
            requestGLAd();
        } else {
            resumeContent();
        }
    }

    public void play() {
        mIsPlaying = true;
        Common.Log("ImaPlayer.play", "Common.adNetwork:" + Common.adNetwork);
        // Any positive network number, including ones switchAd does not handle, goes through
        // requestAd; zero or a negative value starts content directly.
        if (Common.adNetwork > 0) {
            requestAd();
        } else {
            resumeContent();
        }
    }

    /**
     * Pause the currently playing video.
     */
    public void pause() {
        // Besides pausing the player, every IMA callback is told the ad paused, so the SDK's view
        // matches the player.
        if (adPlayer != null) {
            adPlayer.pause();
            for (VideoAdPlayerCallback callback : adCallbacks) {
                callback.onPause(adMediaInfo);
            }
        }
        if (contentPlayer != null) {
            contentPlayer.pause();
        }
    }

    public void pauseAd() {
    }

    public void resumeAd() {
    }

    public void pauseContent() {
        try {
            if (contentPlayer != null) {
                if (mPlayMode.equals("LiveTV")) {
                    contentPlayer.pause();
                } else {
                    contentPlayer.pause();
                }
            } else {
                Common.Log("pauseContent", "contentPlayer is null");
            }
        } catch (Exception ex) {

        }
    }

    public void resumeContentPlayback() {
        try {
            contentPlayer.resume();
        } catch (Exception ex) {
        }
    }

    /**
     * For replacement breaks (network 100) another ad is requested while more than 5 s of the
     * break remain. With a 30 s break started 20000 ms ago, (30000 - 20000) / 1000 = 10, so a new
     * ad is requested; at 26000 ms the result is 4 and content resumes.
     */
    public void checkResumeContent() {
        Common.Log("checkResumeContent", "Common.adNetwork:" + Common.adNetwork);
        if (Common.adNetwork == 100) {
            long lngDuration = System.currentTimeMillis() - mPlayAdManager.lngReplacementStart;
            long sec = (mPlayAdManager.intMidrollDuration * 1000 - lngDuration) / 1000;
            if (sec > 5) requestAd();
            else
                resumeContent();
        } else {
            resumeContent();
        }
    }

    /**
     * The read is posted to the main thread and runs after this method returns, so the value
     * returned is the one stored by an earlier call, -1 on the first.
     */
    public long getDuration() {
        try {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (contentPlayer != null)
                        intDuration = contentPlayer.getDuration();
                }
            });
        } catch (Exception ex) {
        }
        return intDuration;
    }

    public long getCurrentPosition() {
        try {
            // Returns 0 when there is no player; if the read throws, the last cached value is
            // returned instead.
            if (contentPlayer == null) return 0;
            currentPosition = contentPlayer.getCurrentPosition();
        } catch (Exception ex) {
            Common.Log("getCurrentPosition", ex.getMessage());
        }
        return currentPosition;
    }

    public void seekTo(int msec) {
        if (contentPlayer != null)
            contentPlayer.seekTo(msec);
    }

    /**
     * Scheduled 6 s after each IMA request; if no SDK callback has set didAdStart and ads are
     * still on, the request is handled as a failed ad.
     */
    Runnable checkAdStarted = new Runnable() {
        @Override
        public void run() {
            try {
                if (!didAdStart && mIsAdPlaying) {
                    onGoogleAdError();
                }
            } catch (Exception ex) {
            }
        }
    };

    /**
     * Removing first keeps at most one pending run per runnable object, so rescheduling moves the
     * deadline instead of adding a second run.
     */
    private void setTimeout(Runnable r, int MS) {
        mHandler.removeCallbacks(r);
        mHandler.postDelayed(r, MS);
    }

    private void clearTimeout(Runnable r) {
        mHandler.removeCallbacks(r);
    }

    Runnable restorePlayURL = new Runnable() {
        @Override
        public void run() {
            mPlayAdManager.isAllAdsError = false;
            resumeContent();
        }
    };

    Runnable livePlayBackFinish = new Runnable() {
        @Override
        public void run() {
            try {
                stopPlayBack();
                executeJS("javascript:switchBack()");
            } catch (Exception ex) {
            }
        }
    };

    // Google Ad Functions
    public void onGoogleAdError() {
        // During a replacement break content comes back 120 ms later through forceResumeContent;
        // for other networks the page decides what follows a failed ad.
        if (Common.adNetwork == 100) {
            setTimeout(forceResumeContent, 120);
        } else {
            executeJS("javascript:oPlayerAds.onFailedAd();");
        }
    }

    /**
     * The WebView is hidden while ads play so the ad views show through, and is made visible and
     * raised when they end; failures are only logged.
     */
    public void setBrowserVisibility() {
        try {
            if (mIsAdPlaying) {
                mWebView.setVisibility(View.INVISIBLE);
            } else {
                mWebView.setVisibility(View.VISIBLE);
                mWebView.bringToFront();
            }
        } catch (Exception ex) {
            Log.i("setBrowserVisibility", ex.getMessage() + " ---------");
        }
    }

    public void stopPlayBack() {
        // release clears mIsAdPlaying first, so setBrowserVisibility then shows the page again.
        release();
        setBrowserVisibility();
    }

    public void release() {
        mIsPlaying = false;
        mIsAdPlaying = false;
        destroyContentPlayer();
        destroyAdPlayer();
    }

    public void destroyContentPlayer() {
        if (contentPlayer != null) {
            // The position timer is stopped before the player is stopped, and the field is nulled
            // so later calls do nothing.
            stopTrackingContent();
            contentPlayer.stopPlayback();
            contentPlayer = null;
        }
    }

    public void setVolume(float volume) {
        try {
            contentPlayer.setVolume(volume);
        } catch (Exception ex) {
        }
    }

    private void setLandscape() {
        int rotation = ((WindowManager) mActivity.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getRotation();
        // A device already turned to 270 degrees stays in reverse landscape.
        if (rotation == Surface.ROTATION_270) {
            mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
        } else {
            mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    /**
     * The video player the SDK drives to play ads.
     */
    public final VideoAdPlayer videoAdPlayer =
            new VideoAdPlayer() {
                // The first play after loadAd forces landscape, starts playback and attaches the
                // listener; later calls, after a pause, only resume. The progress timer is started
                // in both cases.
                @Override
                public void playAd(AdMediaInfo info) {
                    startTracking();
                    if (isAdDisplayed) {
                        adPlayer.resume();
                    } else {
                        isAdDisplayed = true;
                        setLandscape();
                        adPlayer.startPlaying();
                        adPlayer.addListener(adPlaybackListener);
                    }
                }

                @Override
                public int getVolume() {
                    return (int) adPlayer.getVolume();
                }

                @Override
                public void loadAd(AdMediaInfo info, AdPodInfo podInfo) {
                    // Only records the media and sets the path; isAdDisplayed is reset so the next
                    // playAd starts playback instead of resuming.
                    adMediaInfo = info;
                    isAdDisplayed = false;
                    String adUrl = info.getUrl();
                    adPlayer.setVideoPath(adUrl);
                }

                @Override
                public void stopAd(AdMediaInfo info) {
                    stopTracking();
                    if (adPlayer != null)
                        adPlayer.stopPlayback();
                }

                @Override
                public void pauseAd(AdMediaInfo info) {
                    Common.Log("pauseAd", "pauseAd");
                    stopTracking();
                    if (adPlayer != null)
                        adPlayer.pause();
                }

                @Override
                public void addCallback(VideoAdPlayer.VideoAdPlayerCallback callback) {
                    // adCallbacks is a CopyOnWriteArrayList, so the timer thread iterates over a
                    // snapshot while the SDK adds or removes callbacks.
                    adCallbacks.add(callback);
                }

                @Override
                public void removeCallback(VideoAdPlayer.VideoAdPlayerCallback callback) {
                    adCallbacks.remove(callback);
                }

                @Override
                public void release() {
                }

                @Override
                public VideoProgressUpdate getAdProgress() {
                    // Reports not ready until playAd has run and the player has a positive
                    // duration; the timer below polls this for the SDK.
                    if (!isAdDisplayed || adPlayer.getDuration() <= 0) {
                        return VideoProgressUpdate.VIDEO_TIME_NOT_READY;
                    }
                    return new VideoProgressUpdate(adPlayer.getCurrentPosition(), adPlayer.getDuration());
                }
            };

    /**
     * At most one timer runs; starting after 250 ms it pushes progress to every callback every 250
     * ms on the timer's own thread.
     */
    private void startTracking() {
        if (timer != null) return;
        timer = new Timer();
        TimerTask updateTask =
                new TimerTask() {
                    @Override
                    public void run() {
                        for (VideoAdPlayerCallback callback : adCallbacks) {
                            callback.onAdProgress(adMediaInfo, videoAdPlayer.getAdProgress());
                        }
                    }
                };
        timer.schedule(updateTask, 250, 250);
    }

    private void stopTracking() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Any earlier ad player is stopped and replaced, the URL is wrapped as MP4 media, and
     * adPlaybackListenerGL drives the next step; exceptions here are only logged.
     */
    private void createAdPlayer(String url) {
        try {
            setLandscape();
            PlayMedia adMedia = new PlayMedia(url, PlayMedia.MediaType.MP4);
            if (adPlayer != null) adPlayer.stopPlayback();
            adPlayer = new MediaPlayer(mActivity);
            adPlayer.tryStartPlaying(adMedia);
            adPlayer.addListener(adPlaybackListenerGL);
        } catch (Exception ex) {
            Common.Log("createAdPlayerError", ex.getMessage());
        }

    }

    /**
     * Removes the ad view, stops the progress timer and the ad player and destroys the IMA
     * manager; safe to call when no ad was created.
     */
    private void destroyAdPlayer() {
        stopTracking();

        if (adUiContainer != null) {
            playerContainer.removeView(adUiContainer);
        }

        if (adPlayer != null)
            adPlayer.stopPlayback();

        if (adsManager != null) {
            adsManager.destroy();
            adsManager = null;
        }
        adPlayer = null;

    }

    /**
     * glAdCounter indexes the next entry of the page's list, and each entry needs a url string.
     * With three entries, calls one to three play indexes 0, 1 and 2, and the fourth goes to
     * checkResumeContent. A missing url or a bad entry throws and reports a failed ad to the page.
     */
    public void loopGLAd() {
        try {
            if (mPlayAdManager.glAdCounter < mPlayAdManager.glJSONAdUrls.length()) {
                JSONObject adJSONObject = mPlayAdManager.glJSONAdUrls.getJSONObject(mPlayAdManager.glAdCounter);
                String url = adJSONObject.getString("url");
                mPlayAdManager.glAdCounter++;
                createAdPlayer(url);
            } else {
                checkResumeContent();
            }
        } catch (Exception ex) {
            Common.Log("loopGLAd", ex.getMessage());
            onGLAdError();
        }


    }

    private final Player.Listener adPlaybackListenerGL =
            new Player.Listener() {
                @Override
                public void onPlaybackStateChanged(int playbackState) {
                    // The page hears that the ad ended before the next URL is started.
                    if (playbackState == Player.STATE_ENDED) {
                        executeJS("javascript:Player.eventHandler('onGLAdEnd','onGLAdEnd')");
                        loopGLAd();
                    }

                    // Duration, layout and the page's start event wait until the player is ready.
                    if (playbackState == Player.STATE_READY) {
                        adPlayer.setDuration();
                        setPlayerSizes();

                        executeJS("javascript:Player.eventHandler('onGLAdStart','onGLAdStart')");
                    }
                }

                @Override
                public void onPlayerError(final ExoPlaybackException error) {
                    onGLAdError();
                }
            };

    public void onGLAdSkip() {
        // A skip from the page starts the next URL; createAdPlayer stops the current player first.
        loopGLAd();
    }

    public void onGLAdError() {
        Common.Log("onGLAdError", "onGLAdError");

        executeJS("javascript:oPlayerAds.onFailedAd();");
    }

    public void playGLAds(final JSONArray JSONAdUrls) {
        try {
            // Ignored once ads have ended, so a late list from the page cannot restart them;
            // unlike requestAd, this flow keeps the page visible above the ad.
            if (!mIsAdPlaying)
                return;

            mWebView.setVisibility(View.VISIBLE);
            mWebView.bringToFront();

            executeJS("javascript:Player.onAdStart();");

            mPlayAdManager.glJSONAdUrls = JSONAdUrls;
            mPlayAdManager.glAdCounter = 0;

            // An empty list marks every ad as failed before the page is told.
            if (JSONAdUrls.length() == 0)
            {
                mPlayAdManager.isAllAdsError = true;
                onGLAdError();
            } else {
                loopGLAd();
            }

        } catch (Exception ex) {
            onGLAdError();
        }
    }

    public void requestGLAd() {
            executeJS("javascript:Player.getGLAd();");
    }

    Runnable triggerAdReplacement = new Runnable() {
        @Override
        public void run() {
            try {
                VideoSize videoSize = new VideoSize(100, 100);
                contentPlaybackListener.onVideoSizeChanged(videoSize);
            } catch (Exception ex) {
            }
        }
    };
    // Ad Player listeners.
    private final Player.Listener adPlaybackListener =
            new Player.Listener() {
                @Override
                public void onPlaybackStateChanged(int playbackState) {
                    try {
                        // On ready the ad view is raised above the player; on end every IMA
                        // callback is told, so the SDK can move on.
                        switch (playbackState) {
                            case Player.STATE_READY:
                                adPlayer.setDuration();
                                setPlayerSizes();
                                adUiContainer.bringToFront();
                                break;
                            case Player.STATE_ENDED:
                                for (VideoAdPlayerCallback callback : adCallbacks) {
                                    callback.onEnded(adMediaInfo);
                                }
                                break;
                            default:
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                @Override
                public void onPlayerError(final ExoPlaybackException error) {
                    onGoogleAdError();
                }
            };

    // Content Player listeners.
    private final Player.Listener contentPlaybackListener =
            new Player.Listener() {
                @Override
                public void onPlaybackStateChanged(int playbackState) {
                    try {
                        Common.Log("contentPlaybackListener", "playbackState:" + playbackState);
                        switch (playbackState) {
                            case Player.STATE_READY:
                                // After a midroll the reloaded stream is hidden and sent back to
                                // the position saved by requestAd; both midroll fields are reset
                                // so a later READY does not seek again.
                                if (isInMidroll) {
                                    contentPlayer.hide();
                                    isInMidroll = false;
                                    contentPlayer.seekTo(midrollStop);
                                    midrollStop = 0;
                                } else
                                    contentPlayer.show();

                                // READY can repeat after buffering, so this block and the page
                                // event may run more than once; startTrackingContent ignores
                                // repeats.
                                executeJS("javascript:Player.eventHandler('onPrepared','onPrepared')");


                                contentPlayer.setDuration();
                                startTrackingContent();
                                setPlayerSizes();
                                setVolume(1.0f);

                                Common.Log("STATE_READY", "isInMidroll:" + isInMidroll + " midrollStop:" + midrollStop);

                                break;
                            case Player.STATE_ENDED:
                                executeJS("javascript:Player.eventHandler('onCompletion','onCompletion')");
                                contentPlayer.stopPlayback();
                                break;
                            default:
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                @Override
                public void onVideoSizeChanged(VideoSize videoSize) {
                    // In LiveTV while playing, a reported width of exactly 100 triggers a
                    // replacement break. Outside an ad and outside the 10 s guard, this switches
                    // to network 100 with position replacement and asks the page for the break
                    // length.
                    int width = videoSize.width;

                    if (mPlayMode.equals("LiveTV") && mIsPlaying && width == 100) {

                        if (!mIsAdPlaying && !isInAdDurationRequest) {
                            isInAdDurationRequest = true;
                            Common.adNetwork = 100;
                            Common.adPosition = "replacement";
                            executeJS("javascript:Player.getAdResolution()");
                            setTimeout(clearInAdRequest, 10000);
                        }

                    }

                }

                @Override
                public void onPositionDiscontinuity(Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason) {
                    if (reason == Player.DISCONTINUITY_REASON_SEEK && contentPlayer != null) {
                        // Seeks update the position that the content timer sends to the page.
                        contentPlayer.lngCurrentPosition = newPosition.contentPositionMs;
                    }
                }

                @Override
                public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

                }

                @Override
                public void onPlayerError(final ExoPlaybackException error) {
                    // Any content error is reported to the page and releases both players.
                    executeJS("javascript:Player.eventHandler('onError','onError')");
                    stopPlayBack();
                }

                @Override
                public void onRenderedFirstFrame() {

                }
            };

    private class AdListener implements AdErrorEvent.AdErrorListener, AdsLoader.AdsLoadedListener, AdEvent.AdEventListener {

        @Override
        public void onAdError(AdErrorEvent adErrorEvent) {
            // Errors also count as a response, so checkAdStarted does not report the same failure
            // again.
            didAdStart = true;
            onGoogleAdError();
        }

        @Override
        public void onAdEvent(AdEvent adEvent) {
            didAdStart = true;
            switch (adEvent.getType()) {
                case LOADED:
                    // A LOADED event with no manager falls back to content.
                    if (adsManager != null)
                        adsManager.start();
                    else
                        resumeContent();
                    break;
                case CONTENT_PAUSE_REQUESTED:
                    // pause() also notifies the IMA callbacks when an ad player exists.
                    pause();
                    break;
                case CONTENT_RESUME_REQUESTED:
                    // مرحله نمایش آگهی تمام شده
                    if (mIsAdPlaying)
                        checkResumeContent();
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onAdsManagerLoaded(AdsManagerLoadedEvent adsManagerLoadedEvent) {
            // Listeners are attached before init so no event from the manager is missed; start
            // waits for the LOADED event handled above.
            adsManager = adsManagerLoadedEvent.getAdsManager();
            adsManager.addAdErrorListener(this);
            adsManager.addAdEventListener(this);

            AdsRenderingSettings adsRenderingSettings = ImaSdkFactory.getInstance().createAdsRenderingSettings();
            adsManager.init(adsRenderingSettings);
            didAdStart = true;
        }

    }

    private void runOnUiThread(Runnable action) {
        // Lets executeJS and getDuration be called from timer threads; the action is always
        // posted, never run inline, even on the main thread.
        new Handler(mActivity.getMainLooper()).post(action);
    }

    private void executeJS(final String strCommand) {

        // Commands are javascript: URLs loaded into the page WebView, so every page call here is
        // asynchronous and runs in posting order.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mWebView.loadUrl(strCommand);
            }
        });

    }

    public void setPlayerSizes() {
        Display display = ((WindowManager) mActivity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        // The player is sized 16:9 to the screen width with the integer division done first: a
        // 1080 px display gives 1080 / 16 = 67, times 9 = 603 px high.
        int width = outMetrics.widthPixels;
        int height = width / 16 * 9;
        playerContainer.setLayoutParams(Common.getLayoutParamsBasedOnParent(playerContainer, width, height));
        if (contentPlayer != null)
            contentPlayer.setPip(0, 0, width, height);
    }

    /**
     * Used by audio modes, which hand playback to MainActivity instead of a native video player.
     */
    Runnable goBackgroundPlay = new Runnable() {
        @Override
        public void run() {
            ((MainActivity) mActivity).playerGoBackground();

        }
    };

    public void resumeContent() {
        try {
            Common.Log("resumeContent", "Common.isPlaybackPaused:" + Common.isPlaybackPaused);
            // A global pause stops the hand-over and leaves the ad player in place.
            if (Common.isPlaybackPaused)
                return;

            destroyAdPlayer();
            Common.Log("resumeContent", "mMedia.mPlayMode:" + mMedia.mPlayMode + "  Common.adPosition:" + Common.adPosition);

            // The postroll and PDF branches end ad mode and return without building a content
            // player.
            if (Common.adPosition.equals("postroll")) {

                mIsAdPlaying = false;
                mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                setBrowserVisibility();
                executeJS("javascript:Player.onFinishPostRollAds();");
                return;
            }

            if (mMedia.mPlayMode.equals("PDF")) {
                mIsAdPlaying = false;
                mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                executeJS("javascript:Player.onAdEnd();");
                setBrowserVisibility();
                ((MainActivity) mActivity).playPDF();
                return;
            }

            // Every other case resets the ad manager, builds the content player and sets
            // orientation by mode.
            mPlayAdManager.reset();

            setContentPlayer();

            if (mPlayMode.equals("AudioBooks") || mPlayMode.equals("Audio") || mPlayMode.equals("Radio") || mPlayMode.equals("Archive"))
                mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            else
                mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

            // Only after a preroll does the page learn the ads finished and start its activity
            // timeout.
            if (Common.adPosition.equals("preroll")) {
                executeJS("javascript:Player.onFinishPrerollAds();");
                executeJS("javascript:Player.startActivityTimeout();");
            }
        } catch (Exception ex) {
            Common.Log("resumeContent", ex.getMessage());
        }

    }

    private void setContentPlayer() {
        try {
            // Cleared first so the setBrowserVisibility calls below show the page; audio modes
            // create no player and hand over to MainActivity 10 ms later.
            mIsAdPlaying = false;

            if (mPlayMode.equals("Radio") || mPlayMode.equals("Audio") || mPlayMode.equals("Archive") || mPlayMode.equals("AudioBooks")) {
                setBrowserVisibility();
                setTimeout(goBackgroundPlay, 10);
            } else {
                // An existing player is reused and restarted with the same media, and the listener
                // is attached on every call.
                if (contentPlayer == null) {
                    contentPlayer = new MediaPlayer(mActivity);
                }

                contentPlayer.tryStartPlaying(mMedia);
                contentPlayer.addListener(contentPlaybackListener);

                setBrowserVisibility();
                setPlayerSizes();
            }
        } catch (Exception ex) {
            Common.Log("setContentPlayer", ex.getMessage());
        }
    }

    private void startTrackingContent() {

        // At most one timer runs, and none for Radio, Audio or LiveTV; other modes send the
        // position to the page every 500 ms, starting after 500 ms.
        if (timerContent != null) return;

        if (!mPlayMode.equals("Radio") && !mPlayMode.equals("Audio") && !mPlayMode.equals("LiveTV")) {
            timerContent = new Timer();
            TimerTask updateTask = new TimerTask() {
                @Override
                public void run() {

                    if (contentPlayer != null)
                        executeJS("javascript:vodControls.updateCurrentposition('" + contentPlayer.lngCurrentPosition + "')");
                }
            };
            timerContent.schedule(updateTask, 500, 500);
        }
    }

    private void stopTrackingContent() {
        if (timerContent != null) {
            timerContent.cancel();
            timerContent = null;
        }
    }

    public void requestGoogleAd() {

        // The page hears that an ad starts before any SDK object is built.
        executeJS("javascript:Player.onAdStart();");

        // Any previous ad, its view, loader and manager are destroyed before a new request so two
        // managers never run at the same time.
        destroyAdPlayer();
        if (adsLoader != null)
            adsLoader.release();
        if (adsManager != null)
            adsManager.destroy();

        // A fresh ad player is made for each request; videoAdPlayer and contentProgressProvider
        // read it through the field.
        adPlayer = new MediaPlayer(mActivity);

        if (adUiContainer != null)
            adUiContainer.bringToFront();

        // A new full-size overlay is added to playerContainer to hold the SDK's ad UI.
        adUiContainer = new FrameLayout(mActivity);
        playerContainer.addView(adUiContainer);
        adUiContainer.setLayoutParams(Common.getLayoutParamsBasedOnParent(adUiContainer, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // Create an AdDisplayContainer. Use the same instance of VideoAdPlayer to track
        // ad events.
        adDisplayContainer = ImaSdkFactory.createAdDisplayContainer(adUiContainer, videoAdPlayer);

        ImaSdkSettings imaSdkSettings = sdkFactory.createImaSdkSettings();

        adListener = new AdListener();

        adsLoader = sdkFactory.createAdsLoader(mActivity, imaSdkSettings, adDisplayContainer);
        adsLoader.addAdErrorListener(adListener);
        adsLoader.addAdsLoadedListener(adListener);

        // Request the ad. After the ad is loaded, onAdsManagerLoaded() will be called.
        didAdStart = false;
        String adTagUrl = mPlayAdManager.getAdTagURL();
        AdsRequest request = sdkFactory.createAdsRequest();
        request.setAdTagUrl(adTagUrl);

        request.setContentProgressProvider(contentProgressProvider);
        adsLoader.requestAds(request);

        // Any SDK callback sets didAdStart within these 6 s, which turns the check into a no-op.
        setTimeout(checkAdStarted, 6000);

    }

    /**
     * Reports the ad player's position and duration rather than the content player's, and not
     * ready when no ad player exists.
     */
    private final ContentProgressProvider contentProgressProvider = new ContentProgressProvider() {
        @Override
        public VideoProgressUpdate getContentProgress() {

            if (adPlayer == null) {
                return VideoProgressUpdate.VIDEO_TIME_NOT_READY;
            }

            return new VideoProgressUpdate(adPlayer.getCurrentPosition(), adPlayer.getDuration());
        }
    };
}
