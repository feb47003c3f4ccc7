/*
 * Plays a stream in the background for MainActivity and exposes play, pause, stop, seek, volume
 * and progress through a bound LocalBinder and a media session. Public calls first update the
 * shared Common.mPlaybackState, then send a play or pause action through handleIntent to the
 * session's transport controls. The session callback drives the MediaPlayer on the activity's main
 * thread, informs the registered BackgroundServiceCallbacks and rebuilds the notification.
 * Notification button taps come back as service intents in onStartCommand and take the same path.
 * handleIntent needs mController, so both entry points create the session and notification channel
 * before they dispatch.
 */
package com.quarilor.persianonly;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.util.Log;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.media.MediaBrowserServiceCompat;
import androidx.media.app.NotificationCompat.MediaStyle;

import com.quarilor.persianonly.adplayer.MediaPlayer;
import com.quarilor.persianonly.adplayer.PlayMedia;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.video.VideoSize;

import java.util.List;

/**
 * It implements OnGetBitImage so that BitMapGetter can return the fetched channel image, which
 * then completes the notification.
 */
public class MediaPlayerService extends
        MediaBrowserServiceCompat implements OnGetBitImage {

    /**
     * Set true only on the first READY that comes while the shared state is neither PLAYING nor
     * PAUSED, and cleared on end or error. pauseBackgroundPlay also pauses when this is set, even
     * if the state is not PLAYING.
     */
    public boolean mIsBackgroundStarted = false;
    public FrameLayout mVideoFrame;
    /**
     * The same id creates the channel and tags every notification, so the two must stay equal for
     * notifications to land in this channel on Android O and later.
     */
    private final String NOTIFICATION_CHANNEL_ID = "Negah";
    private MediaSessionCompat mSession;
    private MediaControllerCompat mController;

    /**
     * Holds the play or pause button from the latest buildNotification call until OnGetBitImage
     * adds it to the notification.
     */
    private NotificationCompat.Action oAction;
    /**
     * Set by playInBackground. runOnUiThread posts to this activity's main looper, and new players
     * are built with it.
     */
    public MainActivity mActivity;
    public PlayMedia mVideo;

    public static final String ACTION_PAUSE = "action_pause";
    public static final String ACTION_PLAY = "action_play";
    public static final String ACTION_STOP = "action_stop";
    /**
     * Set through setCallbacks and told about start, pause, resume, end, stop and error.
     */
    private BackgroundServiceCallbacks serviceCallbacks;

/**
 * The session and channel are created when there is no session. A paused play is resumed, a playing
 * one is left alone, and any other state builds a new player from Common.contentURL.
 */
public void playInBackground(MainActivity activity, FrameLayout oVideoFrame) {

        // The session is created here because handleIntent at the end of this method needs
        // mController.
        if (mSession == null)
        {
            createNotificationChannel();
            initMediaSessions();
        }

        this.mActivity = activity; //need this reference to show new media player
        this.mVideoFrame =oVideoFrame;

        if ((Common.mPlaybackState == Common.PlaybackState.PAUSED))
        {
            resumeBackgroundPlay();
            return;
        }
        if ((Common.mPlaybackState == Common.PlaybackState.PLAYING ))
        {
            return;
        }

        PlayMedia.MediaType oType = PlayMedia.MediaType.MP4;
        // The URL is lowercased and checked for ".m3u8" past its first character, so "live/a.M3U8"
        // picks HLS and anything else stays MP4.
        if (Common.contentURL.toLowerCase().indexOf(".m3u8")>0) oType = PlayMedia.MediaType.HLS;

        mVideo = new PlayMedia(Common.contentURL, oType);
        mVideo.mPlayMode = "Radio";
        mVideo.mChannelTag = "";

        // The old player is released and the notifications cleared before a new player starts, so
        // two players never play at once.
        clearMediaPlayer();
        // start a stand alone player on the UI thread

        Runnable oAct = new Runnable() {
            @Override
            public void run() {
                // This runs later from the main-thread queue, so exoPlayer is still null when
                // handleIntent runs below.
                exoPlayer = new MediaPlayer(mActivity);
                exoPlayer.tryStartPlaying(mVideo);

                if (exoPlayer !=null)exoPlayer.addListener(contentPlaybackListenerBGR);
            }
        };

        runOnUiThread(oAct);

        // Because the player is not built yet, onPlay skips resume and onResumeBackground here and
        // only posts the Pause notification.
        Intent playIntent = new Intent(getApplicationContext(), MediaPlayerService.class);
        playIntent.setAction(ACTION_PLAY);

        //and inform service to handle play intent
        handleIntent(playIntent);

    }

    public void setCallbacks(BackgroundServiceCallbacks callbacks){
        serviceCallbacks = callbacks;
    }

    long currentPosition = 0;
    public long intDuration = 0;

    public void pauseBackgroundPlay() {


        try
        {

            Common.Log("pauseBackgroundPlay",
                    "Common.mPlaybackState:"+ Common.mPlaybackState.name()+
                    " this.mIsBackgroundStarted:"+ mIsBackgroundStarted);
            // The state is set to PAUSED before dispatch, so a later playInBackground or
            // resumeBackgroundPlay takes the resume path instead of building a new player.
            if ((Common.mPlaybackState == Common.PlaybackState.PLAYING ) || (mIsBackgroundStarted))
           {

               Common.mPlaybackState = Common.PlaybackState.PAUSED;
                Intent playIntent = new Intent(getApplicationContext(), MediaPlayerService.class);
                playIntent.setAction(ACTION_PAUSE);

                //and inform service to handle pause intent(immediately)
                handleIntent(playIntent);
            }
        }
        catch (Exception ex)
        {
            Log.i("pauseBackgroundPlay", "error: " +ex.getMessage());
        }
    }

    public void resumeBackgroundPlay() {
        try {
            // Nothing resumes while Common.isPlaybackPaused is set, even if the state is PAUSED.
            if  (Common.isPlaybackPaused) return;
            if ((Common.mPlaybackState == Common.PlaybackState.PAUSED) )
            {
                Common.mPlaybackState = Common.PlaybackState.PLAYING;

                Intent playIntent = new Intent(getApplicationContext(), MediaPlayerService.class);
                playIntent.setAction(ACTION_PLAY);

                //and inform service to handle play intent(immediately)
                handleIntent(playIntent);

            }


        }    catch (Exception ex)
        {
            Log.i("resumeBackgroundPlay", "------ error: " +ex.getMessage());
        }
    }

    /**
     * Setting STOPPED makes the next playInBackground build a new player. This path skips the
     * session, so the stop reaches the player only through clearMediaPlayer.
     */
    public void stopBackgroundPlay() {
        Common.mPlaybackState = Common.PlaybackState.STOPPED;

        serviceCallbacks.onStopAudioBackground();
        clearMediaPlayer();
    }

    public void seekTo(int position)
    {
        exoPlayer.seekTo(position);
    }
    /**
     * Returns 0 when there is no player. If the player throws, the last cached value is returned
     * instead.
     */
    public long getCurrentPosition()
    {
        try {
            if (exoPlayer !=null) {
                currentPosition = exoPlayer.getCurrentPosition();
            }
            else {
                currentPosition = 0;
            }
        }
        catch (Exception ex)
        {
            Common.Log("getCurrentPosition", ex.getMessage());
        }

        return currentPosition;
    }
    /**
     * Returns 0 when there is no player. If the player throws, the last cached intDuration is kept
     * and returned.
     */
    public long getDuration()
    {
       try {
           if (exoPlayer !=null) {
               intDuration =exoPlayer.getDuration();
           }
           else {
               intDuration = 0;
           }
       }
       catch (Exception ex)
        {
            Common.Log("getDuration", "background service getDuration error:"+ex.getMessage());
        }
        return  intDuration;
    }

    /**
     * Cancels all of this app's notifications, including the media notification posted with id 1.
     */
    public void clearNotifications()
    {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        nm.cancelAll();
    }

    /**
     * The volume is applied only while PLAYING. In other states the value is dropped, not stored,
     * and player errors are ignored.
     */
    public void setVolume(float volume)
    {
        if  (Common.mPlaybackState == Common.PlaybackState.PLAYING)
        {
            try {
                exoPlayer.setVolume(volume);
            }
            catch (Exception ex)
            {

            }
        }
    }

    /**
     * A new Handler on the activity's looper queues the runnable, so it runs later even when the
     * caller is already on the main thread.
     */
    private void runOnUiThread(Runnable runnable) {
        Handler mainHandler = new Handler(mActivity.getMainLooper());
        mainHandler.post(runnable);
    }

    public MediaPlayer exoPlayer;

    /**
     * Each player built by playInBackground shares this listener, and the listener keeps the
     * shared state and the callbacks in step with it.
     */
    private final Player.Listener contentPlaybackListenerBGR = new Player.Listener() {
        @Override
        public void onPlayerError(ExoPlaybackException error) {


            // An error is reported, the state is marked STOPPED and the player is released, so the
            // next play starts from scratch.
            try {
                serviceCallbacks.onErrorPlayBackground();
                Common.mPlaybackState = Common.PlaybackState.STOPPED;
                mIsBackgroundStarted = false;
                clearMediaPlayer();
            } catch (Exception ex) {
                Common.mPlaybackState = Common.PlaybackState.STOPPED;
                ex.printStackTrace();
            }
        }

        @Override
        public void onPlaybackStateChanged(@Player.State int playbackState) {

                // On end the notification is cleared and the state becomes STOPPED, but the player
                // object is kept until clearMediaPlayer runs.
                if (playbackState == Player.STATE_ENDED) {

                    try {
                        if (serviceCallbacks !=null) serviceCallbacks.onEndedAudioBackground();
                        mIsBackgroundStarted = false;
                        Common.mPlaybackState = Common.PlaybackState.STOPPED;
                        clearNotifications();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                if (playbackState == Player.STATE_READY) {
                    if (exoPlayer != null) exoPlayer.setDuration();

                    // Start is reported only when the state is neither PLAYING nor PAUSED, so
                    // going READY again after buffering or a resume does not report it twice.
                    if ((Common.mPlaybackState != Common.PlaybackState.PLAYING) &&
                            (Common.mPlaybackState != Common.PlaybackState.PAUSED)) {
                        mIsBackgroundStarted = true;
                        if (serviceCallbacks !=null) serviceCallbacks.onStartAudioBackground();
                    }
                }
        }

        @Override
        public void onVideoSizeChanged(@NonNull VideoSize videoSize) {
        }

        @Override
        public void onTimelineChanged(Timeline timeline, int reason) {

        }


    };

    /**
     * Does nothing when there is no player. Setting exoPlayer to null makes the getters return 0
     * and the session callbacks skip the player.
     */
    private void clearMediaPlayer() {
        if (exoPlayer != null) {
            Common.Log("clearMediaPlayer", "clearMediaPlayer");
            clearNotifications();
            exoPlayer.stopPlayback();
            exoPlayer = null;
        }
    }

    /**
     * Action names match without regard to case and go to the session's transport controls, which
     * call back into the callback set in initMediaSessions. Unknown or missing actions are
     * ignored.
     */
    private void handleIntent(Intent intent) {
        if (intent == null || intent.getAction() == null)
            return;

        String action = intent.getAction();
        if (action.equalsIgnoreCase(ACTION_PLAY)) {
            mController.getTransportControls().play();
        } else if (action.equalsIgnoreCase(ACTION_PAUSE)) {
            mController.getTransportControls().pause();
        } else if (action.equalsIgnoreCase(ACTION_STOP)) {
            mController.getTransportControls().stop();
        }
    }

    /**
     * The PendingIntent starts this service with the given action, so a tap reaches onStartCommand
     * and then handleIntent. The icon comes from intentAction: play for ACTION_PLAY, pause for
     * anything else.
     */
    private NotificationCompat.Action generateAction(int icon, String title, String intentAction) {
        Intent intent = new Intent(getApplicationContext(), MediaPlayerService.class);
        intent.setAction(intentAction);
        PendingIntent pendingIntent = PendingIntent.getService(getApplicationContext(), 1, intent, 0);
        int actionIcon = android.R.drawable.ic_media_play;
        if (intentAction.equalsIgnoreCase(ACTION_PLAY)) {
            actionIcon = android.R.drawable.ic_media_play;
        } else actionIcon = android.R.drawable.ic_media_pause;
        return new NotificationCompat.Action.Builder(actionIcon, title, pendingIntent).build();
    }

    // Loads the channel image; the notification is posted once it arrives
    private void buildNotification(NotificationCompat.Action action) {
        // Saved here because the notification is assembled later in OnGetBitImage.
        oAction = action;

        String oBitmapName = "";
        // The image address depends on Common.playMode and Common.channelID. Radio and Archive use
        // the same source.
        if (Common.playMode.equals("AudioBooks")) {
            oBitmapName = "http://vod.example/internal/vod/images/l" +
                    Common.channelID + ".png";
        }
        if (Common.playMode.equals("Radio") || (Common.playMode.equals("Archive"))) {
            oBitmapName = "http://images.example/web/radioimages/ct_" +
                    Common.channelID + ".png";
        }
        if (Common.playMode.equals("Audio")) {
            oBitmapName = "http://images.example/web/images/cim_" +
                    Common.channelID + ".png";
        }

        // The fetch runs asynchronously, and nothing is posted until OnGetBitImage receives the
        // result.
        new BitMapGetter(this).execute(oBitmapName);


    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A null intent comes from a system restart.
        if (intent == null) return START_STICKY;

        // The session may be missing, for example after onUnbind released it, so it is created
        // again before the intent is dispatched.
        if (mSession == null) {

            createNotificationChannel();
            initMediaSessions();
        }

        handleIntent( intent );
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // this is called when the application is removed from recents.
        clearNotifications();
        super.onTaskRemoved(rootIntent);
    }

    private void createNotificationChannel() {
        // Channels exist only on Android O and later. Low importance with lights and vibration off
        // keeps the media notification quiet, and calling this again with the same id does not add
        // a second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "MediaHub Notifications", NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setDescription("MediaHub");
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);


        }
    }

    /**
     * The controller is bound to this service's own session token, so transport calls made in
     * handleIntent come back to the callback set here. If setup fails the error is only logged.
     */
    private void initMediaSessions() {

        try {
            mSession = new MediaSessionCompat(this, "simple player session");

            mController = new MediaControllerCompat(this, mSession.getSessionToken());

            mSession.setCallback(new MediaSessionCompat.Callback() {
                @Override
                public void onPlay() {
                    super.onPlay();
                    // Resume and onResumeBackground happen only when a player exists, but the
                    // Pause button notification is built in every case.
                    if (exoPlayer!=null) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (exoPlayer != null)
                                    exoPlayer.resume();


                            }
                        });
                        if (serviceCallbacks !=null) serviceCallbacks.onResumeBackground();
                    }
                    buildNotification(generateAction(android.R.drawable.ic_media_pause, "Pause", ACTION_PAUSE));

                }

                @Override
                public void onPause() {
                    super.onPause();

                    // Pausing follows the same pattern as onPlay: the player pauses on the main
                    // thread, listeners are told, and the notification switches to a Play button.
                    if (exoPlayer != null) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (exoPlayer != null)
                                    exoPlayer.pause();
                            }
                        });
                        if (serviceCallbacks !=null) {
                            Common.Log("MediaSessionCompat.Callback", "onPause");
                            serviceCallbacks.onPauseBackground();
                        }
                    }
                    buildNotification(generateAction(android.R.drawable.ic_media_play, "Play", ACTION_PLAY));

                }

                @Override
                public void onStop() {
                    // Stopping the service goes through the normal lifecycle, so any bound clients
                    // keep it alive until they unbind.
                    super.onStop();
                    Intent intent = new Intent(getApplicationContext(), MediaPlayerService.class);
                    stopService(intent);

                }
            });
        }
        catch (Exception ex) {
            Log.i("Initsesseion", "------ error: " + ex.getMessage());

        }
    }


    private final IBinder binder   = new LocalBinder();
    // Binder given to clients
    public class LocalBinder extends Binder {
        MediaPlayerService getService() {
            // Return this instance so clients can call public methods
            return MediaPlayerService.this;
        }
    }

    /**
     * Returning null refuses every media browser client, so control comes only through the binder
     * and service intents.
     */
    @Override
    public BrowserRoot onGetRoot(@NonNull String s, int i, @Nullable Bundle bundle) {
        return null;
    }

    @Override
    public void onLoadChildren(@NonNull String s, @NonNull Result<List<MediaBrowserCompat.MediaItem>> result) {
        // No browsable children are offered, so the result is null.
        result.sendResult(null);
    }

    //************  Bind service to be able to come back to this class and control the player ***
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Unbinding releases the session, so that the next background play builds a new one, and
        // removes the notification.
        if (mSession != null) mSession.release();
        mSession = null;
        clearNotifications();
        return super.onUnbind(intent);
    }


    @Override
    public void OnGetBitImage(Bitmap bitImage) {


        // If the image did not load, the launcher icon is used instead, so the notification is
        // still posted.
        Bitmap icon = bitImage;
        if (icon == null) {
            icon = BitmapFactory.decodeResource(getResources(),
                    R.drawable.ic_launcher);
        }

        Intent intent = new Intent(this, MainActivity.class);

        // Tapping the notification opens MainActivity. FLAG_UPDATE_CURRENT reuses the same
        // PendingIntent for request 0.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                        .setAutoCancel(false)
                        .setBadgeIconType(NotificationCompat.BADGE_ICON_LARGE)
                        .setChannelId(NOTIFICATION_CHANNEL_ID)
                        .setColor(Color.RED)
                        .setColorized(true)
                        .setContentIntent(pendingIntent)
                        .setContentText(Common.channelText)
                        .setContentTitle(Common.channelName)
                        .setLargeIcon(icon)
                        .setSmallIcon(R.drawable.ic_action_glwiz)
                        .setTicker("");
        // Only one action is added, which is why the compact view shows index 0.
        builder.addAction(oAction);
        builder.setStyle(new MediaStyle()
                .setShowActionsInCompactView(0)
                .setMediaSession(mSession.getSessionToken()));

        NotificationManagerCompat nm = NotificationManagerCompat.from(this);
        // A fixed id of 1 means each new notification replaces the previous one.
        nm.notify(1, builder.build());

    }

}
