/*
 * Loads and shows a Google Mobile Ads interstitial for an activity and reports outcomes by
 * broadcasting INTERSTITIAL_CLOSED or INTERSTITIAL_NOTLOADED intents on the context. Construction
 * starts the first load. open shows a ready ad; if none is ready it starts another load and
 * broadcasts not-loaded. A shown ad is used once, because dismissal or a failure to show clears
 * mInterstitialAd. IsActive is set by open and cleared whenever loadInterstitial runs.
 */
package com.quarilor.persianonly;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

public class interstitialAd {
    public boolean IsActive = false;
    public Activity mActivity;
    private Context mContext;
    private Handler mHandler;
    private boolean mAdIsLoading = false;
    public int webViewWidth = 0;
    public InterstitialAd mInterstitialAd;

    /**
     * The context must be an Activity, since it is cast; any other context throws
     * ClassCastException here. webViewWidth is only stored.
     */
    public interstitialAd(Context context, int webView_Width) {
        mContext = context;
        mActivity = (Activity) mContext;
        mHandler = new Handler(mContext.getMainLooper());
        webViewWidth = webView_Width;
        setUpAdMobInterstitial();
    }

    private void setUpAdMobInterstitial() {
        mInterstitialAd = null;
        mActivity = (Activity) mContext;
        loadInterstitial();
    }

    public void loadInterstitial() {
        try {
            // Clears IsActive before requesting a new ad, so a reload also marks the ad flow as
            // inactive.
            onClosedInterstitial();
            loadAdMobInterstitial();

        } catch (Exception ignored) {

        }
    }

    private void loadAdMobInterstitial() {
        AdRequest adRequest = new AdRequest.Builder().build();
        Common.Log("InterstitialAdID", Common.InterstitialAdID + "--");
        // The load finishes asynchronously, and its result arrives only through the callbacks
        // below.
        InterstitialAd.load(mContext, Common.InterstitialAdID,
                adRequest, new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(InterstitialAd interstitialAd) {
                        mInterstitialAd = interstitialAd;
                        if (mInterstitialAd != null) {
                            mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                                @Override
                                public void onAdDismissedFullScreenContent() {
                                    // Called when fullscreen content is dismissed.
                                    mInterstitialAd = null;
                                    // Receivers learn that the ad is gone; mInterstitialAd is
                                    // already null, so the next open takes the reload path unless
                                    // loadInterstitial succeeds first.
                                    mContext.sendBroadcast(new Intent("INTERSTITIAL_CLOSED"));
                                }

                                @Override
                                public void onAdFailedToShowFullScreenContent(AdError adError) {
                                    // Called when fullscreen content failed to show.
                                    mInterstitialAd = null;
                                    mContext.sendBroadcast(new Intent("INTERSTITIAL_CLOSED"));
                                }

                                @Override
                                public void onAdShowedFullScreenContent() {
                                    // Called when fullscreen content is shown.
                                    Common.Log("TAG", "The ad was shown.");
                                }
                            });
                        }
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        Common.Log("onAdFailedToLoad", loadAdError.getMessage());
                        // With no ad held, isInterstitialLoaded reports false and open falls back
                        // to reloading.
                        mInterstitialAd = null;
                    }
                });
    }

    private void onClosedInterstitial() {
        IsActive = false;
    }

    public void open() {
        IsActive = true;
        showAdMobInterstitial();
    }

    /**
     * True only between a successful load and the ad being dismissed or failing to show.
     */
    public boolean isInterstitialLoaded() {
        return mInterstitialAd != null;
    }

    private void showAdMobInterstitial() {
        if (mInterstitialAd != null) {
            mInterstitialAd.show(mActivity);
        } else {
            // Loading starts, and the not-loaded broadcast goes out at once without waiting for
            // the result; a later open can use the ad if this load succeeds.
            loadAdMobInterstitial();
            mContext.sendBroadcast(new Intent("INTERSTITIAL_NOTLOADED"));
        }
    }


    private void runOnUiThread(Runnable r) {
        mHandler.removeCallbacks(r);
        mHandler.post(r);
    }
}
