/*
 * Declares six callback hooks for background audio playback events: start, stop, pause, error, end
 * and resume.
 */
package com.quarilor.persianonly;

public interface BackgroundServiceCallbacks {

    void onStartAudioBackground();
    void onStopAudioBackground();
    void onPauseBackground();
    void onErrorPlayBackground();
    void onEndedAudioBackground();
    void onResumeBackground();
}
