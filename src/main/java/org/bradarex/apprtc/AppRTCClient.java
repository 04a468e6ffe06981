/*
 * The signaling contract between the call code and a room. The caller connects with
 * RoomConnectionParameters and learns its role from the SignalingParameters passed to
 * onConnectedToRoom. It then exchanges the offer or answer and its ICE candidates through the send
 * methods, while the remote ones arrive through SignalingEvents.
 */
package org.bradarex.apprtc;

import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;

import java.util.List;

/**
 * Signaling with the room server: joins a room and passes the session descriptions and ICE
 * candidates between the two members.
 */
public interface AppRTCClient {

    /**
     * Joins the room, asynchronously. SignalingEvents.onConnectedToRoom follows once joined.
     */
    void connectToRoom(RoomConnectionParameters connectionParameters);

    void sendOfferSdp(SessionDescription sdp);

    void sendAnswerSdp(SessionDescription sdp);

    void sendLocalIceCandidate(IceCandidate candidate);

    /**
     * Leaves the room; no events follow.
     */
    void disconnectFromRoom();

    class RoomConnectionParameters {
        /**
         * WebSocketRTCClient joins this with roomId by plain concatenation, so any separator must
         * already end roomUrl.
         */
        public final String roomUrl;
        public final String roomId;
        public final boolean loopback;

        public RoomConnectionParameters(String roomUrl, String roomId, boolean loopback) {
            this.roomUrl = roomUrl;
            this.roomId = roomId;
            this.loopback = loopback;
        }
    }

    /**
     * What the room gives on joining: whether this member makes the offer and, for the other one,
     * the offer and candidates that came before it joined.
     */
    class SignalingParameters {
        public final boolean initiator;
        /**
         * Both may be null: WebSocketRTCClient always passes null for these, because its relay
         * hands the earlier offer on as an ordinary message.
         */
        public final SessionDescription offerSdp;
        public final List<IceCandidate> iceCandidates;

        public SignalingParameters(boolean initiator, SessionDescription offerSdp, List<IceCandidate> iceCandidates) {
            this.initiator = initiator;
            this.offerSdp = offerSdp;
            this.iceCandidates = iceCandidates;
        }
    }

    /**
     * Signaling callbacks, called on the client's executor thread.
     */
    interface SignalingEvents {
        void onConnectedToRoom(SignalingParameters params);

        void onRemoteDescription(SessionDescription sdp);

        void onRemoteIceCandidate(IceCandidate candidate);

        void onChannelClose();

        void onChannelError(String description);
    }
}
