package com.quarilor.persianonly;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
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

    /** Runs a host command line and returns what it printed. */
    protected String run(String line) throws Exception {
        return host.run(line);
    }

    /** Runs a command line, then idles until its report holds the text; fails after 20 s. */
    protected String runUntil(String line, String text) throws Exception {
        calls();
        String out = run(line);
        long end = System.currentTimeMillis() + 20000;
        while (!out.contains(text)) {
            assertTrue("no " + text + " in\n" + out, System.currentTimeMillis() < end);
            host.idle(100);
            out += host.report();
        }
        return out;
    }

    /** The backend stand-in's live radio stream, which plays for as long as a test runs. */
    protected String live() {
        return host.backendURL + "/live.wav";
    }

    /** The page's Play for this mode, URL and ad network, not a full-access user. */
    protected String play(String playMode, String url, int adNetwork) {
        return "glJS.Play {\"url\":\"" + url + "\",\"channelName\":\"Channel " + playMode + "\",\"channelTag\":\"tag1\","
                + "\"channelID\":\"9\",\"channelText\":\"Now on " + playMode + "\",\"playMode\":\"" + playMode + "\","
                + "\"adNetwork\":" + adNetwork + ",\"isFullAccess\":\"false\",\"Volume\":\"0.8\"}";
    }

    /** Idles until the app has made a javascript: call holding the text; fails after 20 s. */
    protected void expect(String text) {
        assertTrue("no call with " + text, host.waitFor(text, 20000));
    }

    /** A PCM WAV file of silence, which ExoPlayer plays for real under Robolectric. */
    protected static File wav(int seconds) throws IOException {
        File file = File.createTempFile("tone", ".wav");
        ByteBuffer b = ByteBuffer.allocate(44 + 8000 * seconds).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + 8000 * seconds).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8)
                .put("data".getBytes()).putInt(8000 * seconds);
        while (b.hasRemaining()) b.put((byte) 128);
        Files.write(file.toPath(), b.array());
        return file;
    }

    /** A file in the device's Downloads folder. */
    protected static File download(String path) {
        return new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS + "/" + path);
    }

    protected static String lastUrl(WebView webView) {
        return shadowOf(webView).getLastLoadedUrl();
    }
}
