package com.quarilor.persianonly;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import host.AppHost;
import host.RecordingWebView;

/** Starts each test from a new host, with Common's values as a new process has them. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected AppHost host;

    @Before
    public void newHost() throws Exception {
        Common.pk = Common.ps = Common.playMode = Common.contentURL = Common.channelID = "";
        Common.vodPreroll = Common.livePreroll = Common.vodMidroll = Common.midrollDefault = "";
        Common.strURL = "https://www.backend.example/authMobile.aspx";
        Common.arIPStatus = new String[]{"yes", "yes", "yes", "yes", "yes"};
        Common.adPosition = "preroll";
        Common.adNetwork = -1;
        Common.mPlaybackState = null;
        Common.isPlaybackPaused = Common.isInPhonecall = false;
        host = new AppHost();
    }

    @After
    public void stopBackend() {
        host.backend.stop();
    }

    protected MainActivity activity() {
        return host.activity.get();
    }

    /** The javascript: calls made since the last look, and forgets them. */
    protected List<String> calls() {
        synchronized (RecordingWebView.calls) {
            List<String> calls = new ArrayList<>(RecordingWebView.calls);
            RecordingWebView.calls.clear();
            return calls;
        }
    }

    protected static String lastUrl(WebView webView) {
        return shadowOf(webView).getLastLoadedUrl();
    }
}
