/*
 * Runs a media app whose interface is a local HTML page in a WebView, with this activity as the
 * native side: the page calls Java through the JsInterface bridge, and Java answers by loading
 * javascript: URLs. Playback requests pass through static fields on Common (content URL, play
 * mode, ad network, volume) to either a foreground ImaPlayer drawn into videoFrame or the bound
 * MediaPlayerService, and mIsBackgroundPlayBack decides which of the two later pause, resume, seek
 * and position calls reach. Connectivity, Bluetooth, interstitial and banner broadcasts, plus
 * phone-state and audio-focus listeners, feed the same pause and resume paths. PDFs open either in
 * the native PDFView, which remembers the last page through oAuth's getCoo/setCoo, or in a second
 * WebView. onCreate must run setActivity before any view lookup, the service is bound in onStart,
 * and bridge methods move view and player work onto the UI thread because WebView bridge calls
 * arrive on a background thread.
 */
package com.quarilor.persianonly;

import android.app.ActionBar;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.MediaStore;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.quarilor.persianonly.adplayer.ImaPlayer;
import com.quarilor.persianonly.adplayer.PlayMedia;
import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.github.barteksc.pdfviewer.listener.OnPageErrorListener;
import com.github.barteksc.pdfviewer.scroll.DefaultScrollHandle;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The service calls back into the BackgroundServiceCallbacks methods once onServiceConnected has
 * passed this activity to setCallbacks. The three PDF listener interfaces are handed to the
 * PDFView builder in playPDF.
 */
public class MainActivity extends Activity implements BackgroundServiceCallbacks, OnPageChangeListener,
        OnLoadCompleteListener,
        OnPageErrorListener{

	
    /**
     * Anonymous classes and the inner bridge class use this reference because inside them a bare
     * this would name the inner object instead of the activity.
     */
    public MainActivity mActivity = this;

	private glAuth oAuth;

    /**
     * Set from the isFullAccess field of each Play call. While true, checkForPostRolls asks for no
     * post-roll and Play forces adNetwork to -1.
     */
    private boolean mSkipAds= false;

    public interstitialAd mInterstitial;
    private RelativeLayout videoFrameWrapper;
    private FrameLayout videoFrame;
    /**
     * Reported by the page through setBrowserWidth and passed to the interstitial in
     * setupInterstitialAD, so the interstitial gets whatever value is held at that moment. It
     * stays 0 until the page reports a number.
     */
    public int browserWidth= 0;
    public GLBanner oAdMobBanner;
    /**
     * Read once in onCreate. It guards the phone-state listener registration in onPause and
     * onResume, and the listener body itself.
     */
    public boolean isPhoneEnabled= false;


    /**
     * Captured from the service just before Archive playback is stopped, and sent to the page as
     * the archive stop time.
     */
    public long mArchivePosition=0;
    /**
     * The last status passed on to the page and to oAuth. onNetworkChange acts only when a new
     * status differs from this one.
     */
    public String networkState="noConnection";
    /**
     * True from onPause or onStop until onResume. While it is true, checkForPostRolls does not ask
     * the page for a post-roll.
     */
    private boolean isAppPaused= false;

    /**
     * The foreground player, or null when there is none. It is replaced by each playerLoadVideo
     * and onCheckPDFPreroll, and set to null whenever playback moves to the service.
     */
    private ImaPlayer imaPlayer;

    /**
     * These four fields carry a pending download across the asynchronous permission request, so
     * onRequestPermissionsResult can call startDownLoad with the same values. downloadType chooses
     * which downloader call startDownLoad makes.
     */
    public String downloadItemName="";
    public String downloadURL= "";
    public String downloadSubFolder="";
    public String downloadType = "AudioBook";

    /**
     * Stays true until the first checkMacSerial pass has finished. It keeps the startup permission
     * answer from starting a download or playback, and makes onRequestPermissionsResult re-run
     * checkMacSerial once.
     */
    private boolean isOnStart= true;
    /**
     * Cleared by the first Play call, which also forces adNetwork to -1, so the first playback of
     * a session never starts with an ad.
     */
    private boolean isFirstPlay= true;

    long downloadID;
    private DownloadManager downloadManager;

    /**
     * uiWebView shows the main page and receives every javascript: callback. pdfWebView hosts the
     * pdf.js page used for online PDFs.
     */
    public WebView uiWebView;
    public WebView pdfWebView;

    public PDFView pdfView;
    /**
     * pdfPage follows onPageChanged and is saved by setLastPage under pdfRecID. The two PDF flags
     * decide what the back key does.
     */
    public int pdfPage= 0;
    public String pdfRecID= "";
    public Boolean isInPDFView = false;
    public Boolean isInPDFOnlineView = false;

	private static final int PERMISSION_REQUEST_CODE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        
        // The handler must exist before checkMacSerial runs, because that method ends by posting
        // the auth start through setTimeout.
        mHandler = new Handler(getMainLooper());
        // setActivity calls setContentView, so it must run before any findViewById below;
        // requestWindowFeature inside it must also come before setContentView.
        setActivity();

        uiWebView= findViewById(R.id.glWebView);
        setBrowser(uiWebView);
        oAuth= new glAuth(this,uiWebView);
        glDownloader= new GLDownloader(this,this.uiWebView);
        // The downloader receives download-complete broadcasts from here until onDestroy
        // unregisters it.
        registerReceiver(glDownloader, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

        // A single bridge instance is exposed as "glJS" to both WebViews; only the main page also
        // gets oAuth as "glAuth".
        JsInterface JSInterface= new JsInterface(this);
        uiWebView.addJavascriptInterface(oAuth, "glAuth");
        uiWebView.addJavascriptInterface(JSInterface, "glJS");
        uiWebView.loadUrl("file:///android_asset/index.html");
        uiWebView.bringToFront();

        PackageManager pm = getPackageManager();
        isPhoneEnabled = pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
        pdfWebView= findViewById(R.id.pdfWebView);
        setBrowser(pdfWebView);
        pdfWebView.addJavascriptInterface(JSInterface, "glJS");
        pdfWebView.loadUrl("file:///android_asset/pdfjs/pdf.html");
    
        getAudioFocus();

        try {
            // The advertising ID lookup blocks, so it runs in an AsyncTask rather than on the main
            // thread.
            new GetGAIDTask().execute();
        } catch (Exception e) {
            Common.Log("GetGaid Error", e.getMessage()) ;
        }
        populateScreenParams();

        // This may return early to ask for storage permission at startup;
        // onRequestPermissionsResult then calls it again.
        checkMacSerial();
        pdfView= findViewById(R.id.pdfView);
    }

    /**
     * Applies the same settings to both WebViews: JavaScript, DOM storage, and file-URL access so
     * the asset pages can load other local files. Any exception here is swallowed, which can leave
     * a view only partly set up.
     */
    private void setBrowser(WebView someWebView) {
    	try {
            someWebView.setBackgroundColor(Color.TRANSPARENT);
            someWebView.getSettings().setJavaScriptEnabled(true);
            someWebView.getSettings().setAllowContentAccess(true);
            someWebView.getSettings().setAllowFileAccessFromFileURLs(true);

            someWebView.getSettings().setLoadWithOverviewMode(true);
            someWebView.getSettings().setUseWideViewPort(true);

            someWebView.getSettings().setAllowUniversalAccessFromFileURLs(true);
            someWebView.getSettings().setDomStorageEnabled(true);

		    someWebView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY); //remove the white from the right
		    someWebView.setHorizontalScrollBarEnabled(false);
		    someWebView.setVerticalScrollBarEnabled(false);
		
            someWebView.setWebChromeClient(new WebChromeClient());

            someWebView.setWebViewClient(new WebViewClient (){
            	@Override
            	public boolean shouldOverrideUrlLoading(WebView view, String url) 
            	{	
		            // Pages under the app's assets load inside the WebView. Any other URL is
		            // handed to an ACTION_VIEW intent, and returning true keeps the WebView from
		            // loading it as well.
		            if (url != null && url.startsWith("file:///android_asset/")) {
		                return false;
		            }
		            try {
		                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		                mActivity.startActivity(i);
		            } catch (Exception e) {
		                Common.Log("shouldOverrideUrlLoading", "Error: " + e.getMessage());
		            }
		            return true;
            	}
	        });

            // A fixed 100% text zoom keeps the page layout the same whatever font size the system
            // is set to.
            someWebView.getSettings().setTextZoom(100);
		} catch (Exception e) {
		}
	}

    /**
     * Sets up the window: fullscreen, dismissed keyguard, portrait lock and no title. It inflates
     * the layout by hand so the video frame references are kept before the layout becomes the
     * content view.
     */
    @SuppressWarnings("deprecation")
	private void setActivity ()
    {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    	
        LayoutInflater inflater = getLayoutInflater();
        View mainLayout = inflater.inflate(R.layout.activity_main, null);
        videoFrame = mainLayout.findViewById(R.id.video_frame);
        videoFrameWrapper= mainLayout.findViewById(R.id.video_frame_wrapper);

        ActionBar actionBar = getActionBar();
        if (actionBar != null)
        {
        	actionBar.hide();
        }
        setContentView(mainLayout);


        // The test-device configuration is applied only after ads initialization reports
        // completion.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {

                List<String> testDeviceIds = Arrays.asList("D6F9E0A280D841E0610567DA92FEB89D", "A80871D25BF5B89495254F36DFBBC24E");
                RequestConfiguration configuration =
                        new RequestConfiguration.Builder().setTestDeviceIds(testDeviceIds).build();
                MobileAds.setRequestConfiguration(configuration);
        }
    });
    }

    /**
     * Makes sure two generated identifiers exist in shared storage as "mcval" and "serval". It
     * looks first in shared storage, then in a comma-separated pair in
     * Download/AudioBooks/audio.db, and otherwise generates a new pair and writes it to both
     * places. On M and later, without read permission during startup, it requests permission and
     * returns before auth starts. On the second pass without permission, no file is read, so a
     * fresh pair is generated.
     */
    private void checkMacSerial(){

        try{
            String strMac= Common.getItemFromShared(MainActivity.this, "mcval");
            String newMACSer= null;
            if(strMac == null) {
                if(!hasReadPermission() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if(isOnStart) {
                        requestReadPermission();
                        return;
                    }
                }else{
                    newMACSer= getMacFromExternalStorage();
                }
            }

            if(strMac == null){
                if(newMACSer != null){
                    // A file holding "abc,def" stores "abc" as mcval and "def" as serval. A file
                    // with no comma throws on index 1; the empty catch swallows it, after "mcval"
                    // has already been stored.
                    String[] arrMacSer= newMACSer.split(",");
                    Common.makeItemInShared(mActivity, arrMacSer[0],"mcval");
                    Common.makeItemInShared(mActivity, arrMacSer[1], "serval");

                }else{
                    String mcValue= Common.makeUIDString();
                    Common.makeItemInShared(mActivity, mcValue,"mcval");
                    String sValue= Common.makeUIDString();
                    Common.makeItemInShared(mActivity, sValue, "serval");

                    // The pair is mirrored to the file so that the file-reading branch can recover
                    // it whenever the shared value is missing.
                    writeMacSerToExternal(mcValue + "," + sValue );

                }
            }

        }catch(Exception er){
        }
        // Reached on every path except the early return for the permission request, so auth starts
        // 1.5 seconds later on the main looper, even after a failure in the try block.
        isOnStart= false;
        setTimeout( new Runnable() { public void run() { oAuth.startAuth(); } }, 1500 );
    }

    /**
     * Writes only when write permission is held. FileOutputStream truncates the file, so after
     * this the file holds just dataStr; parent directories are created when the file is missing.
     */
    private void writeMacSerToExternal(String dataStr){
        if(hasWritePermission()) {
            try {
                String fName = "audio.db";
                String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + Environment.DIRECTORY_DOWNLOADS + "/AudioBooks/" + fName;

                File file = new File(path);
                if(!file.exists()){
                    file.getParentFile().mkdirs();
                }

                file.createNewFile();
                FileOutputStream fileOutput = new FileOutputStream(file);
                OutputStreamWriter outputStreamWriter = new OutputStreamWriter(fileOutput);

                outputStreamWriter.append(dataStr);
                outputStreamWriter.close();
                fileOutput.close();

            } catch (Exception e) {
                Log.e("ERRR", "Could not create file", e);
            }
        }
    }

    /**
     * Joins all lines with no separator between them, so "a,\nb" comes back as "a,b". Returns null
     * without read permission, when the file is absent, or when reading fails.
     */
    private String getMacFromExternalStorage(){
        String result= null;
        if(hasReadPermission()) {
            String filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + Environment.DIRECTORY_DOWNLOADS + "/AudioBooks/audio.db";
            File file= new File(filePath);
            StringBuilder text = new StringBuilder();
            if(file.exists()) {
                try {
                    BufferedReader br = new BufferedReader(new FileReader(file));
                    String line;
                    while ((line = br.readLine()) != null) {
                        text.append(line);
                    }
                    br.close();
                    result= text.toString();
                } catch (IOException e) {
                }
            }
        }
        return result;
    }



    /**
     * Stores the screen size in landscape terms, with the longer side as the width. A 1080x2340
     * portrait screen gives playerWidth 2340 and playerHeight 1080, even though the activity is
     * locked to portrait.
     */
    private void populateScreenParams(){
        Display display = ((WindowManager) mActivity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        int intWidth= outMetrics.widthPixels ;
        int intHeight= outMetrics.heightPixels ;
        if(intHeight > intWidth){
            Common.playerWidth= intHeight;
            Common.playerHeight= intWidth;
        }else{
            Common.playerWidth= intWidth;
            Common.playerHeight= intHeight;

        }
    }

    /**
     * Requests lasting music focus with focusChangeListener and turns on Bluetooth SCO. It runs at
     * create, at every resume and at every playerLoadVideo.
     */
    private void getAudioFocus(){
        AudioManager audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
        audioManager.requestAudioFocus(focusChangeListener, 			// Use the music stream.
                AudioManager.STREAM_MUSIC,
                // Request permanent focus.
                AudioManager.AUDIOFOCUS_GAIN);
        audioManager.startBluetoothSco();
        audioManager.setBluetoothScoOn(true);
    }
    


    /**
     * Volume keys send the page the current stream ratio and return false, so the key is not
     * consumed here. Back never reaches the superclass: a native PDF closes, an online PDF and the
     * main page go back through their own JavaScript, and back is ignored while an ad plays. Menu
     * is passed to the superclass as a back key.
     */
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		try
		{
            switch (keyCode)
            {
                case KeyEvent.KEYCODE_VOLUME_UP:
    				getDeviceVolume();
                    return false;

                case KeyEvent.KEYCODE_VOLUME_DOWN:
                    getDeviceVolume();
                    return false;

                case KeyEvent.KEYCODE_HOME:
                    return super.onKeyDown(keyCode, event);

                case KeyEvent.KEYCODE_BACK:
                    if(isInPDFView){
                        if(isInPDFOnlineView){
                            pdfWebView.loadUrl("javascript:oPage.switchBack();");
                        }else{
                            onDocumentClose();
                        }
                        return false;
                    }else if(imaPlayer != null){
                        if(!imaPlayer.mIsAdPlaying) {
                            uiWebView.loadUrl("javascript:switchBack();");
                        }
                        return false;
                    }else{
                        uiWebView.loadUrl("javascript:switchBack();");
                        return false;
                    }
                case KeyEvent.KEYCODE_MENU:
                    return super.onKeyDown(KeyEvent.KEYCODE_BACK, event);
            }

	        return super.onKeyDown(keyCode, event);

	    } catch (Exception e)
		{
			Common.Log("onKeyDown error: ", e.getMessage());
		}
	    
		return false;
	}




    /**
     * Clears the service callbacks and unbinds before finishing, so the service no longer calls
     * into this activity.
     */
    public void ExitAppMain()
	{
        if (bound) {
            backgroundService.setCallbacks(null); // unregister
            unbindService(serviceConnection);
            bound = false;
        }
        mActivity.finish();
	}

	/**
	 * Sends the page the volume as a fraction of the maximum. The cast happens before the
	 * division, so 7 of 15 gives 0.4666… rather than integer 0.
	 */
	private void getDeviceVolume()
	{
		AudioManager audioManager = null;
		try
		{
		    audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		    int cVol= audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		    int mVol= audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

            double dvalue = (double) cVol/mVol;
		    uiWebView.loadUrl("javascript:Player.setVolumeFromButton("+dvalue+");");

		} catch (Exception e)
		{
			Common.Log("getDeviceVolume",  "Error: "+e.getMessage());
		}
	}

	/**
	 * Turns Common.Volume (a 0 to 1 fraction) into a stream index, truncated: 0.5 with a maximum
	 * of 15 gives 7. Flags 0 means no system volume UI appears.
	 */
	private void setDeviceVolume()
	{
		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		int mVol= audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		int gVol= (int) (Common.Volume*mVol);
        audioManager.setStreamVolume(    AudioManager.STREAM_MUSIC, gVol, 0);
	}
	

    /**
     * Sticky immersive mode hides the navigation and status bars until the user swipes. It is
     * reapplied on start, on resume, at each playback and on request from the page, because the
     * bars can come back.
     */
    @SuppressWarnings("deprecation")
	private void hideSystemButtons() 
    {
            getWindow().getDecorView().setSystemUiVisibility(
            		View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            		| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION 
                    | View.SYSTEM_UI_FLAG_FULLSCREEN);
    }


	//Handles the javascript timout
    private Handler mHandler;
    /**
     * Works like JavaScript setTimeout on the main looper. Removing the callbacks first drops a
     * pending post of the same Runnable instance before posting it again.
     */
    private void setTimeout(Runnable runnable, int delay){
        mHandler.removeCallbacks(runnable);
        mHandler.postDelayed(runnable, delay);
    }

    /**
     * Fetches the advertising ID off the main thread. Any of the caught exceptions leaves adInfo
     * null, and null is returned. Common.deviceGAID is set in the background, and onPostExecute
     * writes it again only when the result is longer than five characters.
     */
    private class GetGAIDTask extends AsyncTask<String, Integer, String> {

        @Override
        protected String doInBackground(String... params) {
            AdvertisingIdClient.Info adInfo = null;
            try {
                adInfo = AdvertisingIdClient.getAdvertisingIdInfo(getApplicationContext());
                // check if user has opted out of tracking
                adInfo.isLimitAdTrackingEnabled();
            } catch (IOException e) {
            } catch (GooglePlayServicesNotAvailableException e) {
            } catch (GooglePlayServicesRepairableException e) {
            }

            if (adInfo == null) {
                return null;
            }
            Common.deviceGAID = adInfo.getId();
            return Common.deviceGAID;
        }

        @Override
        protected void onPostExecute(String result) {
            if ((result != null) && (result.length()>5)) {
                Common.deviceGAID = result;
            }
        }
    }

    /**
     * Creates the banner, sized to playerWidth, then the interstitial, sized to browserWidth, then
     * checks for downloads. An exception at any step skips the steps after it.
     */
    public void setUpAds()
    {
        try {
            setUpBannerAd();
            setupInterstitialAD();
            glDownloader.checkForDownload();
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        try{
            // The player is resized only while content is playing.
            if(imaPlayer != null){
                if(imaPlayer.mIsPlaying) {
                    imaPlayer.setPlayerSizes();
                }
            }
        }catch (Exception e){

        }
    }

    @Override 
    protected void onDestroy() { 
        // All cleanup sits in one try block, so the first failure skips the remaining steps;
        // super.onDestroy still runs afterwards.
        try {
	    	backgroundService.clearNotifications();
	    	if(imaPlayer != null){
	    		imaPlayer.release();
	    	}

	    	stopTrackingBGService();
	    	unregisterReceiver(glDownloader);
	    	// onStop has already unregistered it unless a call was on.
	    	try { unregisterReceiver(broadcastReceiver); } catch (Exception e) { }
	    	if (bound) {
		        backgroundService.setCallbacks(null); // unregister
		        unbindService(serviceConnection);
		        bound = false;
	    	}
        } catch (Exception e) {
            Common.Log("onDestroy",e.getMessage());
        }

        super.onDestroy(); 
    }

    /**
     * Pauses the ad if one is playing and the content otherwise, and also pauses the service when
     * playback is in the background.
     */
    public void playBackPause(){
        try {
        	if(imaPlayer != null) 
        	{
	        	if(imaPlayer.mIsAdPlaying){
	        		imaPlayer.pauseAd();
	        	}else {
	            	imaPlayer.pause();
	        	}
        	}

            if(mIsBackgroundPlayBack) {
                backgroundService.pauseBackgroundPlay();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Resumes foreground content only when no ad is playing, so a paused ad stays paused. The
     * service resumes when background playback is active.
     */
    public void playBackResume(){
    	if(imaPlayer != null) 
    	{
	    	if(!imaPlayer.mIsAdPlaying){
	    		imaPlayer.resumeContentPlayback();
	    	}
    	}
        if(mIsBackgroundPlayBack) {
            backgroundService.resumeBackgroundPlay();
        }
    }

    private boolean isNetworkAvailableCheck(){
        ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }


    private void setUpBannerAd() {

        oAdMobBanner= new GLBanner(mActivity, Common.playerWidth);
    }

    //Handles network changes****

    private void onNetworkChange(String nStat) {
        try {
            if(!oAuth.isAppStarted){
                return;
            }

            // The shared playback state is given a STOPPED default the first time a network change
            // arrives while it is still null.
            if(Common.mPlaybackState == null){
                Common.mPlaybackState = Common.PlaybackState.STOPPED;
            }
            if (!networkState.equals(nStat)) {
                uiWebView.loadUrl("javascript:oGlobal.onNetworkChange('"+nStat+"');");
                if (Common.playMode.equals("Radio")) {
                    //we need to check the streaming state to restart the stream
                    if (nStat.equals("wifi")) {
                        uiWebView.loadUrl("javascript:Player.getNewRadioURL();");
                    }
                    if (nStat.equals("lte")) {
                        uiWebView.loadUrl("javascript:Player.getNewRadioURL();");
                    }
                }
                networkState = nStat;
                oAuth.onNetworkChange(networkState);
            }
        } catch (Exception e) {
            Common.Log("onNetworkChange",e.getMessage());
        }
    }

    //This function handles music or video playback in background.
    public void playerGoBackground(){
   	
    	// The foreground player is stopped and dropped before the service takes over. The
    	// background flag then routes pause, resume, seek and position calls to the service.
    	if(imaPlayer != null) {
    		imaPlayer.stopPlayBack();
    		imaPlayer= null;
    	}
    	mIsBackgroundPlayBack= true;
        backgroundService.playInBackground(mActivity, videoFrame);
        uiWebView.loadUrl("javascript:oHeader.showNowPlaying();");
    }


    /**
     * Wi-Fi wins over mobile, and any mobile connection is labelled "lte". The three strings
     * returned are the same ones compared in onNetworkChange.
     */
    private String getNetworkStatus() {

        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);        
        boolean isWifiConn = false;
        if(wifi != null) {
            isWifiConn = wifi.isConnected();
        }
        boolean isMobileConn = false;
        if(mobile != null) {
            isMobileConn = mobile.isConnected();
        }

        String NetWorkStat = "noConnection";

        if (isWifiConn) { //Wifi
            NetWorkStat = "wifi";
        } else if (isMobileConn) { //celular
            NetWorkStat = "lte";
        }

        return NetWorkStat;
    }

    //Show Banner
    private void showBanner() {
        // Called from a bridge thread, so the banner is shown on the UI thread.
        runOnUiThread(new Runnable() {
            public void run() {
            	oAdMobBanner.show();
            }
        });
    }
    /**
     * Unlike playerStopBeforePlayback, this keeps the imaPlayer reference after stopping it, so
     * checks such as imaPlayer != null still see a player. In Archive mode the position is saved
     * to the page first, so playback can continue from there.
     */
    public void playerStopAllPlayback(){

        if (Common.playMode.equals("Archive")) {
            if(backgroundService != null) {
                mArchivePosition = backgroundService.getCurrentPosition();
                uiWebView.loadUrl("javascript:Player.setArchiveStopTime("+mArchivePosition+");");
            }
        }

        if(imaPlayer != null) {
            imaPlayer.stopPlayBack();
        }
        backgroundService.stopBackgroundPlay();
        mIsBackgroundPlayBack= false;
        setKeepScreenOff();
    }

    public void checkForPostRolls(){

        // No post-roll is asked for when ads are skipped for this user or the app is paused.
        if(!mSkipAds && !isAppPaused) {
            uiWebView.loadUrl("javascript:oPlayerAds.getPostRoll();");
        }
    }

    /**
     * Used just before a new playback: it stops everything and nulls imaPlayer, so playerLoadVideo
     * or the ad path starts from a clean state.
     */
    public void playerStopBeforePlayback() {
        if (Common.playMode.equals("Archive")) {
            if(backgroundService != null) {
                mArchivePosition = backgroundService.getCurrentPosition();
                uiWebView.loadUrl("javascript:Player.setArchiveStopTime("+mArchivePosition+");");
            }
        }

        if(imaPlayer != null) {
            imaPlayer.stopPlayBack();
            imaPlayer= null;
        }
        backgroundService.stopBackgroundPlay();
        mIsBackgroundPlayBack= false;
        setKeepScreenOff();
    }



    /**
     * Returns a JSON array of plain file names in Download/dirName, with subdirectories left out,
     * for example ["a.mp3","b.mp3"]. A missing folder gives "[]".
     */
    private String getFiles(String dirName) {
        String filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + Environment.DIRECTORY_DOWNLOADS + "/" +  dirName;
        File f = new File(filePath);
        File[] files = f.listFiles();
        JSONArray fileArray = new JSONArray();
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                if(!files[i].isDirectory()) {
                    fileArray.put(files[i].getName());
                }
            }
        }
        return fileArray.toString();
    }

    private boolean isFileExist(String fileName, String SubDir) {
        String filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + Environment.DIRECTORY_DOWNLOADS + "/" +  SubDir + "/" + fileName;
        File f = new File(filePath);
        if(f.exists()){
            return true;
        }else{
            return false;
        }
    }


    @Override
    protected void onStart() {
        super.onStart();

        // Binding is asynchronous: backgroundService stays null until onServiceConnected runs.
        if ( !bound ) {
            Intent serviceIntent = new Intent(this, MediaPlayerService.class);
            bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
    	
        // Seven registrations share one receiver. The single unregisterReceiver call in onStop
        // removes them all. The custom actions come from broadcasts sent by other components of
        // the app.
        registerReceiver(broadcastReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        registerReceiver(broadcastReceiver, new IntentFilter("BLUETOOTH_LOST"));
        registerReceiver(broadcastReceiver, new IntentFilter("BLUETOOTH_CONNECTED"));
        registerReceiver(broadcastReceiver, new IntentFilter("INTERSTITIAL_CLOSED"));
        registerReceiver(broadcastReceiver, new IntentFilter("INTERSTITIAL_NOTLOADED"));
        registerReceiver(broadcastReceiver, new IntentFilter("BANNER_LOADED"));
        registerReceiver(broadcastReceiver, new IntentFilter("BANNER_FAILED"));
        
        //TO remove the system buttons on devices supporting API
        hideSystemButtons();
    }

    @Override
    public void onPause() {
        super.onPause();
        // While an ad plays or a call is on, everything is paused. Otherwise, in video modes, the
        // page is told to go back, and audio modes keep playing in the background.
        isAppPaused= true;
    	try {
    		if(imaPlayer != null)
    		{
    			if(imaPlayer.mIsAdPlaying || Common.isInPhonecall) {
                    playBackPause();
                }else{
                    if(imaPlayer.mIsPlaying && (Common.playMode.equals("LiveTV") || Common.playMode.equals("TVSeries") || Common.playMode.equals("Movies"))) {
                        uiWebView.loadUrl("javascript:switchBack();");
                    }
                }
    		}

            if(isPhoneEnabled) {
                TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(TELEPHONY_SERVICE));
                // The call-state listener is detached while paused and attached again in onResume.
                telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
            }

    	} catch (Exception e)
		{
            Common.Log("onPause","onPause Error" + e.getMessage());
		} 
    }

    @Override
    public void onResume() 
    {
        // Resuming resumes content only, never a paused ad. Then the page is told the activity is
        // back.
        super.onResume();
            isAppPaused= false;
        try
		{
            hideSystemButtons();

            if(isPhoneEnabled) {
                TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(TELEPHONY_SERVICE));
                telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
            }

            getAudioFocus();
            playBackResume();
            uiWebView.loadUrl("javascript:oPlayerComponent.onResumeActivity();");

    	} catch (Exception e)
		{
		}
    }

    @Override 
    protected void onStop() {
    	super.onStop();
		isAppPaused= true;
		try {
			// During a phone call the receiver stays registered, so Bluetooth and network events
			// are still handled. The try in onDestroy copes with either case.
			if(Common.isInPhonecall) {
				return;
			}
			unregisterReceiver(broadcastReceiver);
		} catch (Exception e)   {
		}

    }

	//*********** PDF
	public void onDocumentClose() {
		pdfView.setVisibility(View.GONE);
		setLastPage();
		isInPDFView= isInPDFOnlineView= false;
		checkForPostRolls();
	}

	@Override
    public void onPageChanged(int page, int pageCount) {
	  // Only records the page; it is written to storage when the document closes.
	  pdfPage= page;
	}

	@Override
    public void loadComplete(int nbPages) {
	}
	
	@Override    public void onPageError(int page, Throwable t) {
			Log.e("onPageError", "Cannot load page " + page);
	}
	
	/**
	 * The base listener runs first. Ringing sets the in-call flag and pauses; idle clears it and
	 * resumes, unless the user had paused through the bridge. Other states are not handled.
	 */
	private MyPhoneStateListener phoneStateListener = new MyPhoneStateListener() {
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);
            try {
            	if(!isPhoneEnabled) 
            	{
            		return;
            	}
            	switch (state) {
	            	case TelephonyManager.CALL_STATE_RINGING:
	                    Common.isInPhonecall= true;
                        playBackPause();
	                    break;
	            	
                 case TelephonyManager.CALL_STATE_IDLE:
                     Common.isInPhonecall = false;
                     if(!Common.isPlaybackPaused) 
                     {
                         if (imaPlayer != null) {
                             playBackResume();
                         }
                         if (mIsBackgroundPlayBack) {
                             backgroundService.resumeBackgroundPlay();
                         }
                     }
                     break;
            	}
    		} catch (Exception e) 
    		{
    		}
        }
    };

    /**
     * Keeps a JSON list of {recid, pagenum} under "LastPlayedList_PDF". The old entry for this
     * book is removed, then the new one is appended. Example: [{"recid":"12","pagenum":3}], closed
     * at page 7, becomes [{"recid":"12","pagenum":7}]. An empty stored string starts a new list;
     * any exception leaves storage as it was.
     */
    private void setLastPage(){

        try {
            String coo = oAuth.getCoo("LastPlayedList_PDF");

            JSONArray LastPlayed= new JSONArray();

            if(coo.length() > 0){
                LastPlayed = new JSONArray(coo);

            }
            JSONObject obj= null;

            for (int i = 0; i < LastPlayed.length(); ++i) {
                obj = LastPlayed.getJSONObject(i);
                if(obj.getString("recid").equals(pdfRecID)){
                    LastPlayed.remove(i);
                }
            }

            JSONObject currentBook= new JSONObject();
            currentBook.put("recid", pdfRecID);
            currentBook.put("pagenum", pdfPage);
            LastPlayed.put(currentBook);

            oAuth.setCoo("LastPlayedList_PDF", LastPlayed.toString());

        }catch(Exception er){
            Common.Log("setLastPage",er.getMessage());
        }
    }

    /**
     * Returns the page of the last entry matching recID. It returns 0 when nothing matches or the
     * stored text does not parse, for example an empty string.
     */
    private int getLastPage(String recID){

        int pdfLastPage= 0;
        try {
            String coo = oAuth.getCoo("LastPlayedList_PDF");

            JSONArray LastPlayed= new JSONArray(coo);

            int n = LastPlayed.length();

            for (int i = 0; i < n; ++i) {
                String strRecid= LastPlayed.getJSONObject(i).getString("recid");
                if(strRecid.equals(recID)){
                    pdfLastPage= LastPlayed.getJSONObject(i).getInt("pagenum");
                }
            }

        }catch(Exception er){
            Common.Log("getLastPage",er.getMessage());
        }
        return pdfLastPage;
    }

    /**
     * The page calls these methods on a WebView background thread. Methods that touch views,
     * players or the window post to the UI thread; the ones that only read or write fields return
     * directly.
     */
    public class JsInterface {

        Context mContext;

        JsInterface(Context c) {
            mContext = c;
        }
        @JavascriptInterface 		public String getNetWorkStatusJS() {
            return getNetworkStatus();
        }

        /**
         * The prefix "play_mp3_file_" marks a downloaded file: "play_mp3_file_Books/x.mp3" becomes
         * "<external storage>/Download/Books/x.mp3". Any other URL passes through unchanged.
         */
        @JavascriptInterface 		public void playURLInBackground(String strContentURL) {
            Common.contentURL= strContentURL;
            if(Common.contentURL.contains("play_mp3_file_")) {
                Common.contentURL= Common.contentURL.replace("play_mp3_file_","");
                Common.contentURL= Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + Environment.DIRECTORY_DOWNLOADS + "/" +  Common.contentURL;
            }
            mActivity.runOnUiThread(new Runnable() {
                public void run() {
                    playerGoBackground();
                }
            });
        }

        /**
         * Only swaps the URL and restarts background playback; unlike playURLInBackground it does
         * no local-path mapping.
         */
        @JavascriptInterface 		public void refreshRadioPlayback(String strContentURL) {
            Common.contentURL= strContentURL;
            mActivity.runOnUiThread(new Runnable() {
                public void run() {
                    playerGoBackground();
                }
            });
        }

        @JavascriptInterface 		public String getDeviceGAID(){
            return  Common.deviceGAID;
        }

        @JavascriptInterface 		public int getPlayerWidth(){
            return  Common.playerWidth;
        }
        @JavascriptInterface 		public int getPlayerHeight(){
            return  Common.playerHeight;
        }

        @JavascriptInterface 		public String getDownloadedFiles(String sName){
            return getFiles(sName);
        }



        @JavascriptInterface 		public void onGetAdResolution(String finalAdDuration){
            try{
            // The duration string is parsed inside the posted Runnable on the UI thread.
            mActivity.runOnUiThread(new Runnable() {
                public void run() {
                    int  nDuration= Integer.parseInt(finalAdDuration);
                    imaPlayer.onGetAdResolution(nDuration);
                }
            });
            } catch (Exception e) {}

        }

        @JavascriptInterface public boolean isNetworkAvailable(){
            return isNetworkAvailableCheck();
        }

        @JavascriptInterface public void setBrowserWidth(String strBrowserWidth) {
            // A string that is not a number is logged, and the width falls back to 0.
            int n= 0;
            try {
                n = Integer.parseInt(strBrowserWidth);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            browserWidth= n;
        }

        //length
        @JavascriptInterface 		public long getDuration() {
            // Asks whichever player the background flag selects. It returns 0 when that call
            // throws, for example when no foreground player exists.
            long nDuration= 0;

            try {
            if(mIsBackgroundPlayBack) {
            	nDuration= backgroundService.getDuration();
            } else {
            	nDuration= imaPlayer.getDuration();
            }
            } catch (Exception e) {}
            return nDuration;
        }

        //currentposition
        @JavascriptInterface 		public long getCurrentPosition() {
            long currentPosition;
            try
      		{
            	if(mIsBackgroundPlayBack) {
            		currentPosition= backgroundService.getCurrentPosition();
                } else {
                	currentPosition= imaPlayer.getCurrentPosition();
                }
            } catch (Exception e)
			{
            	Common.Log("getCurrentPosition",e.getMessage());
                currentPosition= 0;
            }
            return currentPosition;
        }
        
        //mediaplayer seekto
        @JavascriptInterface 		public void seekTo(final int seekPosition) {
            try {
                mActivity.runOnUiThread(new Runnable() 
    			{
                    public void run() {
                        if(mIsBackgroundPlayBack) {
                            backgroundService.seekTo(seekPosition*1000);
                        } else {
                        	imaPlayer.seekTo(seekPosition*1000);
                        }
                    }
                });
        	}catch (Exception e) {}
        }
        
        //mediaplayer pause
        @JavascriptInterface 		public void Pause() {
            // The flag is set before the posted pause, so the phone listener's idle branch will
            // not resume playback the user paused.
            Common.isPlaybackPaused= true;
    		mActivity.runOnUiThread(new Runnable() 
    		{
    			public void run() {
    				try {
                        if(imaPlayer != null) {
                            imaPlayer.pauseContent();
                        }
			            if( mIsBackgroundPlayBack ) {
		                	backgroundService.pauseBackgroundPlay();
		                }
		    		}catch (Exception e) { }
    			}
                    });
        }

        //mediaplayer resume
        @JavascriptInterface 		public void Resume() {
            // Clears the user-pause flag, so later call-state changes may resume playback again.
            Common.isPlaybackPaused= false;
    		mActivity.runOnUiThread(new Runnable() 
    		{
    			public void run() {
    				try {
                        if(imaPlayer != null) {
    					    imaPlayer.resumeContentPlayback();
                        }
    			        if( mIsBackgroundPlayBack )
    			        {
		                	backgroundService.resumeBackgroundPlay();
                        }
                    }catch (Exception e) { }
    			}
            });
        }

        /**
         * Parses the ad playlist, hides the banner, hands the playlist to the player and keeps the
         * page above the video. Any failure, including bad JSON or no player, is reported to the
         * player as an ad error.
         */
        @JavascriptInterface public void playGLAd(final String strAddURLParam) {
			 mActivity.runOnUiThread(new Runnable() {
				 public void run() {
					 try {
						 oAdMobBanner.hide();
						 JSONArray arrPlaylist = new JSONArray(strAddURLParam);
						 imaPlayer.playGLAds(arrPlaylist);
						 uiWebView.setVisibility(View.VISIBLE);
						 uiWebView.bringToFront();
					 } catch (Exception e) {
						 Common.Log("playGLAd", "Error:" + e.getMessage());
						 if (imaPlayer != null) {
							 imaPlayer.onGLAdError();
						 }
					 }
				 }
			 });
        }

        @JavascriptInterface public void onGLAdError()
        {
			 mActivity.runOnUiThread(new Runnable() {
				 public void run() {
					 try {
						 if (imaPlayer != null) {
							 imaPlayer.onGLAdError();
						 }
					 } catch (Exception e)
					 {}
				 }
			 });

        }
        @JavascriptInterface public void onGLAdSkip()
        {
			 mActivity.runOnUiThread(new Runnable() {
				 public void run() {
					 try {
						 imaPlayer.onGLAdSkip();
					 } catch (Exception e)
					 {
					 	Common.Log("onGLAdSkip", e.getMessage());
					 }
				 }
			 });

        }

        /**
         * Runs directly on the bridge thread and needs setUpAds to have created the banner.
         */
        @JavascriptInterface public String getBannerRatio() {

            return oAdMobBanner.getBannerRatio();
        }

        @JavascriptInterface public void hideAdMobBanner() {
        	oAdMobBanner.hide();
        }


    	@JavascriptInterface public void LogEvent(String message) 
  		{
  			Log.v("LogEvent", "------"+ message);
  		}

    	@JavascriptInterface public void ExitApp() {
    		ExitAppMain();
    	}

        @JavascriptInterface public void checkReadPermissionsOnLoad() {
        	requestReadPermission();
        }

    	//lockPortraitNoStop
        @JavascriptInterface public void lockPortraitNoStop() {
        	mActivity.runOnUiThread(new Runnable() 
    		{
    			public void run() 
    			{
    				mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    			}
            });
        }
        /**
         * Returns a string, not a boolean, so the page compares against "true".
         */
        @JavascriptInterface public String isAdPlaying() {
        	
        	if((imaPlayer != null) && imaPlayer.mIsAdPlaying) {
        		return "true";
        	}
            return "false";
        }
    	
    	//stopPlayerOnly
        @JavascriptInterface public void stopPlayerOnly() {
            mActivity.runOnUiThread(new Runnable() {
    			public void run() {
    				playerStopAllPlayback();
    			}
            });
        }
    	
    	//stopPlayer
        @JavascriptInterface public void stopPlayer() {
        	if(imaPlayer != null) {
        		if(imaPlayer.mIsAdPlaying) {
        			return;
        		}
        	}

            mActivity.runOnUiThread(new Runnable() {

                public void run() {

                    playerStopAllPlayback();
                	mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                	checkForPostRolls();
            	}
            });
        }
        /**
         * True while the background flag is set even when paused, so the page should also check
         * isPausedBackground.
         */
        @JavascriptInterface public boolean isPlayingBackground()
        {
        	if(Common.mPlaybackState == Common.PlaybackState.PLAYING || mIsBackgroundPlayBack) {
        		return true;
        	}

        	return false;
        }

        @JavascriptInterface public boolean isPausedBackground() {
        	
        	if(Common.mPlaybackState == Common.PlaybackState.PAUSED || Common.isPlaybackPaused) {
        		return true;
        	}
			return false;
        }
		/**
		 * The string is a 0 to 1 fraction. A value that does not parse is printed, and the device
		 * volume stays as it was.
		 */
		@JavascriptInterface public void setVolume(String strVolume) {

			try {
				Common.Volume = Float.parseFloat(strVolume);

				mActivity.runOnUiThread(new Runnable() {
					public void run() {
						setDeviceVolume();
					}
				});
			}catch(Exception er){ 	er.printStackTrace(); }
	    }
    	 
//		hideSystemButtons
    	@JavascriptInterface public void hideSystemButtonsJS() {
			runOnUiThread(new Runnable() {
				public void run() {
					hideSystemButtons();
				}
			});
    	}

		//downloadAudioBook
    	@JavascriptInterface public void downloadBook(){
		    downloadType = "AudioBook";
            runOnUiThread(new Runnable() {
                public void run() {
                    fileDownload();
                }
            });
		}
		//downloadTS
		@JavascriptInterface public void downloadTS(String sFileURL, String sRecid, String sDirName){
        	// These fields are stored before permission is checked, so a later grant can restart
        	// the same download.
        	try {
				downloadItemName = sRecid;
				downloadURL = sFileURL;
				downloadSubFolder = sDirName;
				downloadType= "Archive";
			}catch(Exception er){}

            runOnUiThread(new Runnable() {
                public void run() {
                    fileDownload();
                }
            });
        }

		//doesFileExist
        @JavascriptInterface public boolean doesFileExist(String recID, String subFolder){
            boolean result = false;
            try {
                // Books are kept on disk with a .mp3 name even for PDFs, as in playPDF and
                // deleteFile: "GLBook_5.pdf" is checked as "GLBook_5.mp3" in Download/subFolder.
                String fName = recID.replace(".pdf", ".mp3");
                result = isFileExist(fName, subFolder);
            }catch(Exception er){}

            return result;
		}

		//deleteAudioBook
    	@JavascriptInterface public void deleteAudioBook(String sRecid){
			 try {
              // The downloader takes a numeric id; a value that does not parse is logged and
              // nothing is deleted.
              int nRecid= Integer.parseInt(sRecid);
              glDownloader.deleteAudioBook(nRecid);
			 } catch (Exception e)
			 {
			 	Common.Log("deleteAudioBook",e.getMessage());
			 }
		}
  
		
		//mediaplayer Play
		@JavascriptInterface 		public void Play(String strArgs){
			// Each required key must be present, or the JSONException drops the whole call before
			// anything stops. isFullAccess and Volume are optional. Full access or the session's
			// first play forces adNetwork -1. Network 7 shows an interstitial, whose
			// INTERSTITIAL_CLOSED broadcast later loads the video; any other value loads the video
			// at once.
			try
			{
				Common.isPlaybackPaused= false;
				JSONObject objArgs = new JSONObject(strArgs);
				Common.contentURL= objArgs.getString("url");
				Common.channelName= objArgs.getString("channelName");
				Common.channelTag= objArgs.getString("channelTag");
				Common.channelID= objArgs.getString("channelID");
				Common.channelText= objArgs.getString("channelText");
				Common.playMode= objArgs.getString("playMode");
				Common.adNetwork= objArgs.getInt("adNetwork");

	        	mSkipAds = false;

	        try{
	        	// Boolean.parseBoolean is true only for "true" in any case, so "yes" or a missing
	        	// key leaves ads on.
	        	mSkipAds= Boolean.parseBoolean(objArgs.getString("isFullAccess"));
				oAdMobBanner.mSkipAds= mSkipAds;

			} catch (Exception e ) {
			}

	        	if(mSkipAds || isFirstPlay){
                    Common.adNetwork= -1;
                    isFirstPlay= false;
                }


				// Falls back to half volume when the page sends no Volume or one that does not
				// parse.
				Common.Volume = 0.5F;
				try{
					Common.Volume = Float.parseFloat(objArgs.getString("Volume"));
				} catch (Exception e)
				{
				}

				try {
					oAdMobBanner.hide();
				} catch (Exception er) {
					Common.Log("mAdParamsInitError",er.getMessage());
				}

				mActivity.runOnUiThread(new Runnable()
	            {
					public void run() 
					{
						playerStopBeforePlayback();
					
				    	Common.adPosition= "preroll";
				    	setKeepScreenOn();
                        Common.Log("Mainactivity Play", "Common.adNetwork:" +Common.adNetwork);

                        if (Common.adNetwork == 7) {
                            showInterStitialAd();
                        } else {
                            playerLoadVideo();
                        }
					}
	            });
        	} catch (Exception e)
			{
        		Common.Log("PlayError",e.getMessage());
        	} 
            
        }
        
        //mediaplayer tryPlayAd
        @JavascriptInterface 		public void tryPlayAd(String strAdParams){
        	// Network 7 shows the interstitial; any other network asks the foreground player for
        	// an ad. Bad JSON resumes the content instead, except while a PDF is open.
        	try
			{
	        	JSONObject objAdParams = new JSONObject(strAdParams);
	        	Common.adNetwork= objAdParams.getInt("adNetwork");
	        	Common.adPosition= objAdParams.getString("adPosition");
	        	
                Common.Log("tryPlayAd", "Common.adPosition:" + Common.adPosition+ "Common.adNetwork:"+ Common.adNetwork);

                mActivity.runOnUiThread(new Runnable()
	             {
					public void run()
					{
                        if (Common.adNetwork == 7) {
                            showInterStitialAd();
                        } else if(imaPlayer != null) {
                            imaPlayer.requestAd();
						}
					}
	            });
                
        	} catch (Exception e) 
			{
	        	Common.Log("tryPlayAd","Error: "+e.getMessage());
                if((imaPlayer != null) && (!isInPDFView)) {
                    imaPlayer.resumeContent();
                }
        	}
        }
		//showAdMobBanner
		@JavascriptInterface 		public void showAdMobBanner() {
			showBanner();
		}

		@JavascriptInterface 		public void openGLTalkLink() {
        	openGLTalk();
		}

		@JavascriptInterface 		public void openDownloadLink() {
        	openDownload();
    	}

//		onPlayPDF
        @JavascriptInterface 		public void onPlayPDF(String fileURL, String recID) {
            onCheckPDFPreroll(fileURL, recID);
		}

        /**
         * Used for the online PDF view; the native view closes through onDocumentClose.
         */
        @JavascriptInterface 		public void closePDF() {
            
        	mActivity.runOnUiThread(new Runnable() {
			 	public void run() {
			 		isInPDFView= isInPDFOnlineView= false;
			 		pdfWebView.setVisibility(View.GONE);
			 		uiWebView.bringToFront();

                    checkForPostRolls();
			 	}
            });
		}
  
        @JavascriptInterface 		public void setCoo(String key, String value) {
        	oAuth.setCoo(key, value);
        }
		/**
		 * Returns null to the page when oAuth throws.
		 */
		@JavascriptInterface 		public String getCoo(String key) {
        	String Result= null;
			try {
				Result = oAuth.getCoo(key);
			} catch (Exception e) {}
        	return Result;
		}
		/**
		 * "all" deletes every entry in the folder; a missing folder makes list() return null, and
		 * the outer catch logs it. Otherwise the .pdf to .mp3 mapping is applied, the file is
		 * deleted and its media-store row is removed. The permission request is asynchronous, so
		 * the delete runs without waiting for the answer.
		 */
		@JavascriptInterface 		public void deleteFile(String fName, String dirName) {
			 try {
			 	if(fName.equals("all")){

					String filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + Environment.DIRECTORY_DOWNLOADS + "/" +  dirName;
					File folder= new File(filePath);
					String[] allContents = folder.list();

					for (String f : allContents) {
						new File(folder, f).delete();
					}

				}else {
					fName = fName.replace(".pdf", ".mp3");
					String filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + Environment.DIRECTORY_DOWNLOADS + "/" +  dirName + "/" + fName;
					File file = new File(filePath);

					boolean exists = file.exists();
					if (!file.canWrite()) {
						requestWritePermission();
					}
					if(exists) {
						try {
							file.delete();
							findDeleteFile(filePath);

						} catch (Exception er) {
							Common.Log("deleteFile", er.getMessage());
							er.printStackTrace();
						}
					}
				}
			 } catch (Exception e) {
				Common.Log("deleteFile", e.getMessage());
			 }
		}
    }

//**** ALL CALLBACKS
    //backgroundservice callback
    public void onPauseBackground()
    {
    	Common.isPlaybackPaused= true;
		uiWebView.loadUrl("javascript:oDS.setPaused();");
    }
    
    public void onErrorPlayBackground()
    {
		uiWebView.loadUrl("javascript:Player.eventHandler('onError','onError');");
    }

    /**
     * The service is now playing, so any foreground player is dropped and position updates to the
     * page start. Archive mode hides the banner and the other modes show it, then the page is told
     * playback is prepared.
     */
    public void onStartAudioBackground()
	{
  		if(imaPlayer != null) {
    		imaPlayer.stopPlayBack();
    		imaPlayer= null;
    	}
        startTrackingBGService();
        try {

	        if (Common.playMode.equals("Archive")) {
	            oAdMobBanner.hide();
	        } else {
	            oAdMobBanner.show();
	        }
  		
	        mActivity.runOnUiThread(new Runnable() 
	        {
				public void run()
				{
		        	uiWebView.loadUrl("javascript:Player.eventHandler('onPrepared','onPrepared');");
				}
	        });
        } catch (Exception e)
		{
        	
        }

	}
    public void onResumeBackground()
	{
		uiWebView.loadUrl("javascript:oDS.setPlaying();");
	}
    /**
     * Ends position tracking before telling the page the track has completed.
     */
    public void onEndedAudioBackground()
	{
    	stopTrackingBGService();

		uiWebView.loadUrl("javascript:Player.eventHandler('onCompletion','onCompletion')");
	}
    
    public void onStopAudioBackground()
	{
	    stopTrackingBGService();
        Common.Log("onStopAudioBackground","onStopAudioBackground" );

	}
    
//Connectivity Broadcast receiver
	BroadcastReceiver broadcastReceiver = new BroadcastReceiver() 
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			String action = intent.getAction();

			switch (action)
			{
				case ConnectivityManager.CONNECTIVITY_ACTION:
					String nStat= getNetworkStatus();
					onNetworkChange(nStat);
					break;
				
				case "BLUETOOTH_LOST":
                    playBackPause();
					break;

				case "BLUETOOTH_CONNECTED":
				
                    if(mIsBackgroundPlayBack) {
                            backgroundService.resumeBackgroundPlay();
                    }else{
                        if(imaPlayer != null) {
                                imaPlayer.resumeContent();
                        }
                    }
                    if (Common.playMode.equals("Radio"))
					{
                        uiWebView.loadUrl("javascript:Player.btResume();");
                    }
					break;

				case "INTERSTITIAL_CLOSED":
                    if(Common.adPosition.equals("preroll")) {
                        Common.adNetwork = -1;
                        playerLoadVideo();
                    }else if(Common.adPosition.equals("postroll")) {
                        uiWebView.loadUrl("javascript:Player.onFinishPostRollAds();");
                    }else{
                        if(imaPlayer != null) {
                            if(Common.playMode.equals("Audio") || Common.playMode.equals("Radio") || Common.playMode.equals("Archive")){
                                backgroundService.resumeBackgroundPlay();
                            }
                        }
                    }

					break;
                case "BANNER_LOADED":
                    Common.Log("BANNER_LOADED", "BANNER_LOADED") ;
                    uiWebView.loadUrl("javascript:oPlayerComponent.onAdMobBannerLoaded();");
                    break;
                case "BANNER_FAILED":
                    uiWebView.loadUrl("javascript:oGLBanner.onFailedAd();");
                    break;
                
				case "INTERSTITIAL_NOTLOADED":
                    Common.Log("INTERSTITIAL_NOTLOADED", "INTERSTITIAL_NOTLOADED") ;

                    if(imaPlayer != null) {
                        Common.Log("INTERSTITIAL_NOTLOADED", "imaPlayer not Null imaPlayer.mIsAdPlaying:"+imaPlayer.mIsAdPlaying) ;
					}
					uiWebView.loadUrl("javascript:oPlayerAds.onFailedAd();");
					break;
			}
		}
	};
    
    
//Handles background service
	private ServiceConnection serviceConnection = new ServiceConnection() {

		public void onServiceConnected(ComponentName className, IBinder service) {

            MediaPlayerService.LocalBinder binder = (MediaPlayerService.LocalBinder) service;
            backgroundService = binder.getService();
            bound = true;
            backgroundService.setCallbacks(mActivity);
		}

		public void onServiceDisconnected(ComponentName arg0) {
			bound = false;
		}
	};

	private MediaPlayerService backgroundService;
    public long radioRefreshMillis= 0;
	private boolean bound = false;
	private boolean mIsBackgroundPlayBack=false;
	/**
	 * Non-null exactly while position tracking is running.
	 */
	private Timer timer;

	/**
	 * Turned on when Play starts and turned off by both stop methods.
	 */
	public void setKeepScreenOn() {
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
	
	public void setKeepScreenOff() {
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
    
	//startTrackingBGService
	private void startTrackingBGService()
    {
        if(timer != null) 
        {
        	return;
        }
        timer = new Timer();
        TimerTask positionTask = new TimerTask () {
        	  @Override
        	  public void run()
        	  {
        		try {
        			long currentPosition= backgroundService.getCurrentPosition();
        			executeJS("javascript:vodControls.updateCurrentposition('"+currentPosition+"')");

        		} catch (Exception e) { Common.Log("backgroundservice","update Timer error:" + e.getMessage());}
        	  }
        };
        timer.schedule(positionTask, 500, 250); 
    }
    //stopTrackingBGService
	private void stopTrackingBGService()
    {
        // A cancelled Timer cannot schedule again, so the field is nulled and the next start
        // creates a new one.
        if(timer != null) 
        {
            timer.cancel();
        	timer= null;
        }
    }
  
    /**
     * Posts loadUrl to the UI thread, because WebView calls must run there; background threads use
     * this to reach the page.
     */
    private void executeJS( String javascript ) 
    {
        runOnUiThread(new Runnable()
        {
            public void run()
            {
				uiWebView.loadUrl(javascript);
            }
        });
    }
    
    //audiofocus listener
	private AudioManager.OnAudioFocusChangeListener focusChangeListener = 
		new AudioManager.OnAudioFocusChangeListener() 
	{
		// Only background playback reacts to focus changes: a gain resumes it, and a full or
		// transient loss pauses it through playBackPause. Ducking is ignored.
		public void onAudioFocusChange(int focusChange) 
		{
			switch (focusChange)
	        {
	            case (AudioManager.AUDIOFOCUS_GAIN):
	            	if(mIsBackgroundPlayBack) {
	                    backgroundService.resumeBackgroundPlay();
	                }
	                break;
	                
	            case (AudioManager.AUDIOFOCUS_LOSS):
	            	if(mIsBackgroundPlayBack) {
	            		playBackPause();
	                }
	                
	                break;
	            case (AudioManager.AUDIOFOCUS_LOSS_TRANSIENT):
	            	if(mIsBackgroundPlayBack) {
	            		playBackPause();
	                }
	                break;
	            case (AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK):
	                break;
	         }
		}
	};

	private void fileDownload(){
		// Below M the permission is granted at install, so the download starts at once. Otherwise
		// a missing permission leads to a request, and onRequestPermissionsResult starts the
		// download later.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (hasWritePermission()) {
				startDownLoad();
			} else {
				requestWritePermission();
			}
		}else {
			startDownLoad();
		}
	}

	public GLDownloader glDownloader;

    private void startDownLoad(){

    	try {

            if(downloadType.equals("AudioBook")) {
                glDownloader.checkForDownload();
            }else{
                glDownloader.initNewDownload(downloadItemName, downloadSubFolder, downloadURL);
            }

        } catch (Exception e) {
            Common.Log("startDownLoad", "error: " + e.getMessage());
            e.printStackTrace();
        }

    }


    private boolean hasWritePermission() {
        return ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Both request methods ask for write and read in that order. onRequestPermissionsResult
     * depends on write being at index 0 and read at index 1.
     */
    private void requestWritePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!hasWritePermission()) {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE}, PERMISSION_REQUEST_CODE);
            }
        }
    }

    private boolean hasReadPermission() {
        return ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    private void requestReadPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!hasReadPermission()) {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE}, PERMISSION_REQUEST_CODE);
            }
        }
    }

	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		switch (requestCode) {

			case PERMISSION_REQUEST_CODE:

				if (grantResults.length > 0	&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					Toast.makeText(this, "Permission Granted ...", Toast.LENGTH_LONG).show();

					if(permissions[0].indexOf("WRITE_EXTERNAL") > 0 && !isOnStart){
						startDownLoad();
					}

				} else {
					Toast.makeText(this,"Permission Denied ...", Toast.LENGTH_LONG).show();
				}

				if (grantResults.length > 0	&& grantResults[1] == PackageManager.PERMISSION_GRANTED) {
					Toast.makeText(this, "Permission Granted ...", Toast.LENGTH_LONG).show();

					if(permissions[1].indexOf("READ_EXTERNAL") > 0 ) {
						if(imaPlayer != null && !isOnStart ){
							imaPlayer.play();
						}
					}

				} else {
					Toast.makeText(this,"Permission Denied ...", Toast.LENGTH_LONG).show();
				}

				if( isOnStart) {
					isOnStart = false;
					checkMacSerial();
				}
		}
	}

    /**
     * Scans every music row in the external audio store and deletes the rows whose DATA path
     * equals fName, so the media library drops the file deleted from disk.
     */
    private void findDeleteFile(String fName) {

        final String MEDIA_DATA = MediaStore.Audio.Media.DATA;
        ArrayList<String> songList=new ArrayList<String>();
        //query external audio

        Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

        String[] projection = {
                MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media._ID
        };

        try {

            Cursor cursor = mActivity.getContentResolver().query(uri, projection, MediaStore.Audio.Media.IS_MUSIC + " != 0", null, null);

            if (cursor != null && cursor.moveToFirst() && cursor.getCount() > 0) {

                do {

                    String currentPath=cursor.getString(cursor.getColumnIndex(MEDIA_DATA));
                    Common.Log("cursor", fName+"  "+currentPath) ;
                    if(currentPath.equals(fName)){
                        long mediaId = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media._ID));
                        Uri theUri = ContentUris.withAppendedId(uri, mediaId);
                        Common.Log("cursor", "theuri:"+theUri.getPath()) ;
                        mActivity.getContentResolver().delete(theUri, null, null);
                    }

                }while (cursor.moveToNext());

            }
            if (cursor != null) cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void openDownload() {

		// Started on the UI thread because the bridge calls this from a background thread; the
		// page opens in whatever app handles ACTION_VIEW.
		runOnUiThread(new Runnable() {
			public void run() {

				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.tvapp.example/android"));
				mActivity.startActivity(i);
			}
		});
    }

    public void openGLTalk() {
		runOnUiThread(new Runnable() {
			public void run() {

				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.chatapp.example/Download.aspx"));
				mActivity.startActivity(i);
			}
		});
    }

	/**
	 * Records the PDF as the current item and switches off background routing. It builds a
	 * PDF-type player so a preroll ad has somewhere to play, then asks the page for a PDF preroll.
	 * playPDF later shows the document.
	 */
	private void onCheckPDFPreroll (String fileURL, String recID) {

        Common.contentURL= fileURL;

        Common.Log("onCheckPDFPreroll", "Common.contentURL:"+Common.contentURL);

        pdfRecID= recID;
		Common.playMode= "PDF";
		isInPDFView= true;
        mIsBackgroundPlayBack= false;

        PlayMedia.MediaType mediaType= PlayMedia.MediaType.PDF;

		PlayMedia oPlayMedia= new PlayMedia(Common.contentURL, mediaType);
		oPlayMedia.mPlayMode= Common.playMode;
		oPlayMedia.mChannelTag= Common.channelTag;

		imaPlayer = new ImaPlayer(mActivity, videoFrame, oPlayMedia);
		executeJS("javascript:oPlayerAds.getPDFPrerollAd()");
	}

    public void playPDF(){
    	runOnUiThread(new Runnable() {
		 	public void run() {

		 		// Downloaded books are read from Download/BookPDF under a .mp3 name:
		 		// "GLBook_42.pdf" opens ".../Download/BookPDF/GLBook_42.mp3" at the saved page. A
		 		// missing file shows a toast and clears the PDF flags. Any other URL goes to the
		 		// online viewer page.
		 		if(Common.contentURL.contains("GLBook_")){
		 			isInPDFOnlineView= false;
		 			Common.contentURL= Common.contentURL.replace(".pdf",".mp3");
                    String filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + Environment.DIRECTORY_DOWNLOADS + "/BookPDF/" + Common.contentURL;
                    File f= new File(filePath);
                    if(f.exists()) {
                        // This local variable hides the pdfPage field; the field is updated later
                        // through onPageChanged.
                        int pdfPage = getLastPage(pdfRecID);

                        pdfView.setVisibility(View.VISIBLE);
                        pdfView.bringToFront();


						pdfView.fromFile(f)
								.defaultPage(pdfPage)
								.onPageChange(mActivity)
								.enableAnnotationRendering(true)
								.onLoad(mActivity)
								.scrollHandle(new DefaultScrollHandle(mActivity))
								.spacing(10)
								.onPageError(mActivity)
								.load();

                    }else{
                        Toast.makeText(mActivity, "couldn't find file:"+filePath, Toast.LENGTH_SHORT).show();
                        isInPDFView= isInPDFOnlineView= false;
                    }
		 		}else{
		 			isInPDFOnlineView= true;
                    pdfWebView.setVisibility(View.VISIBLE);
                    pdfWebView.bringToFront();
                    pdfWebView.loadUrl("javascript:oPage.showDoc('"+Common.contentURL+"','"+pdfRecID+"');");
		 		}
		 		
		 	}
        });
    }

 //***** MONETIZATION

    private void setupInterstitialAD()  {
        mInterstitial= new interstitialAd(mActivity, browserWidth);
    }

    /**
     * When opening fails, the error is logged and a new interstitial load is started.
     */
    public  void showInterStitialAd() {
        try {
            mInterstitial.open();
        } catch (Exception e) {
            Common.Log("showInterStitialAd: ", "Error: "+e.getMessage());
            mInterstitial.loadInterstitial() ;
        }
    }
	
	public void playerLoadVideo()
	{
 		// Releases the previous player, then picks a media type from the URL, with HLS as the
 		// default. Example: "…/live/;stream.mp3" loses the "/;stream.mp3" suffix and plays as MP4,
 		// and "…/a.m3u8" stays HLS. A local "play_mp3_file_" path on M and later needs read
 		// permission; without it the player waits, and onRequestPermissionsResult starts it when
 		// permission is granted.
 		try
  		{
            if(imaPlayer != null) {
                imaPlayer.release();
            }

            videoFrameWrapper.bringToFront();
            PlayMedia.MediaType mediaType= PlayMedia.MediaType.HLS;
            boolean fileRead= false;
            // The match must be past index 0, so a URL that starts with "mp3" keeps the HLS
            // default.
            int n= Common.contentURL.toLowerCase().indexOf("mp3");
            if(n > 0) {
                Common.contentURL= Common.contentURL.replace("/;stream.mp3","");
                mediaType= PlayMedia.MediaType.MP4;

                if(Common.contentURL.indexOf("play_mp3_file_") >= 0) {
                    fileRead= true;
                    Common.contentURL= Common.contentURL.replace("play_mp3_file_","");
                    Common.contentURL= Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + Environment.DIRECTORY_DOWNLOADS + "/" +  Common.contentURL;
                }
            }

            // .mp4, .ts, a ".ts?UID" query or .m4a anywhere in the URL also select MP4.
            if(Common.contentURL.toLowerCase().endsWith(".mp4") || Common.contentURL.toLowerCase().endsWith(".ts") || Common.contentURL.indexOf(".ts?UID") > 0 || Common.contentURL.indexOf(".m4a") > 0) {
                Common.Log("oVideoStreamType","Video.VideoType.MP4 "+ Common.playMode);
                mediaType = PlayMedia.MediaType.MP4;
            }


            PlayMedia oPlayMedia= new PlayMedia(Common.contentURL,mediaType);
            oPlayMedia.mPlayMode= Common.playMode;
            oPlayMedia.mChannelTag= Common.channelTag;

            imaPlayer = new ImaPlayer(this,videoFrame, oPlayMedia);

            if((fileRead) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                if(hasReadPermission()) {
                    imaPlayer.play();
                }else{
                    requestReadPermission();
                }

            }else {
                imaPlayer.play();
            }

            getAudioFocus();
                hideSystemButtons();
                setDeviceVolume();
            
            // Apart from TVSeries and Movies, the page gets the current network status again so it
            // can follow the new stream.
            if (!Common.playMode.equals("TVSeries") && !Common.playMode.equals("Movies"))
                {
                    String nStat= getNetworkStatus();
                    uiWebView.loadUrl("javascript:oGlobal.onNetworkChange('"+nStat+"');"); 
            }


    	} catch (Exception e)
		{ 
            e.printStackTrace();
		}
   
 	}
}
