package org.webrtc;

/**
 * Stand-in for WebRTC's RendererCommon (libwebrtc is not available on this host): the renderer
 * event interface and the scaling types the app names.
 */
public class RendererCommon {
    /**
     * Renderer callbacks; this host renders no frames, so none are called.
     */
    public interface RendererEvents {
    }

    public enum ScalingType { SCALE_ASPECT_FILL }
}
