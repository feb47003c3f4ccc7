/*
 * Runs the app under Robolectric and drives it from text commands. The constructor starts the
 * backend, writes the server list the app reads at start, grants permissions and binds the media
 * service. launch then brings MainActivity up and waits for the sign-in call, so it must come
 * before any command that touches the activity or the page. run hands each command to a
 * system-event helper or, by default, to a reflective call on a page bridge, then idles and
 * appends report. report drains the recorded javascript: calls and compares the app's broadcasts,
 * started activities, download requests, notifications and toasts against counters kept in fields,
 * so each item is printed once.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.quarilor.persianonly.Common;
import com.quarilor.persianonly.MainActivity;
import com.quarilor.persianonly.MediaPlayerService;
import com.quarilor.persianonly.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import backend.BackendStub;

/**
 * Plays Android's part for the app under Robolectric: the backend stand-in on 127.0.0.1 named in
 * the app's fileips file, the bound MediaPlayerService, MainActivity's life, the page's calls
 * through glJS and glAuth, and the system's events. Each command answers with what the call
 * returned, the javascript: calls the app made, and what it asked of the host.
 */
public class AppHost {
    /**
     * Every system service and shadow the host touches is taken from this application.
     */
    public final Application app = RuntimeEnvironment.getApplication();
    public final BackendStub backend = new BackendStub();
    /**
     * Set once from backend.start() in the constructor; Host also puts it in place of $BACKEND in
     * command lines.
     */
    public final String backendURL;
    /**
     * Created but never started here, so onStartCommand runs only when notificationAction delivers
     * an intent through it.
     */
    public final ServiceController<MediaPlayerService> service;
    /**
     * Null until launch, so "key", "adslot", "permission", the lifecycle commands and every page
     * call fail before it.
     */
    public ActivityController<MainActivity> activity;
    /**
     * Index into Robolectric's list of sent broadcasts, which only grows; report prints the
     * entries from here on and moves it to the end.
     */
    private int broadcastsSeen = 0;
    /**
     * Number of toasts already reported, compared with the running total in report.
     */
    private int toastsSeen = 0;
    /**
     * Used both as a count and as the next request id to print, so report reads requests by id 0,
     * 1, 2 and on.
     */
    private long downloadsSeen = 0;
    /**
     * Lines of the notifications posted at the last report; a notification is printed again only
     * once its title, text or first action title changes, or after it has been gone for a report.
     */
    private final List<String> notificationsSeen = new ArrayList<>();

    public AppHost() throws IOException {
        // The list is static and shared by every host in the process, so calls left by an earlier
        // host are dropped here and cannot satisfy waitFor or show up in the first report.
        RecordingWebView.calls.clear();
        // The backend must be running before its URL goes into the file below.
        backendURL = backend.start();
        String servers = "";
        // Each copy is followed by a comma and "1" is appended below; with base URL U the file
        // reads "U,U,U,U,U,1", so whichever entry the app picks reaches the same backend.
        for (int i = 0; i < 5; i++) servers += backendURL + ",";
        // The file must exist in the files directory before the activity is created in launch,
        // since nothing rewrites it later.
        writeFile(new File(app.getFilesDir(), Common.fileIPs), servers + "1");
        // As on a device, the public folders (Downloads) lie in the external storage directory.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        // Granted for the whole run; the "permission" command later changes only the two storage
        // permissions.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        // Created before binding because the binder handed out below and the instance
        // SessionTransport reads must be the same object.
        service = Robolectric.buildService(MediaPlayerService.class).create();
        SessionTransport.service = service.get();
        // Calls onBind directly with an empty intent and registers the result, so when the
        // activity binds to this component it connects to the service the host holds.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MediaPlayerService.class), service.get().onBind(new Intent()));
    }

    /** Starts MainActivity and runs its looper until the sign-in has answered the page. */
    public MainActivity launch() {
        // The activity is taken all the way to visible so its views, glWebView among them, are
        // attached before page calls look them up.
        activity = Robolectric.buildActivity(MainActivity.class).create().start().resume().visible();
        // The result is not checked: if the call does not come within 15 s of real time, launch
        // still returns the activity.
        waitFor("onAuthResult", 15000);
        return activity.get();
    }

    /** Runs the main looper in short steps, letting background work finish, for ms of its time. */
    public void idle(long ms) {
        // Steps of 50 ms of looper time, rounded up: idle(120) runs three steps, 150 ms, and
        // idle(0) runs none.
        for (long t = 0; t < ms; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                // The real sleep lets background threads post their results between steps, so
                // idle(1000) also takes at least 400 ms of wall time.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // The interrupt flag is restored and the loop keeps going.
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Idles until a javascript: call holding the text has come, or ms of real time has passed. */
    public boolean waitFor(String text, long ms) {
        // The limit is wall time, while each round advances the looper by 50 ms.
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            // A synchronized list must be locked while iterated, since other threads may add to it
            // meanwhile; nothing is removed here, so a match still shows up in the next report.
            synchronized (RecordingWebView.calls) {
                for (String call : RecordingWebView.calls) {
                    if (call.contains(text)) return true;
                }
            }
            idle(50);
        }
        return false;
    }

    public WebView page() {
        return activity.get().findViewById(R.id.glWebView);
    }

    /** Runs one command line and returns what it printed. */
    public String run(String line) throws Exception {
        StringBuilder out = new StringBuilder("> " + line + "\n");
        // Split into at most two parts, so the arguments may hold spaces: "glJS.deleteFile a.pdf
        // Archive" gives "glJS.deleteFile" and "a.pdf Archive".
        String[] words = line.trim().split("\\s+", 2);
        String rest = words.length > 1 ? words[1] : "";
        switch (words[0]) {
            case "idle":
                idle(Long.parseLong(rest));
                break;
            case "key":
                // The argument is a key code name such as KEYCODE_BACK; only the down event is
                // sent, straight to the activity, with no key up.
                activity.get().onKeyDown(KeyEvent.keyCodeFromString(rest), new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.keyCodeFromString(rest)));
                break;
            case "broadcast":
                broadcast(rest);
                break;
            case "network":
                network(rest);
                break;
            case "notify":
                notificationAction(rest);
                break;
            case "call":
                // Any word other than "ringing" sets the idle state.
                shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                        .setCallState(rest.equals("ringing") ? TelephonyManager.CALL_STATE_RINGING : TelephonyManager.CALL_STATE_IDLE);
                break;
            case "focus":
                // The listener is taken from the app's last focus request, so the app must have
                // asked for focus first; any word other than "loss" reports a gain.
                shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener
                        .onAudioFocusChange(rest.equals("loss") ? AudioManager.AUDIOFOCUS_LOSS : AudioManager.AUDIOFOCUS_GAIN);
                break;
            case "adslot":
                // The video decoder's part, which Robolectric lacks: a LiveTV video 100 px wide.
                Object player = SessionTransport.field(activity.get(), "imaPlayer");
                ((Runnable) SessionTransport.field(player, "triggerAdReplacement")).run();
                break;
            case "permission":
                // Any word other than "grant" denies.
                permission(rest.equals("grant"));
                break;
            case "pause":
                activity.pause();
                break;
            case "resume":
                activity.resume();
                break;
            case "stop":
                // The controller is paused first so the activity goes through the same order of
                // steps as on a device.
                activity.pause().stop();
                break;
            case "destroy":
                activity.destroy();
                break;
            default:
                // Any other first word is taken as bridge.Method; void methods return null and
                // print no "=" line.
                Object result = callPage(words[0], rest);
                if (result != null) out.append("= ").append(result).append("\n");
        }
        // Every command gets 300 ms of looper time, so work it posts shows up in this report.
        idle(300);
        return out.append(report()).toString();
    }

    /** Calls glJS.Method or glAuth.Method as the page would, with its arguments split by spaces. */
    private Object callPage(String target, String args) throws Exception {
        // "glJS.Play" gives "glJS" and "Play"; a word with no dot leaves no second part and fails
        // here.
        String[] parts = target.split("\\.", 2);
        Object bridge = shadowOf(page()).getJavascriptInterface(parts[0]);
        // Public methods, inherited ones too, in the order reflection returns them; the first one
        // with the right name and number of parameters is called.
        for (Method method : bridge.getClass().getMethods()) {
            Class<?>[] types = method.getParameterTypes();
            if (!method.getName().equals(parts[1])) continue;
            // The limit gives the last parameter the rest of the line: a one-parameter method gets
            // the whole JSON, spaces and all, and "show12.pdf Archive" fills two. Empty arguments
            // with one parameter pass "".
            String[] values = types.length == 0 ? new String[0] : args.split("\\s+", types.length);
            // Fewer words than parameters rules this method out; when none fits, the exception
            // below is thrown.
            if (values.length != types.length) continue;
            Object[] params = new Object[types.length];
            for (int i = 0; i < types.length; i++) {
                // Only int parameters are parsed; every other parameter receives the word as a
                // String.
                params[i] = types[i] == int.class ? (Object) Integer.parseInt(values[i]) : values[i];
            }
            // An exception thrown by the bridge method comes out of run wrapped in
            // InvocationTargetException.
            return method.invoke(bridge, params);
        }
        throw new IllegalArgumentException("No such call: " + target);
    }

    private void broadcast(String args) throws IOException {
        String[] words = args.split("\\s+");
        // Only this action takes an id, as in "broadcast DOWNLOAD_COMPLETE 0"; the id must be one
        // the app requested.
        if (words[0].equals("DOWNLOAD_COMPLETE")) {
            // The download manager's part: the file it would have written, then its broadcast.
            long id = Long.parseLong(words[1]);
            DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
            ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(dm).getRequest(id));
            File file = new File(request.getDestination().getPath());
            file.getParentFile().mkdirs();
            // The request's URI is fetched for real; when nothing answers, an empty file is
            // created instead, so the app still finds its download.
            try (InputStream in = new URL(request.getUri().toString()).openStream()) {
                // If the file already exists the copy fails and createNewFile leaves it as it is.
                Files.copy(in, file.toPath());
            } catch (IOException e) {
                file.createNewFile();
            }
            // The status is set before the broadcast so that a query the app makes on receipt sees
            // the download as successful.
            request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
            app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        } else {
            // Any other word is sent as a bare action with no extras.
            app.sendBroadcast(new Intent(words[0]));
        }
    }

    /** Sets the device's networks (wifi, mobile or none) and sends CONNECTIVITY_ACTION. */
    public void network(String kind) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Both entries are rebuilt on each call; a kind other than "wifi" or "mobile", such as
        // "none", leaves both disconnected.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(kind.equals("wifi") ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, kind.equals("wifi") ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        NetworkInfo mobile = ShadowNetworkInfo.newInstance(kind.equals("mobile") ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, kind.equals("mobile") ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
        // With no active network, the app's query for one comes back empty.
        shadowOf(cm).setActiveNetworkInfo(kind.equals("wifi") ? wifi : kind.equals("mobile") ? mobile : null);
        // Sent only after the shadow holds the new state, so receivers that query the manager see
        // it.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /** Sends the service the intent of the posted notification's action with that intent action. */
    private void notificationAction(String action) throws Exception {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // All posted notifications are searched and the first action whose saved intent has this
        // action is used.
        for (Notification notification : shadowOf(nm).getAllNotifications()) {
            for (Notification.Action a : notification.actions) {
                Intent intent = shadowOf(a.actionIntent).getSavedIntent();
                if (action.equals(intent.getAction())) {
                    // Delivered as a start command to the host's service, with flags 0 and start
                    // id 1 on every delivery, rather than by sending the pending intent.
                    service.withIntent(intent).startCommand(0, 1);
                    return;
                }
            }
        }
        throw new IllegalArgumentException("No notification action " + action);
    }

    /** The user's answer to the app's storage permission request. */
    private void permission(boolean granted) {
        String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
        // The shadow's state changes before the callback, so permission checks made inside it see
        // the answer.
        if (granted) shadowOf(app).grantPermissions(permissions);
        else shadowOf(app).denyPermissions(permissions);
        int answer = granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        // The request code is always 1, and both permissions get the same answer.
        activity.get().onRequestPermissionsResult(1, permissions, new int[]{answer, answer});
    }

    /** The javascript: calls and the requests to the host since the last report. */
    public String report() {
        StringBuilder out = new StringBuilder();
        synchronized (RecordingWebView.calls) {
            // Printed and cleared under one lock, so a call that arrives meanwhile goes into the
            // next report.
            for (String call : RecordingWebView.calls) out.append("  js ").append(call).append("\n");
            RecordingWebView.calls.clear();
        }
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        // Broadcasts the host sends itself, such as CONNECTIVITY_ACTION from "network", are listed
        // too.
        for (; broadcastsSeen < broadcasts.size(); broadcastsSeen++) {
            out.append("  broadcast ").append(broadcasts.get(broadcastsSeen).getAction()).append("\n");
        }
        // Each read removes the intent from the shadow's queue, so no counter is needed.
        for (Intent started = shadowOf(app).getNextStartedActivity(); started != null; started = shadowOf(app).getNextStartedActivity()) {
            out.append("  activity ").append(started.getAction()).append(" ").append(started.getData()).append("\n");
        }
        DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        for (; downloadsSeen < shadowOf(dm).getRequestCount(); downloadsSeen++) {
            ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(dm).getRequest(downloadsSeen));
            out.append("  download ").append(downloadsSeen).append(" ").append(request.getUri())
                    .append(" -> ").append(request.getDestination()).append("\n");
        }
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<String> posted = new ArrayList<>();
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            // One line per notification: title, text and the first action's title, or nothing
            // there when it has no actions.
            posted.add("  notification " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " | "
                    + n.extras.getCharSequence(Notification.EXTRA_TEXT) + " | " + (n.actions == null ? "" : n.actions[0].title) + "\n");
        }
        for (String text : posted) {
            if (!notificationsSeen.contains(text)) out.append(text);
        }
        // Replaced rather than added to, so a notification that is removed and posted again is
        // printed again.
        notificationsSeen.clear();
        notificationsSeen.addAll(posted);
        // Only the latest toast's text is printed: two toasts since the last report give one line
        // with the second's text.
        if (ShadowToast.shownToastCount() > toastsSeen) {
            toastsSeen = ShadowToast.shownToastCount();
            out.append("  toast ").append(ShadowToast.getTextOfLatestToast()).append("\n");
        }
        return out.toString();
    }

    private static void writeFile(File file, String text) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            // getBytes uses the platform charset; the server list written here is plain ASCII.
            out.write(text.getBytes());
        }
    }
}
