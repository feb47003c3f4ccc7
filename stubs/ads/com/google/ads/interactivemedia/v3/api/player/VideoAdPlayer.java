// Stand-in for the IMA SDK, which is not served here: the player that the app hands in to show ads.
package com.google.ads.interactivemedia.v3.api.player;

import com.google.ads.interactivemedia.v3.api.AdPodInfo;

public interface VideoAdPlayer {
    void playAd(AdMediaInfo info);

    int getVolume();

    void loadAd(AdMediaInfo info, AdPodInfo podInfo);

    void stopAd(AdMediaInfo info);

    void pauseAd(AdMediaInfo info);

    void addCallback(VideoAdPlayerCallback callback);

    void removeCallback(VideoAdPlayerCallback callback);

    void release();

    VideoProgressUpdate getAdProgress();

    interface VideoAdPlayerCallback {
        void onPause(AdMediaInfo info);

        void onAdProgress(AdMediaInfo info, VideoProgressUpdate update);

        void onEnded(AdMediaInfo info);
    }
}
