/*
 * Every public call only queues a task on the executor, and the RoomListener callbacks from OkHttp
 * are queued the same way, so roomState and webSocket are only touched from that one thread.
 * roomState gates all traffic: send drops messages until the relay's "joined" sets CONNECTED,
 * onMessage ignores frames after CLOSED or ERROR, and reportError raises onChannelError only once.
 * disconnectFromRoom sends "bye" if joined, closes the socket and stops the executor once its
 * queued work is done.
 */
package org.bradarex.apprtc;

import android.util.Log;

import org.bradarex.apprtc.util.LooperExecutor;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * AppRTCClient over one WebSocket to the room relay at roomUrl + roomId. The relay answers the
 * opening with {"type":"joined","initiator":true|false}, hands every text frame on to the other
 * member as it is, and sends {"type":"bye"} when the other member leaves. Messages are "offer",
 * "answer" (with "sdp"), "candidate" (with "label", "id", "candidate") and "bye". Everything runs
 * on the executor, and so do the events.
 */
public class WebSocketRTCClient implements AppRTCClient {
    private static final String TAG = "WSRTCClient";

    /**
     * NEW after connectToRoom, CONNECTED on "joined", CLOSED on bye, close or disconnect, and
     * ERROR on the first bad message or socket failure; only connectToRoom sets it back to NEW.
     */
    private enum ConnectionState { NEW, CONNECTED, CLOSED, ERROR }

    private final SignalingEvents events;
    private final LooperExecutor executor;
    private final OkHttpClient httpClient = new OkHttpClient();
    private WebSocket webSocket;
    private ConnectionState roomState = ConnectionState.NEW;

    public WebSocketRTCClient(SignalingEvents events, LooperExecutor executor) {
        this.events = events;
        this.executor = executor;
        // The thread is started here so the tasks queued by the first calls run;
        // disconnectFromRoom stops it again.
        executor.requestStart();
    }

    @Override
    public void connectToRoom(final RoomConnectionParameters connectionParameters) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                String url = connectionParameters.roomUrl + connectionParameters.roomId;
                Log.d(TAG, "Connecting to room: " + url);
                // Reset before opening the socket, so a CLOSED or ERROR left over from an earlier
                // room does not make onMessage drop this socket's replies.
                roomState = ConnectionState.NEW;
                webSocket = httpClient.newWebSocket(new Request.Builder().url(url).build(), new RoomListener());
            }
        });
    }

    @Override
    public void sendOfferSdp(final SessionDescription sdp) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                JSONObject json = new JSONObject();
                jsonPut(json, "type", "offer");
                jsonPut(json, "sdp", sdp.description);
                send(json);
            }
        });
    }

    @Override
    public void sendAnswerSdp(final SessionDescription sdp) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                JSONObject json = new JSONObject();
                jsonPut(json, "type", "answer");
                jsonPut(json, "sdp", sdp.description);
                send(json);
            }
        });
    }

    @Override
    public void sendLocalIceCandidate(final IceCandidate candidate) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                JSONObject json = new JSONObject();
                jsonPut(json, "type", "candidate");
                // label carries the m-line index and id the media id; onMessage reads them back in
                // the same roles, with getInt and getString.
                jsonPut(json, "label", candidate.sdpMLineIndex);
                jsonPut(json, "id", candidate.sdpMid);
                jsonPut(json, "candidate", candidate.sdp);
                send(json);
            }
        });
    }

    @Override
    public void disconnectFromRoom() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "Disconnect. Room state: " + roomState);
                // "bye" only goes out while joined; in any other state send would drop it anyway.
                if (roomState == ConnectionState.CONNECTED) {
                    JSONObject json = new JSONObject();
                    jsonPut(json, "type", "bye");
                    send(json);
                }
                roomState = ConnectionState.CLOSED;
                if (webSocket != null) {
                    // 1000 is the WebSocket normal-closure status code.
                    webSocket.close(1000, "bye");
                    webSocket = null;
                }
            }
        });
        // Called outside the task: quitSafely still lets the disconnect task queued just above run
        // before the thread ends.
        executor.requestStop();
    }

    private void send(JSONObject json) {
        // Messages sent before "joined" or after closing are logged and lost; they are never
        // queued for later.
        if (roomState != ConnectionState.CONNECTED) {
            Log.e(TAG, "Sending in state " + roomState + ": " + json);
            return;
        }
        webSocket.send(json.toString());
    }

    private void onMessage(String text) {
        if (roomState == ConnectionState.CLOSED || roomState == ConnectionState.ERROR) {
            return;
        }
        try {
            JSONObject json = new JSONObject(text);
            // A frame with no "type", or with fields of the wrong type, throws JSONException and
            // becomes a single onChannelError.
            String type = json.getString("type");
            if (type.equals("joined")) {
                roomState = ConnectionState.CONNECTED;
                // The room's first member makes the offer; the relay holds it for the one who joins later.
                events.onConnectedToRoom(new SignalingParameters(json.getBoolean("initiator"), null, null));
            } else if (type.equals("offer")) {
                events.onRemoteDescription(new SessionDescription(SessionDescription.Type.OFFER, json.getString("sdp")));
            } else if (type.equals("answer")) {
                events.onRemoteDescription(new SessionDescription(SessionDescription.Type.ANSWER, json.getString("sdp")));
            } else if (type.equals("candidate")) {
                // The IceCandidate constructor takes sdpMid, sdpMLineIndex, sdp in that order,
                // which is why "id" comes before "label" here.
                events.onRemoteIceCandidate(new IceCandidate(json.getString("id"), json.getInt("label"), json.getString("candidate")));
            } else if (type.equals("bye")) {
                roomState = ConnectionState.CLOSED;
                events.onChannelClose();
            } else {
                reportError("Unexpected room message: " + text);
            }
        } catch (JSONException e) {
            reportError("Room message JSON parsing error: " + e.toString());
        }
    }

    /**
     * Moves to ERROR and reports only the first failure; later errors are only logged.
     */
    private void reportError(String errorMessage) {
        Log.e(TAG, errorMessage);
        if (roomState != ConnectionState.ERROR) {
            roomState = ConnectionState.ERROR;
            events.onChannelError(errorMessage);
        }
    }

    private static void jsonPut(JSONObject json, String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            // Turns the checked exception into an unchecked one, so the senders need no try block.
            throw new RuntimeException(e);
        }
    }

    /**
     * OkHttp calls these on its own threads; each is handed to the executor.
     */
    private class RoomListener extends WebSocketListener {
        @Override
        public void onMessage(WebSocket socket, final String text) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    WebSocketRTCClient.this.onMessage(text);
                }
            });
        }

        @Override
        public void onClosing(final WebSocket socket, int code, String reason) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    // Only a close that arrives while joined reports onChannelClose. After a "bye"
                    // or our own disconnect the state is already CLOSED, and events hear nothing
                    // more.
                    if (roomState == ConnectionState.CONNECTED) {
                        roomState = ConnectionState.CLOSED;
                        // Answers the server's close frame so the closing handshake completes.
                        socket.close(1000, null);
                        events.onChannelClose();
                    }
                }
            });
        }

        @Override
        public void onFailure(WebSocket socket, final Throwable t, Response response) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    // A failure after a deliberate close, such as the socket torn down by
                    // disconnectFromRoom, raises no error event.
                    if (roomState != ConnectionState.CLOSED) {
                        reportError("WebSocket error: " + t.getMessage());
                    }
                }
            });
        }
    }
}
