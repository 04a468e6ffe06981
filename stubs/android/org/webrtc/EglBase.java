package org.webrtc;

/**
 * Stand-in for WebRTC's EglBase (there is no EGL on this host): the shared context is only a
 * token that the renderers and the peer connection are given.
 */
public class EglBase {
    public interface Context {
    }

    private final Context eglBaseContext = new Context() {
    };

    public static EglBase create() {
        return new EglBase();
    }

    public Context getEglBaseContext() {
        return eglBaseContext;
    }

    public void release() {
    }
}
