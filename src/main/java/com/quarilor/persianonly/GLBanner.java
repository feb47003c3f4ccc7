/*
 * Builds an adaptive anchored banner from the Google Mobile Ads library inside the activity's
 * adPlace view, shows and hides it, and reports load results as "BANNER_LOADED" or "BANNER_FAILED"
 * broadcasts. The constructor casts the context to Activity, so it must be an Activity whose
 * layout contains adPlace. View work in show and hide is posted to a Handler on the main looper.
 * isVisible is set by show and onAdLoaded and cleared by hide and load failure. dblBannerRatio is
 * recomputed on each load request, and getBannerRatio returns "0.0" until then.
 */
package com.quarilor.persianonly;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewManager;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;

public class GLBanner {
    public AdView mAdView;
    private RelativeLayout adPlace;
    public Activity oActivity;
    private Context mContext;
    public boolean mSkipAds = false;
    public boolean isVisible = false;
    private Handler mHandler;
    public int screenHeight = 0;
    public double dblBannerRatio = 0;



    /**
     * height is the screen height in pixels used as the divisor for dblBannerRatio. The banner is
     * created before adPlace is raised and made transparent.
     */
    public GLBanner(Context context, int height) {
        mContext = context;
        mHandler = new Handler(mContext.getMainLooper());
        screenHeight = height;

        oActivity = (Activity) mContext;
        adPlace = oActivity.findViewById(R.id.adPlace);
        setAdMobView();
        adPlace.bringToFront();
        adPlace.setBackgroundColor(Color.TRANSPARENT);
    }

    /**
     * If an AdView already exists, it is detached from its parent first so adPlace never holds two
     * banners. The listener field is already set here, because instance field initializers run
     * before the constructor body.
     */
    private void setAdMobView() {

        if(mAdView != null) {

            // kill old instance
            ViewManager parentViewGroup = (ViewManager) mAdView.getParent();
            parentViewGroup.removeView(mAdView);
        }



        mAdView = new AdView(mContext);
        Common.Log("BannerAdID", Common.BannerAdID+"---");
        mAdView.setAdUnitId(Common.BannerAdID);
        mAdView.setAdSize(getAdSize());
        mAdView.setAdListener(bannerListener);
        adPlace.addView(mAdView);
    }

    /**
     * An already visible banner is only raised, with no new ad request. Otherwise, unless mSkipAds
     * is set, isVisible is marked at once and a load is posted. Any exception is swallowed.
     */
    public void show() {
        try {
            if (isVisible == true) {
                adPlace.bringToFront();
            } else if (mSkipAds == false) {
                isVisible = true;
                showAdMobBanner();
                adPlace.setBackgroundColor(Color.TRANSPARENT);
            } else {
                if (isVisible == true) {
                    hide();
                }
            }
        }catch (Exception e){}
    }


    /**
     * Unlike show, this neither checks nor sets isVisible, so it requests a new ad even when one
     * is already showing.
     */
    public void showTransparent(){
        if (mSkipAds == false) {
            showAdMobBanner();
            adPlace.setBackgroundColor(Color.TRANSPARENT);
        } else {
            if (isVisible == true) {
                hide();
            }
        }
    }

    private void showAdMobBanner() {

        runOnUiThread (new Runnable () {
            @Override
            public void run () {
                adPlace.bringToFront();
                mAdView.setVisibility(View.VISIBLE);
                mAdView.resume();
                AdRequest adRequest = new AdRequest.Builder().build();
                mAdView.loadAd(adRequest);
                // Banner height in pixels divided by screen height; for example, 100 px on a 2000
                // px screen gives 0.05. A screenHeight of 0 gives Infinity or NaN under double
                // division.
                dblBannerRatio = (double) mAdView.getAdSize().getHeightInPixels(mContext) / screenHeight;
            }
        });
    }

    public String getBannerRatio(){
        return Double.toString(dblBannerRatio);
    }

    /**
     * isVisible drops on the calling thread right away, while pause and hiding run later on the
     * main thread.
     */
    public void hide() {
        isVisible = false;
        runOnUiThread (new Runnable () {
            @Override
            public void run () {
                mAdView.pause();
                mAdView.setVisibility(View.GONE);
            }
        });
    }

    // Get the ad size in dp.
    private AdSize getAdSize() {
        // Determine the screen width (less decorations) to use for the ad width.
        Display display = oActivity.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        int adWidth = (int) (widthPixels / density);

        // Get adaptive ad size and return for setting on the ad view.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(mContext, adWidth);
    }



    /**
     * Posts the runnable to the main looper, so the Ad view calls run on the UI thread whichever
     * thread called show or hide.
     */
    private void runOnUiThread(Runnable runnable){
        mHandler.removeCallbacks(runnable);
        mHandler.post(runnable);
    }

    private AdListener bannerListener = new AdListener() {
        @Override
        public void onAdLoaded() {

            // Receivers of this broadcast learn a banner arrived, and the banner is then raised
            // and shown, marking it visible.
            mContext.sendBroadcast(new Intent("BANNER_LOADED"));
            adPlace.bringToFront();
            mAdView.setVisibility(View.VISIBLE);
            isVisible = true;

        }
        @Override
        public void onAdFailedToLoad(LoadAdError adError) {
            // Clears visibility, notifies receivers with "BANNER_FAILED", then posts the pause and
            // hide.
            isVisible = false;
            Common.Log("onAdFailedToLoad", "onAdFailedToLoad");
            mContext.sendBroadcast(new Intent("BANNER_FAILED"));
            hide();
        }
        @Override
        public void onAdOpened() { }
        @Override
        public void onAdClicked() {  }
        @Override
        public void onAdClosed() {  }
        @Override
        public void onAdImpression() {   }
    };

}
