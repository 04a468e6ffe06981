package org.webrtc;

/**
 * Stand-in for WebRTC's VideoRenderer (libwebrtc is not available on this host): the sink type a
 * peer connection draws its video into. No frames are produced here.
 */
public class VideoRenderer {
    public interface Callbacks {
    }
}
