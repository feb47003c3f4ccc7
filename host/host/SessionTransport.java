/*
 * Replaces play, pause and stop on MediaController.TransportControls so each one reaches the
 * callback stub of the service's own MediaSession, found by reflection. A call is forwarded only
 * when the controller that owns these controls holds that session's token. service must be set
 * first, as AppHost's constructor does; while it is null, or the service has no session, calls do
 * nothing. field also serves AppHost for reaching private members.
 */
package host;

import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.os.Process;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import android.support.v4.media.session.MediaSessionCompat;

import com.quarilor.persianonly.MediaPlayerService;

import java.lang.reflect.Field;

/**
 * The system's part of media sessions, which Robolectric leaves out: a controller's play, pause
 * and stop reach the callback of the service's session when the controller holds its token, as
 * Android delivers them.
 */
@Implements(MediaController.TransportControls.class)
public class SessionTransport {
    /**
     * Static, so the most recently constructed host's service receives every call.
     */
    public static MediaPlayerService service;

    @RealObject
    private MediaController.TransportControls realControls;

    @Implementation
    protected void play() {
        deliver("onPlay");
    }

    @Implementation
    protected void pause() {
        deliver("onPause");
    }

    @Implementation
    protected void stop() {
        deliver("onStop");
    }

    private void deliver(String method) {
        try {
            // TransportControls is an inner class, and this$0 is the compiler's link to the
            // MediaController that made it.
            MediaController controller = (MediaController) field(realControls, "this$0");
            MediaSessionCompat compat = service == null ? null : (MediaSessionCompat) field(service, "mSession");
            if (compat == null) return;
            MediaSession session = (MediaSession) compat.getMediaSession();
            // Controllers holding another session's token are ignored.
            if (session.getSessionToken().equals(controller.getSessionToken())) {
                Object stub = field(session, "mCbStub");
                // Invoked with a caller package, this process's pid and uid as the three
                // arguments.
                stub.getClass().getMethod(method, String.class, int.class, int.class)
                        .invoke(stub, "com.android.systemui", Process.myPid(), Process.myUid());
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static Object field(Object owner, String name) throws ReflectiveOperationException {
        // getDeclaredField searches only the object's own class, so an inherited field raises
        // NoSuchFieldException, which deliver turns into IllegalStateException.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }
}
