package org.bradarex.apprtc;

import android.content.Context;
import android.util.Log;

import org.bradarex.apprtc.util.LooperExecutor;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;
import org.webrtc.StatsReport;
import org.webrtc.VideoRenderer;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Stand-in for the WebRTC media engine's facade (libwebrtc, cameras and audio devices are not
 * available on this host). It does the session side of a peer connection without media: it writes
 * the SDP offer or answer for the parameters, offers this host's IPv4 addresses as ICE host
 * candidates, takes the remote description and candidates, and reports ICE connected once both
 * descriptions are set and candidates have gone both ways. Statistics report that state. All work
 * and all events run on the client's own executor.
 */
public class PeerConnectionClient {
    private static final String TAG = "PCRTCClient";
    private static final PeerConnectionClient instance = new PeerConnectionClient();

    private final LooperExecutor executor = new LooperExecutor();
    private final Random random = new Random();
    private PeerConnectionParameters peerConnectionParameters;
    private PeerConnectionEvents events;
    private long sessionId;
    private String iceUfrag;
    private String icePwd;
    private SessionDescription localSdp;
    private SessionDescription remoteSdp;
    private List<IceCandidate> queuedRemoteCandidates;
    private int localCandidateCount;
    private int remoteCandidateCount;
    private boolean iceConnected;
    private boolean videoSourceStopped;
    private boolean frontCamera;
    private boolean isError;
    private Timer statsTimer;

    /**
     * What the call asks of the connection. Only the settings that show in the SDP are kept; the
     * capture size and rate, tracing, hardware codec and audio processing switches have nothing to
     * act on without media.
     */
    public static class PeerConnectionParameters {
        public final boolean videoCallEnabled;
        public final int videoStartBitrate;
        public final String videoCodec;
        public final int audioStartBitrate;
        public final String audioCodec;

        public PeerConnectionParameters(boolean videoCallEnabled, boolean loopback, boolean tracing, int videoWidth, int videoHeight, int videoFps,
                                        int videoStartBitrate, String videoCodec, boolean videoCodecHwAcceleration, boolean captureToTexture,
                                        int audioStartBitrate, String audioCodec, boolean noAudioProcessing, boolean aecDump, boolean useOpenSLES) {
            this.videoCallEnabled = videoCallEnabled;
            this.videoStartBitrate = videoStartBitrate;
            this.videoCodec = videoCodec;
            this.audioStartBitrate = audioStartBitrate;
            this.audioCodec = audioCodec;
        }
    }

    /**
     * Peer connection events, called on the client's executor thread.
     */
    public interface PeerConnectionEvents {
        void onLocalDescription(SessionDescription sdp);

        void onIceCandidate(IceCandidate candidate);

        void onIceConnected();

        void onIceDisconnected();

        void onPeerConnectionClosed();

        void onPeerConnectionStatsReady(StatsReport[] reports);

        void onPeerConnectionError(String description);
    }

    private PeerConnectionClient() {
    }

    public static PeerConnectionClient getInstance() {
        return instance;
    }

    public void createPeerConnectionFactory(Context context, PeerConnectionParameters peerConnectionParameters, PeerConnectionEvents events) {
        this.peerConnectionParameters = peerConnectionParameters;
        this.events = events;
        executor.requestStart();
    }

    public void createPeerConnection(EglBase.Context renderEGLContext, VideoRenderer.Callbacks localRender, VideoRenderer.Callbacks remoteRender,
                                     AppRTCClient.SignalingParameters signalingParameters) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                sessionId = random.nextLong() & Long.MAX_VALUE;
                iceUfrag = randomToken(4);
                icePwd = randomToken(24);
                localSdp = null;
                remoteSdp = null;
                queuedRemoteCandidates = new ArrayList<IceCandidate>();
                localCandidateCount = 0;
                remoteCandidateCount = 0;
                iceConnected = false;
                videoSourceStopped = false;
                frontCamera = true;
                isError = false;
                Log.d(TAG, "Peer connection created.");
            }
        });
    }

    public void createOffer() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                List<String> media = new ArrayList<String>();
                media.add("audio");
                if (peerConnectionParameters.videoCallEnabled) {
                    media.add("video");
                }
                setLocalDescription(new SessionDescription(SessionDescription.Type.OFFER, buildSdp(media)));
            }
        });
    }

    public void createAnswer() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (remoteSdp == null || remoteSdp.type != SessionDescription.Type.OFFER) {
                    reportError("createAnswer: no remote offer");
                    return;
                }
                // The answer has the offer's media sections, in the offer's order.
                setLocalDescription(new SessionDescription(SessionDescription.Type.ANSWER, buildSdp(mediaOf(remoteSdp.description))));
            }
        });
    }

    public void setRemoteDescription(final SessionDescription sdp) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (mediaOf(sdp.description).isEmpty()) {
                    reportError("setRemoteDescription: no media in the " + sdp.type);
                    return;
                }
                remoteSdp = sdp;
                // Candidates that came before the description count from now on.
                remoteCandidateCount += queuedRemoteCandidates.size();
                queuedRemoteCandidates.clear();
                checkIceConnected();
            }
        });
    }

    public void addRemoteIceCandidate(final IceCandidate candidate) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (remoteSdp == null) {
                    queuedRemoteCandidates.add(candidate);
                } else {
                    remoteCandidateCount++;
                    checkIceConnected();
                }
            }
        });
    }

    public void enableStatsEvents(final boolean enable, final int periodMs) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (statsTimer != null) {
                    statsTimer.cancel();
                    statsTimer = null;
                }
                if (!enable) {
                    return;
                }
                statsTimer = new Timer();
                statsTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        executor.execute(new Runnable() {
                            @Override
                            public void run() {
                                getStats();
                            }
                        });
                    }
                }, 0, periodMs);
            }
        });
    }

    public void startVideoSource() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (peerConnectionParameters.videoCallEnabled) {
                    videoSourceStopped = false;
                }
            }
        });
    }

    public void stopVideoSource() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (peerConnectionParameters.videoCallEnabled) {
                    videoSourceStopped = true;
                }
            }
        });
    }

    public void switchCamera() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (peerConnectionParameters.videoCallEnabled) {
                    frontCamera = !frontCamera;
                }
            }
        });
    }

    public void close() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (statsTimer != null) {
                    statsTimer.cancel();
                    statsTimer = null;
                }
                localSdp = null;
                remoteSdp = null;
                iceConnected = false;
                Log.d(TAG, "Peer connection closed.");
                events.onPeerConnectionClosed();
            }
        });
        executor.requestStop();
    }

    private void setLocalDescription(SessionDescription sdp) {
        localSdp = sdp;
        events.onLocalDescription(sdp);
        gatherCandidates();
        checkIceConnected();
    }

    /**
     * One host candidate for each IPv4 address of this host that is up, or the loopback address
     * when there is no other. All media sections are bundled on the first one.
     */
    private void gatherCandidates() {
        List<InetAddress> addresses = new ArrayList<InetAddress>();
        InetAddress loopback = null;
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!networkInterface.isUp()) {
                    continue;
                }
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (!(address instanceof Inet4Address)) {
                        continue;
                    }
                    if (address.isLoopbackAddress()) {
                        loopback = address;
                    } else {
                        addresses.add(address);
                    }
                }
            }
        } catch (SocketException e) {
            reportError("ICE gathering: " + e.getMessage());
            return;
        }
        if (addresses.isEmpty() && loopback != null) {
            addresses.add(loopback);
        }
        String mid = mediaOf(localSdp.description).get(0);
        for (int i = 0; i < addresses.size(); i++) {
            // RFC 8445 priority of a host candidate for component 1.
            int priority = (126 << 24) + ((65535 - i) << 8) + 255;
            int port = 49152 + random.nextInt(16384);
            String sdp = "candidate:" + (i + 1) + " 1 udp " + priority + " " + addresses.get(i).getHostAddress() + " " + port
                    + " typ host generation 0 ufrag " + iceUfrag;
            localCandidateCount++;
            events.onIceCandidate(new IceCandidate(mid, 0, sdp));
        }
    }

    private void checkIceConnected() {
        if (!iceConnected && !isError && localSdp != null && remoteSdp != null && localCandidateCount > 0 && remoteCandidateCount > 0) {
            iceConnected = true;
            Log.d(TAG, "ICE connected.");
            events.onIceConnected();
        }
    }

    private void getStats() {
        if (isError || localSdp == null) {
            return;
        }
        String videoSource = !peerConnectionParameters.videoCallEnabled ? "none" : (videoSourceStopped ? "stopped" : "live");
        StatsReport.Value[] values = {
                new StatsReport.Value("iceState", iceConnected ? "connected" : "checking"),
                new StatsReport.Value("localCandidates", "" + localCandidateCount),
                new StatsReport.Value("remoteCandidates", "" + remoteCandidateCount),
                new StatsReport.Value("videoSource", videoSource),
                new StatsReport.Value("camera", frontCamera ? "front" : "back"),
        };
        events.onPeerConnectionStatsReady(new StatsReport[] {new StatsReport("connection", "connection", System.currentTimeMillis(), values)});
    }

    private void reportError(String errorMessage) {
        Log.e(TAG, "Peer connection error: " + errorMessage);
        if (!isError) {
            isError = true;
            events.onPeerConnectionError(errorMessage);
        }
    }

    private String buildSdp(List<String> media) {
        StringBuilder sdp = new StringBuilder();
        sdp.append("v=0\r\n");
        sdp.append("o=- ").append(sessionId).append(" 2 IN IP4 127.0.0.1\r\n");
        sdp.append("s=-\r\n");
        sdp.append("t=0 0\r\n");
        sdp.append("a=group:BUNDLE");
        for (String type : media) {
            sdp.append(' ').append(type);
        }
        sdp.append("\r\n");
        for (String type : media) {
            boolean video = type.equals("video");
            sdp.append("m=").append(type).append(video ? " 9 UDP/TLS/RTP/SAVPF 96\r\n" : " 9 UDP/TLS/RTP/SAVPF 111\r\n");
            sdp.append("c=IN IP4 0.0.0.0\r\n");
            if (video && peerConnectionParameters.videoStartBitrate > 0) {
                sdp.append("b=AS:").append(peerConnectionParameters.videoStartBitrate).append("\r\n");
            }
            sdp.append("a=ice-ufrag:").append(iceUfrag).append("\r\n");
            sdp.append("a=ice-pwd:").append(icePwd).append("\r\n");
            sdp.append("a=mid:").append(type).append("\r\n");
            sdp.append(!video || peerConnectionParameters.videoCallEnabled ? "a=sendrecv\r\n" : "a=inactive\r\n");
            sdp.append("a=rtcp-mux\r\n");
            if (video) {
                sdp.append("a=rtpmap:96 ").append(peerConnectionParameters.videoCodec).append("/90000\r\n");
            } else {
                sdp.append("a=rtpmap:111 ").append(peerConnectionParameters.audioCodec).append("/48000/2\r\n");
                if (peerConnectionParameters.audioStartBitrate > 0) {
                    sdp.append("a=fmtp:111 maxaveragebitrate=").append(peerConnectionParameters.audioStartBitrate * 1000).append("\r\n");
                }
            }
        }
        return sdp.toString();
    }

    /**
     * The media types of the "m=" lines, in order.
     */
    private static List<String> mediaOf(String sdp) {
        List<String> media = new ArrayList<String>();
        for (String line : sdp.split("\r?\n")) {
            if (line.startsWith("m=") && line.indexOf(' ') > 2) {
                media.add(line.substring(2, line.indexOf(' ')));
            }
        }
        return media;
    }

    private String randomToken(int length) {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
        StringBuilder token = new StringBuilder();
        for (int i = 0; i < length; i++) {
            token.append(chars.charAt(random.nextInt(chars.length())));
        }
        return token.toString();
    }
}
