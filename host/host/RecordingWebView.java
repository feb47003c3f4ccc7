package host;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The host's WebView: no page runs in it, so it records every URL the app loads, with the id of
 * the WebView that got it (glWebView, pdfWebView).
 */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<>());

    @RealObject
    private WebView realWebView;

    @Override
    @Implementation
    protected void loadUrl(String url) {
        super.loadUrl(url);
        String name = realWebView.getId() > 0 ? realWebView.getResources().getResourceEntryName(realWebView.getId()) : "WebView";
        calls.add(name + ": " + url);
    }
}
