// Stand-in for the IMA SDK, which is not served here: with no ad server there is no ad media, so
// init only reports LOADED, and start pauses the content for an ad break of AD_BREAK_MS with
// nothing shown, then resumes it. Events come on the main thread, and none after destroy.
package com.google.ads.interactivemedia.v3.api;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class AdsManager {
    private final List<AdErrorEvent.AdErrorListener> errorListeners = new ArrayList<>();
    private final List<AdEvent.AdEventListener> eventListeners = new ArrayList<>();
    private static final int AD_BREAK_MS = 5000;
    private boolean destroyed = false;

    AdsManager() {
    }

    public void addAdErrorListener(AdErrorEvent.AdErrorListener listener) {
        errorListeners.add(listener);
    }

    public void addAdEventListener(AdEvent.AdEventListener listener) {
        eventListeners.add(listener);
    }

    public void init(AdsRenderingSettings settings) {
        send(AdEvent.AdEventType.LOADED, 0);
    }

    public void start() {
        send(AdEvent.AdEventType.CONTENT_PAUSE_REQUESTED, 0);
        send(AdEvent.AdEventType.CONTENT_RESUME_REQUESTED, AD_BREAK_MS);
    }

    public void destroy() {
        destroyed = true;
        errorListeners.clear();
        eventListeners.clear();
    }

    private void send(final AdEvent.AdEventType type, int delayMs) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (destroyed) return;
                for (AdEvent.AdEventListener listener : new ArrayList<>(eventListeners)) {
                    listener.onAdEvent(new AdEvent(type));
                }
            }
        }, delayMs);
    }
}
