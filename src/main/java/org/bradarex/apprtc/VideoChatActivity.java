/*
 * Runs one audio or video call over WebRTC and bills it while it lasts. onCreate reads the caller
 * and peer details from the Intent, picks a layout by mode, builds a once-per-second Handler tick,
 * registers a point-update receiver and then calls connectToRoom. connectToRoom sets up the
 * renderers, the EGL context, the signalling client and the peer connection factory, then calls
 * startCall. Signalling and peer connection callbacks are moved onto the UI thread, where they
 * create the offer or answer, exchange ICE candidates and, once ICE connects, let the tick count
 * and bill the call. Every path that ends the call goes through disconnect, whose isEnd guard
 * makes the teardown and the "end" report run only once per connectToRoom.
 */
package org.bradarex.apprtc;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.hj.app.api.ApiClient;
import com.hj.app.api.ResponseCallback;
import com.hj.app.base.BaseActivity;
import com.hj.app.common.BackPressExitHelper;
import com.hj.app.common.CommonUtils;
import com.hj.app.common.XorCipher;
import com.hj.app.dialog.SendBalloonDialog;
import com.hj.app.home.MainActivity;
import com.hj.evecams.AppConfig;
import com.hj.evecams.MyApplication;
import com.kkk.buddycamp.R;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.bradarex.apprtc.util.LooperExecutor;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.RendererCommon;
import org.webrtc.SessionDescription;
import org.webrtc.StatsReport;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoRenderer;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

/**
 * Acts as the back-press helper's close listener, the signalling event sink for AppRTCClient and
 * the event sink for PeerConnectionClient, so every call event arrives at this one activity.
 */
public class VideoChatActivity extends BaseActivity implements BackPressExitHelper.OnBackPressCloseListener, AppRTCClient.SignalingEvents, PeerConnectionClient.PeerConnectionEvents {
    // Local preview screen position after call is connected.
    private static final int LOCAL_HEIGHT_CONNECTED=25;
    // Local preview screen position before call is connected.
    private static final int LOCAL_HEIGHT_CONNECTING=100;
    /**
     * Position and size constants are percentages passed to PercentFrameLayout.setPosition in
     * updateVideoView as x, y, width, height.
     */
    private static final int LOCAL_WIDTH_CONNECTED=25;
    private static final int LOCAL_WIDTH_CONNECTING=100;
    /**
     * Once connected, the small preview sits 70% across and 4% down, so a 25% box covers x 70 to
     * 95 and y 4 to 29.
     */
    private static final int LOCAL_X_CONNECTED=70;
    private static final int LOCAL_X_CONNECTING=0;
    private static final int LOCAL_Y_CONNECTED=4;
    private static final int LOCAL_Y_CONNECTING=0;
    /**
     * The large view always covers the whole 100 by 100 percent area from the origin.
     */
    private static final int REMOTE_HEIGHT=100;
    private static final int REMOTE_WIDTH=100;
    private static final int REMOTE_X=0;
    private static final int REMOTE_Y=0;
    /**
     * Milliseconds between stats reports, passed to enableStatsEvents once the call connects.
     */
    private static final int STAT_CALLBACK_PERIOD=1000;
    private static final String TAG="CallRTCClient";
    /**
     * The only message code the tick Handler uses; disconnect removes pending messages with this
     * code to stop the timer.
     */
    private static final int WHAT_CODE_PROC=100;
    /**
     * Set in onCreate and cleared in disconnect, so getInstance returns null once a call has
     * ended.
     */
    private static VideoChatActivity instance;
    /**
     * Read only on the receiving side in onConnectedToRoom to decide whether MainActivity is told
     * about the room.
     */
    public static boolean isNewRoom;
    /**
     * Four slots filled in onConnectedToRoom in this order: room id, peer user id, kind, mode.
     */
    public static String[] response_audio_video_chat=new String[4];
    private BackPressExitHelper backPressCloseHandler;
    private GifDrawable gifData;
    private String googleAdID;
    private boolean isError;
    private PercentFrameLayout localRenderLayout;
    private Toast logToast;
    private AnimationDrawable mGiftAnimation;
    private RelativeLayout mGiftAnimationLayout;
    private Handler mHandler;
    private ImageView mImgGiftAnimation;
    private String mKind;
    private String mMode;
    private String mSocketAddress;
    private View.OnClickListener m_smallVideoRenderViewClickListener;
    private PeerConnectionClient.PeerConnectionParameters peerConnectionParameters;
    private PercentFrameLayout remoteRenderLayout;
    private RelativeLayout rlWaiting;
    private AppRTCClient.RoomConnectionParameters roomConnectionParameters;
    private EglBase rootEglBase;

    private RendererCommon.ScalingType scalingType;
    private AppRTCClient.SignalingParameters signalingParameters;
    /**
     * Room id used both for signalling and for every billing and state request; chosen in
     * onCreate.
     */
    private String newRoomId=null;
    private Boolean mEnableVideo=Boolean.valueOf(true);
    private String mMyUserID="";
    private String mMyNickName="";
    /**
     * Local point balance, started from MyApplication.getPoint and reduced by updateUserPoint at
     * each charge on the non-"f" side.
     */
    private int mMyPoint=0;
    private String mMySex="";
    public String mPeerUserID="";
    private String mPeerNickName="";
    private String mPeerPhoto="";
    private String mPeerSex="";
    private String mPeerAge="";
    /**
     * Whole seconds of connected talk; the tick increments it only while iceConnected is true, and
     * callEnd reports it as the duration.
     */
    private int mProgressTime=0;
    /**
     * Value of mProgressTime at which the next charge is due; each charge moves it 30 seconds
     * further.
     */
    private int nextPayTime=5;
    /**
     * Count of rank reports in a row that did not succeed; sent with the next request and reset to
     * 0 on "success".
     */
    private int updateRankMiss=0;
    /**
     * Same miss counter as updateRankMiss, but for payCall requests.
     */
    private int updateCallMiss=0;
    /**
     * True while the remote video fills the screen and the local preview is the small box; flipped
     * by tapping the small view.
     */
    private boolean m_bIsRemoteFullScreen=true;
    private boolean isFrontCamera=true;
    /**
     * Set by disconnect and checked by disconnect, the tick Handler and onConnectedToRoom so
     * nothing restarts after teardown.
     */
    private boolean isEnd=false;

    /**
     * On the point-update broadcast, plays the balloon animation for 2000 ms and, for "gift_send"
     * or "balloon_send", shows a toast with the point extra; any other kind shows only the
     * animation.
     */
    private BroadcastReceiver mBroadcastReceiver=new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("google1204ACT_UPDATE_POINT")) {
                String kind=intent.getStringExtra("kind");
                String point=intent.getStringExtra("point");
                showGiftAnimation(R.anim.balloon_gift, 2000);
                if (kind.equals("gift_send")) {
                    Toast.makeText(VideoChatActivity.this, String.format(getResources().getString(R.string.send_gift_presented), point), Toast.LENGTH_SHORT).show();
                } else if (kind.equals("balloon_send")) {
                    Toast.makeText(VideoChatActivity.this, String.format(getResources().getString(R.string.send_balloon_presented), point), Toast.LENGTH_SHORT).show();
                }
            }
        }
    };

    private PeerConnectionClient peerConnectionClient=null;
    private AppRTCClient appRtcClient = null;
    private AppRTCAudioManager audioManager=null;
    private SurfaceViewRenderer localRender=null;
    private SurfaceViewRenderer remoteRender = null;
    /**
     * Holds remoteRender, added once in connectToRoom.
     */
    private final List<VideoRenderer.Callbacks> remoteRenderers=new ArrayList();
    /**
     * Gates the tick's counting and billing and chooses the connected layout in updateVideoView.
     */
    private boolean iceConnected=false;
    /**
     * Set in startCall; the base for the connect timeout and for the delay figures in the log
     * messages.
     */
    private long callStartedTimeMs=0L;
    private boolean screencaptureEnabled=false;
    private boolean isEnableMic=true;
    private boolean isEnableSpeaker=true;

    public static VideoChatActivity getInstance() {
        return instance;
    }

    /**
     * Reports one minute of talk through payVideoCallPoint with the current miss count; the tick
     * calls it every 60 seconds on the "f" side.
     */
    private void updateRankPoint() {
        ApiClient apiClient=new ApiClient(this);
        String mode=mMode;
        String peerUserId=mPeerUserID;
        String roomId=newRoomId;
        int missCount=updateRankMiss;
        ResponseCallback cb=new ResponseCallback() {
            // The reply is moved to the UI thread so the miss counter and disconnect are changed
            // only there, as in the tick Handler.
            public void onResponseResult(boolean isSuccess, final String res) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        if (isSuccess) {
                            try {
                                JSONObject object=new JSONObject(res);
                                // "offline" ends the call, "success" clears the miss count, and
                                // any other result, unparseable JSON or a failed request adds one
                                // miss.
                                if ("offline".equals(object.getString("result"))) {
                                    disconnect();
                                } else if ("success".equals(object.getString("result"))) {
                                    updateRankMiss=0;
                                } else {
                                    updateRankMiss=(1 + updateRankMiss);
                                }
                            } catch (JSONException e) {
                                updateRankMiss=(1 + updateRankMiss);
                            }
                        } else {
                            updateRankMiss=(1 + updateRankMiss);
                        }
                    }
                });
            }
        };
        apiClient.payVideoCallPoint(mode, peerUserId, roomId, missCount, cb);
    }

    /**
     * Subtracts the video price in video mode and the audio price otherwise; Integer.parseInt
     * throws NumberFormatException if the price string is not a whole number.
     */
    private void updateUserPoint() {
        int cost=mMode.equals("video") ? Integer.parseInt(MyApplication.getVideoPrice()) : Integer.parseInt(MyApplication.getAudioPrice());
        mMyPoint -= cost;
    }

    /**
     * Sends a charge through payCall with the current miss count; the "f" side's tick calls it
     * whenever mProgressTime reaches nextPayTime.
     */
    private void payCall() {
        ApiClient apiClient=new ApiClient(this);
        String mode=mMode;
        String peerUserId=mPeerUserID;
        String roomId=newRoomId;
        int missCount=updateCallMiss;
        ResponseCallback cb=new ResponseCallback() {
            public void onResponseResult(boolean isSuccess, final String res) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        if (isSuccess) {
                            try {
                                String result=new JSONObject(res).getString("result");
                                if ("success".equals(result)) {
                                    updateCallMiss=0;
                                } else if (("offline".equals(result)) || ("notenough".equals(result))) {
                                    boolean notEnough=true;
                                    if (!"notenough".equals(result)) {
                                        notEnough=false;
                                    }
                                    disconnect(Boolean.valueOf(notEnough));
                                } else {
                                    // Any other result, bad JSON or a failed request adds one miss
                                    // and the call keeps going.
                                    updateCallMiss=(1 + updateCallMiss);
                                }
                            } catch (JSONException e) {
                                updateCallMiss=(1 + updateCallMiss);
                            }
                        } else {
                            updateCallMiss=(1 + updateCallMiss);
                        }
                    }
                });
            }
        };
        apiClient.payCall(mode, peerUserId, roomId, missCount, cb);
    }

    /**
     * Reports the "start" action with an empty duration; called only on the calling side once the
     * room is joined.
     */
    private void callStart() {
        ApiClient apiClient=new ApiClient(this);
        String action="start";
        String peerUserId=mPeerUserID;
        String roomId=newRoomId;
        String kind=mKind;
        String mode=mMode;
        String duration="";
        ResponseCallback cb=new ResponseCallback() {
            public void onResponseResult(boolean isSuccess, final String res) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        if (isSuccess) {
                            try {
                                String result=new JSONObject(res).getString("result");
                                // Anything but "success", a JSON error or a failed request ends
                                // the call, after a video or audio failure toast, the exception
                                // text or a generic connect failure.
                                if (!"success".equals(result)) {
                                    if (mMode.equals("video")) {
                                        Toast.makeText(VideoChatActivity.this, R.string.fail_video_chat, Toast.LENGTH_SHORT).show();
                                    } else {
                                        Toast.makeText(VideoChatActivity.this, R.string.fail_audio_chat, Toast.LENGTH_SHORT).show();
                                    }
                                    disconnect();
                                }
                            } catch (JSONException e) {
                                Toast.makeText(VideoChatActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                                disconnect();
                            }
                        } else {
                            Toast.makeText(VideoChatActivity.this, getResources().getString(R.string.fail_to_connect), Toast.LENGTH_SHORT).show();
                            disconnect();
                        }
                    }
                });
            }
        };
        apiClient.updateVideoState(action, peerUserId, roomId, kind, mode, duration, cb);
    }

    /**
     * Reports the "end" action with mProgressTime as the duration string; the reply is not used.
     */
    private void callEnd() {
        ApiClient apiClient=new ApiClient(this);
        String action = "end";
        String peerUserId = mPeerUserID;
        String roomId = newRoomId;
        String kind = mKind;
        String mode = mMode;
        String duration = "" + mProgressTime;
        ResponseCallback cb = new ResponseCallback() {
            public void onResponseResult(boolean isSuccess, final String res) {
                runOnUiThread(new Runnable() {
                    public void run() {
                    }
                });
            }
        };
        apiClient.updateVideoState(action, peerUserId, roomId, kind, mode, duration, cb);
    }

    /**
     * Tells MainActivity the call ended only when it has a live instance;
     * FLAG_RECEIVER_REGISTERED_ONLY limits the broadcast to receivers registered at run time, then
     * the activity finishes.
     */
    private void cmdFinish() {
        if (MainActivity.getInstance() != null) {
            Intent intent = new Intent("google1204RESPONSE_VIDEO_AUDIO_END");
            intent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
            sendBroadcast(intent);
        }
        finish();
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Keeps the screen on and full screen, and lets the window show over the lock screen, wake
        // the screen and dismiss the keyguard.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        // Hides the status and navigation bars in sticky immersive mode, so swiping brings them
        // back only for a moment.
        int uiFlags = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        getWindow().getDecorView().setSystemUiVisibility(uiFlags);
        VideoChatActivity.instance = this;
        this.mMyUserID = MyApplication.getAppKey(this);
        this.mMyNickName = MyApplication.getNickname();
        this.mMySex = MyApplication.getSex();
        this.mPeerUserID = getIntent().getStringExtra("peerid");
        this.mPeerNickName = getIntent().getStringExtra("peernickname");
        this.mMode = getIntent().getStringExtra("mode");
        this.mKind = getIntent().getStringExtra("kind");
        String peerSocketId = getIntent().getStringExtra("peer_video_sock_id");

        // Integer.parseInt throws if the stored point string is not a whole number.
        this.mMyPoint = Integer.parseInt(MyApplication.getPoint());
        // A non-empty peer socket id means this side joins that room; otherwise a new id is built
        // from the user id and the current time in milliseconds with '-' and '.' removed. For
        // example, "ab-1.2" and 1700 give "ab-1.21700", then "ab121700".
        if (peerSocketId != null && peerSocketId.length() > 0) {
            this.newRoomId = peerSocketId;
        } else {
            this.newRoomId = this.mMyUserID + System.currentTimeMillis() + "";
            this.newRoomId = this.newRoomId.replaceAll("-", "");
            // replace, not replaceAll: as a regular expression "." would match every character and
            // empty the id.
            this.newRoomId = this.newRoomId.replace(".", "");
        }

        Log.d("CallRTCClient", "Room ID: " + this.newRoomId);
        // Any mode other than exactly "video" takes the audio layout and turns video off for the
        // peer connection.
        if (!this.mMode.equals("video")) {
            setContentView(R.layout.activity_audio_chat);
            this.mEnableVideo = Boolean.valueOf(false);
        } else {
            setContentView(R.layout.activity_video_chat);
            this.mEnableVideo = Boolean.valueOf(true);
        }
        this.backPressCloseHandler = new BackPressExitHelper(this, getString(R.string.text_back_press), this);
        this.mPeerPhoto = getIntent().getStringExtra("peerprofileimgurl");
        this.mPeerSex = getIntent().getStringExtra("peersex");
        this.mPeerAge = getIntent().getStringExtra("peerage");
        TextView opp_nickname=(TextView) findViewById(R.id.tv_opp_nickname);
        // Shows the peer's nickname and age joined by " , ".
        opp_nickname.setText(mPeerNickName + " , " + mPeerAge);

        // Final because the tick Handler below writes the running time into it.
        final TextView tvChatTime=(TextView) findViewById(R.id.tv_chat_time);
        if (mMode.equals("video")) {
            // Video mode shows a waiting overlay with an animated GIF from the assets until
            // onIceConnected hides it; if the asset fails to load, gifData stays null and the
            // overlay shows without the animation.
            rlWaiting=(RelativeLayout) findViewById(R.id.ID_RL_WAITING);
            rlWaiting.setVisibility(View.VISIBLE);
            try {
                gifData=new GifDrawable(getAssets(),"gif02.gif");
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (gifData != null) {
                GifImageView iv_gif = (GifImageView)findViewById(R.id.ID_GIF_PHONE);
                gifData.start();
                iv_gif.setImageDrawable(gifData);
            }
        } else {
            CircleImageView civ=(CircleImageView) findViewById(R.id.iv_opp_photo);
            // An empty or null photo URL uses the default image; otherwise Picasso loads it,
            // fitted and center-cropped, with the same image as placeholder.
            if (TextUtils.isEmpty(mPeerPhoto)) {
                civ.setImageResource(R.mipmap.ic_profile_default);
            } else {
                Picasso.get().load(mPeerPhoto).fit().centerCrop().placeholder(R.mipmap.ic_profile_default).into(civ);
            }
            // Status text shown until the first connected tick overwrites it with the running
            // time.
            tvChatTime.setText("상대방과 연결중입니다.");
        }
        this.mGiftAnimationLayout = ((RelativeLayout) findViewById(R.id.gift_animation_layout));
        this.mImgGiftAnimation = ((ImageView) findViewById(R.id.gift_animation_img));
        this.nextPayTime = MyApplication.getPayCallTime();
        // Users below level 5 get their first charge at 10 seconds, whatever getPayCallTime
        // returns.
        if (Integer.parseInt(MyApplication.getLevel()) < 5) {
            this.nextPayTime = 10;
        }
        // Counters start at zero for each new activity; the tick and the billing replies update
        // them from then on.
        this.mProgressTime = 0;
        this.updateRankMiss = 0;
        this.updateCallMiss = 0;
        // Ticks once per second: checks the connect timeout and charges or ranks the running call.
        this.mHandler = new Handler() {
            public void handleMessage(Message message) {
                super.handleMessage(message);
                // After disconnect the Handler stops at once, even if a message was already queued
                // before removeMessages ran.
                if (VideoChatActivity.this.isEnd) {
                    return;
                }

                // startCall stamps callStartedTimeMs right after queueing the first message, and
                // that message is handled only after startCall returns, so the value is already
                // set here.
                int callElapseSeconds=(int) ((System.currentTimeMillis() - VideoChatActivity.this.callStartedTimeMs) / 1000L);
                // Rescheduled before any check, so the one-second tick goes on through every
                // branch below until disconnect removes it.
                VideoChatActivity.this.mHandler.sendEmptyMessageDelayed(WHAT_CODE_PROC, 1000L);
                // Before ICE connects, the call ends once more whole seconds than
                // getReadyTime have passed since startCall. For example, a timeout of "30"
                // ends it on the first tick that sees 31 elapsed.
                if ((!VideoChatActivity.this.iceConnected) && (callElapseSeconds > Integer.parseInt(MyApplication.getReadyTime()))) {
                    Toast.makeText(VideoChatActivity.this, R.string.waiting_3, Toast.LENGTH_SHORT).show();
                    VideoChatActivity.this.disconnect();
                } else {
                    // Ticks before ICE connects only check the timeout.
                    if ((message.what != WHAT_CODE_PROC) || (!iceConnected)) {
                        return;
                    }

                    // Shows the count before it is incremented, so the first connected tick shows
                    // "00 : 00"; 75 seconds shows "01 : 15".
                    tvChatTime.setText(String.format("%02d : %02d", Integer.valueOf(mProgressTime / 60), Integer.valueOf(mProgressTime % 60)));
                    mProgressTime = (1 + mProgressTime);
                    // The "f" side reports rank every 60 seconds and otherwise charges through
                    // payCall when due. Because of the else-if, a due charge that falls on a
                    // 60-second mark runs one tick later, since nextPayTime has not moved; with
                    // nextPayTime 60, rank goes at 60 and payCall at 61.
                    if ("f".equals(mMySex)) {
                        if ((mProgressTime > 0) && (0 == mProgressTime % 60)) {
                            updateRankPoint();
                        } else if (mProgressTime >= nextPayTime) {
                            payCall();
                            nextPayTime = (30 + nextPayTime);
                        }
                    } else {
                        // The charge checks the balance before subtracting, so it may go below
                        // zero once. With 100 points and a price of 30, charges leave 70, 40, 10
                        // and -20, and the next due charge ends the call with the low-points
                        // toast.
                        if (mProgressTime >= nextPayTime) {
                            if (mMyPoint < 0) {
                                disconnect(Boolean.valueOf(true));
                            } else {
                                updateUserPoint();
                            }
                            nextPayTime = (30 + nextPayTime);
                        }
                        if (VideoChatActivity.this.mProgressTime % 60 == 0) {
                            ;
                        }
                    }
                }
            }
        };
        // The receiver registered here is unregistered in onDestroy.
        IntentFilter filter=new IntentFilter();
        filter.addAction("google1204ACT_UPDATE_POINT");
        filter=new IntentFilter(filter);
        registerReceiver(VideoChatActivity.this.mBroadcastReceiver, filter);
        // Runs last, once the views, the tick Handler and the room id are in place, because
        // startCall posts to mHandler.
        connectToRoom();
        this.googleAdID=MyApplication.getGoogleAdId();
    }

    /**
     * Logs the time from startCall to ICE connection; unless the call is already closed or failed,
     * it switches to the connected layout and starts stats reports every STAT_CALLBACK_PERIOD ms.
     */
    private void callConnected() {
        long delay=(-this.callStartedTimeMs + System.currentTimeMillis());
        Log.i("CallRTCClient", "Call connected: delay=" + delay + "ms");
        if ((this.peerConnectionClient == null) || (this.isError)) {
            Log.w("CallRTCClient", "Call is connected in closed or error state");
        } else {
            updateVideoView();
            this.peerConnectionClient.enableStatsEvents(true, STAT_CALLBACK_PERIOD);
        }
    }

    private void onAudioManagerChangedState() {
    }

    /**
     * Close callback from the BackPressExitHelper made in onCreate; it ends the call normally.
     */
    public void onBackPressClose() {
        disconnect();
    }

    public void onBackPressed() {
        // Back first closes an open gift dialog; only when none is shown does the helper handle
        // it.
        if (getSupportFragmentManager().findFragmentByTag("SendBalloonDialog") != null) {
            closeDialog("SendBalloonDialog");
        } else {
            this.backPressCloseHandler.handleBackPress();
        }
    }

    /**
     * disconnect does nothing if the call already ended; the toast and EGL cleanup is wrapped so
     * an exception there still lets super.onDestroy run.
     */
    public void onDestroy() {
        if (VideoChatActivity.this.mBroadcastReceiver != null) {
            VideoChatActivity.this.unregisterReceiver(VideoChatActivity.this.mBroadcastReceiver);
        }
        disconnect();

        try {
            if (this.logToast != null) {
                this.logToast.cancel();
            }
            if (this.rootEglBase != null) {
                this.rootEglBase.release();
            }
        } catch (Exception e) {
        }
        super.onDestroy();
    }

    public void onPause() {
        super.onPause();
        // Stops the camera source while the activity is paused; onResume starts it again under the
        // same condition.
        if ((this.peerConnectionClient != null) && (!this.screencaptureEnabled)) {
            this.peerConnectionClient.stopVideoSource();
        }
    }

    public void onResume() {
        super.onResume();
        if ((this.peerConnectionClient != null) && (!this.screencaptureEnabled)) {
            this.peerConnectionClient.startVideoSource();
        }
    }

    /**
     * Logs the error and shows it in a dialog that can't be cancelled; whose OK button ends the
     * call. An empty message is replaced with fixed text, and in non-debuggable builds the message
     * passes through XorCipher.encrypt before it is shown.
     */
    private void disconnectWithErrorMessage(String errorMessage) {
        Log.e("CallRTCClient", "Critical error: " + errorMessage);
        if (TextUtils.isEmpty(errorMessage)) {
            errorMessage = "ACME UNKNOWN";
        } else if (!CommonUtils.isDebuggable(this)) {
            errorMessage = XorCipher.encrypt(errorMessage);
        }

        new AlertDialog.Builder(this).setTitle("Connection error").setMessage(errorMessage).setCancelable(false).setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                disconnect();
            }
        }).create().show();
    }

    /**
     * May be called from any thread; isError lets only the first error show a dialog, and it also
     * stops callConnected from setting up the connected view.
     */
    private void reportError(final String description) {
        runOnUiThread(new Runnable() {
            public void run() {
                if (!isError) {
                    isError = true;
                    disconnectWithErrorMessage(description);
                }
            }
        });
    }

    /**
     * Needs appRtcClient from connectToRoom; it starts the tick, stamps the start time, joins the
     * room and then creates and starts the audio manager.
     */
    private void startCall() {
        if (appRtcClient == null) {
            Log.e("CallRTCClient", "AppRTC client is not allocated for a call.");
            disconnect();
        } else {
            mHandler.sendEmptyMessage(WHAT_CODE_PROC);
            callStartedTimeMs = System.currentTimeMillis();
            logAndToast("Connecting to: " + roomConnectionParameters.roomUrl);
            appRtcClient.connectToRoom(this.roomConnectionParameters);
            audioManager = AppRTCAudioManager.create(this, new Runnable() {
                public void run() {
                    onAudioManagerChangedState();
                }
            });
            audioManager.init();
        }
    }

    /**
     * Removes the fragment with the given tag; onBackPressed calls it only after finding that
     * fragment.
     */
    private void closeDialog(String tag) {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.remove(fragment);
        transaction.commit();
    }

    /**
     * Normal end of call, with the "call ended" toast rather than the low-points one.
     */
    private void disconnect() {
        disconnect(Boolean.valueOf(false));
    }

    /**
     * Runs once: it stops the tick, clears instance and iceConnected, shows the toast that matches
     * pointShortage, stores the call details, releases the media objects and reports "end".
     */
    private void disconnect(Boolean pointShortage) {
        if (isEnd) {
            return;
        }

        isEnd = true;
        // Clearing iceConnected also keeps any tick already running from counting or billing.
        iceConnected = false;
        instance = null;
        mHandler.removeMessages(WHAT_CODE_PROC);
        if (pointShortage) {
            // The low-points toast is worded for the user's side: "f" gets point_small, others
            // point_small_charge.
            if (this.mMySex.equals("f")) {
                Toast.makeText(this, R.string.point_small, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, R.string.point_small_charge, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(this, R.string.end_call, Toast.LENGTH_LONG).show();
        }
        // Stores the end time and call details in static fields so they stay readable after this
        // activity has finished.
        MyApplication.lastCallEndTime = System.currentTimeMillis();
        AppConfig.lastRoomId = newRoomId;
        AppConfig.lastPeerUserId = mPeerUserID;
        AppConfig.lastPeerNickName = mPeerNickName;
        AppConfig.lastPeerSex = mPeerSex;
        AppConfig.lastMyUserId = mMyUserID;
        AppConfig.lastMyNickName = mMyNickName;
        AppConfig.lastMySex = mMySex;
        AppConfig.lastProgressTime = "" + mProgressTime;
        AppConfig.lastMode = mMode;
        // Each release runs in its own try so a failure in one still lets the later ones and
        // callEnd run.
        try {
            if (this.localRender != null) {
                this.localRender.release();
                this.localRender = null;
            }
        } catch (Exception e) {
        }
        try {
            if (this.remoteRender != null) {
                this.remoteRender.release();
                this.remoteRender = null;
            }
        } catch (Exception e) {
        }
        try {
            if (this.audioManager != null) {
                this.audioManager.close();
                this.audioManager = null;
            }
        } catch (Exception e) {
        }

        try {
            if (this.appRtcClient != null) {
                this.appRtcClient.disconnectFromRoom();
                this.appRtcClient = null;
            }
        } catch (Exception e) {
        }
        try {
            if (this.peerConnectionClient != null) {
                this.peerConnectionClient.close();
                this.peerConnectionClient = null;
            }
        } catch (Exception e) {
        }
        // Reports "end" after teardown, with the seconds counted while connected.
        callEnd();
    }

    public void onClickCallEnd(View view) {
        disconnect();
    }

    /**
     * Flips the mic flag and mutes the mic when it becomes disabled; the flag and icon change even
     * before the audio manager exists. Video mode sets the iv_bottom_mic image and audio mode the
     * bn_mic background.
     */
    public void onClickMic(View view) {
        this.isEnableMic = (!this.isEnableMic);
        if (this.audioManager != null) {
            this.audioManager.setMicrophoneMute(!this.isEnableMic);
        }
        if (mMode.equals("video")) {
            if (this.isEnableMic) {
                ((ImageView) findViewById(R.id.iv_bottom_mic)).setImageResource(R.mipmap.ic_call_voice_off);
            } else {
                ((ImageView) findViewById(R.id.iv_bottom_mic)).setImageResource(R.mipmap.ic_call_voice_on);
            }
        } else if (this.isEnableMic) {
            findViewById(R.id.bn_mic).setBackgroundResource(R.mipmap.ic_call_voice_off);
        } else {
            findViewById(R.id.bn_mic).setBackgroundResource(R.mipmap.ic_call_voice_on);
        }
    }

    /**
     * Adds the gift dialog into dl_content_bg under the tag onBackPressed looks for, with the
     * peer's id, nickname, gender and age.
     */
    public void onClickSendGift(View view) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        SendBalloonDialog sendBalloonDialog = new SendBalloonDialog();
        sendBalloonDialog.targetUserId = mPeerUserID;
        sendBalloonDialog.nickname = mPeerNickName;
        sendBalloonDialog.gender = mPeerSex;
        sendBalloonDialog.age = mPeerAge;
        transaction.add(R.id.dl_content_bg, sendBalloonDialog, "SendBalloonDialog");
        transaction.commit();
    }

    /**
     * Flips the speaker flag and applies it to the audio manager when present; the icon follows
     * the same per-mode rule as onClickMic.
     */
    public void onClickSound(View view) {
        isEnableSpeaker = (!isEnableSpeaker);
        if (audioManager != null) {
            audioManager.setSpeakerphoneOn(isEnableSpeaker);
        }
        if (mMode.equals("video")) {
            if (isEnableSpeaker) {
                ((ImageView) findViewById(R.id.iv_bottom_speaker)).setImageResource(R.mipmap.ic_call_sound_off);
            } else {
                ((ImageView) findViewById(R.id.iv_bottom_speaker)).setImageResource(R.mipmap.ic_call_sound_on);
            }
        } else if (isEnableSpeaker) {
            findViewById(R.id.bn_speaker).setBackgroundResource(R.mipmap.ic_call_sound_off);
        } else {
            findViewById(R.id.bn_speaker).setBackgroundResource(R.mipmap.ic_call_sound_on);
        }
    }

    /**
     * Flips isFrontCamera only when a camera switch is really made, so the local mirror setting,
     * applied on the next updateVideoView, follows the camera in use.
     */
    public void onClickSwitchCamera(View view) {
        if (this.peerConnectionClient != null) {
            this.isFrontCamera = (!this.isFrontCamera);
            this.peerConnectionClient.switchCamera();
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Clearing the background first means the animation-list resource is set again and started
     * from its first frame; the background must be an AnimationDrawable or the cast fails.
     */
    private void showGiftAnimation(int animationResId, int durationMs) {
        this.mImgGiftAnimation.setBackgroundResource(0);
        this.mImgGiftAnimation.setBackgroundResource(animationResId);
        this.mGiftAnimation=((AnimationDrawable) this.mImgGiftAnimation.getBackground());
        this.mGiftAnimation.start();
        this.mGiftAnimationLayout.setVisibility(View.VISIBLE);
        // A duration of 0 leaves the animation running and visible; otherwise it is stopped and
        // hidden after durationMs.
        if (0 == durationMs) {
            return;
        }
        new Handler().postDelayed(new Runnable() {
            public void run() {
                mGiftAnimation.stop();
                mGiftAnimationLayout.setVisibility(View.GONE);
            }
        }, durationMs);
    }

    /**
     * Resets the call state, wires the two SurfaceViewRenderers to one EGL context, builds the
     * signalling client and peer connection factory, and then calls startCall.
     */
    private void connectToRoom() {
        isEnd = false;
        this.mSocketAddress = MyApplication.getRtcServerInfo();
        boolean enableVideo = this.mEnableVideo.booleanValue();
        this.iceConnected = false;
        this.signalingParameters = null;
        this.scalingType = RendererCommon.ScalingType.SCALE_ASPECT_FILL;
        this.localRender = ((SurfaceViewRenderer) findViewById(R.id.local_video_view));
        this.remoteRender = ((SurfaceViewRenderer) findViewById(R.id.remote_video_view));
        this.localRenderLayout = ((PercentFrameLayout) findViewById(R.id.local_video_layout));
        this.remoteRenderLayout = ((PercentFrameLayout) findViewById(R.id.remote_video_layout));
        // remoteRender is added before any peer connection is created, so remote video has a sink
        // from the start.
        this.remoteRenderers.add(this.remoteRender);
        // Tapping the small preview swaps which renderer is shown full screen.
        this.m_smallVideoRenderViewClickListener = new View.OnClickListener() {
            public void onClick(View view) {
                if ((localRender == null) || (remoteRender == null)) {
                    return;
                }
                // The view now in the corner gets the click listener, so a tap always lands on the
                // small view.
                m_bIsRemoteFullScreen = (!m_bIsRemoteFullScreen);
                if (m_bIsRemoteFullScreen) {
                    localRender.setOnClickListener(m_smallVideoRenderViewClickListener);
                    remoteRender.setOnClickListener(null);
                    localRenderLayout.bringToFront();
                    localRender.setVisibility(View.GONE);
                    remoteRender.setVisibility(View.GONE);
                    // Both renderers are detached, given their new overlay flags and attached
                    // again, because SurfaceView applies setZOrderMediaOverlay when it is
                    // attached.
                    localRenderLayout.removeView(localRender);
                    remoteRenderLayout.removeView(remoteRender);
                    localRender.setZOrderMediaOverlay(true);
                    remoteRender.setZOrderMediaOverlay(false);
                    localRenderLayout.addView(localRender, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    remoteRenderLayout.addView(remoteRender, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    localRender.setVisibility(View.VISIBLE);
                    remoteRender.setVisibility(View.VISIBLE);
                } else {
                    localRender.setOnClickListener(null);
                    remoteRender.setOnClickListener(m_smallVideoRenderViewClickListener);
                    remoteRenderLayout.bringToFront();
                    localRender.setVisibility(View.GONE);
                    remoteRender.setVisibility(View.GONE);
                    localRenderLayout.removeView(localRender);
                    remoteRenderLayout.removeView(remoteRender);
                    localRender.setZOrderMediaOverlay(false);
                    remoteRender.setZOrderMediaOverlay(true);
                    localRenderLayout.addView(localRender, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    remoteRenderLayout.addView(remoteRender, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    localRender.setVisibility(View.VISIBLE);
                    remoteRender.setVisibility(View.VISIBLE);
                }
                // Moves the two layouts to their new full-screen and corner positions.
                updateVideoView();
            }
        };
        this.localRender.setOnClickListener(this.m_smallVideoRenderViewClickListener);
        // One EGL context is shared by both renderers and passed again to createPeerConnection.
        this.rootEglBase = EglBase.create();
        this.localRender.init(this.rootEglBase.getEglBaseContext(), null);
        this.remoteRender.init(this.rootEglBase.getEglBaseContext(), null);
        // The local preview starts as the overlay on top of the remote view, which matches
        // m_bIsRemoteFullScreen being true.
        this.localRender.setZOrderMediaOverlay(true);
        this.remoteRender.setZOrderMediaOverlay(false);
        updateVideoView();
        Uri uri = Uri.parse(this.mSocketAddress);
        if (uri == null) {
            logAndToast("FATAL ERROR: Missing URL to connect to.");
            setResult(RESULT_CANCELED);
            disconnect();
            return;
        }
        // The video flag comes from the mode and the codecs are VP8 and OPUS; all other values are
        // the same for every call.
        this.peerConnectionParameters = new PeerConnectionClient.PeerConnectionParameters(enableVideo, false, false, 0, 0, 0, 1700, "VP8", true, false, 32, "OPUS", false, false, false);
        Log.d("CallRTCClient", "VIDEO_FILE: '" + false + "'");
        // Signalling over a WebSocket; its events come back to this activity as SignalingEvents.
        this.appRtcClient = new WebSocketRTCClient(this, new LooperExecutor());
        // Joins the server URL from getRtcServerInfo with the room id picked in onCreate.
        this.roomConnectionParameters = new AppRTCClient.RoomConnectionParameters(uri.toString(), this.newRoomId, false);
        this.peerConnectionClient = PeerConnectionClient.getInstance();
        // The factory must exist before onConnectedToRoomInternal calls createPeerConnection.
        this.peerConnectionClient.createPeerConnectionFactory(this, this.peerConnectionParameters, this);
        startCall();
    }


    private void logAndToast(String message) {
    }

    /**
     * With remote full screen, the remote view fills the screen and the local preview fills it too
     * until ICE connects, then moves to the 25% corner box; when swapped, the remote view takes
     * the corner and the local view stays full screen. The local view is mirrored only for the
     * front camera.
     */
    private void updateVideoView() {
        if (this.m_bIsRemoteFullScreen) {
            this.remoteRenderLayout.setPosition(REMOTE_X, REMOTE_Y, REMOTE_WIDTH, REMOTE_HEIGHT);
            this.remoteRender.setScalingType(this.scalingType);
            this.remoteRender.setMirror(false);
            if (this.iceConnected) {
                this.localRenderLayout.setPosition(LOCAL_X_CONNECTED, LOCAL_Y_CONNECTED, LOCAL_WIDTH_CONNECTED, LOCAL_HEIGHT_CONNECTED);
                this.localRender.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
            } else {
                this.localRenderLayout.setPosition(LOCAL_X_CONNECTING, LOCAL_Y_CONNECTING, LOCAL_WIDTH_CONNECTING, LOCAL_HEIGHT_CONNECTING);
                this.localRender.setScalingType(this.scalingType);
            }
        } else {
            this.remoteRenderLayout.setPosition(LOCAL_X_CONNECTED, LOCAL_Y_CONNECTED, LOCAL_WIDTH_CONNECTED, LOCAL_HEIGHT_CONNECTED);
            this.remoteRender.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
            this.remoteRender.setMirror(false);
            if (this.iceConnected) {
                this.localRenderLayout.setPosition(REMOTE_X, REMOTE_Y, REMOTE_WIDTH, REMOTE_HEIGHT);
                this.localRender.setScalingType(this.scalingType);
            } else {
                this.localRenderLayout.setPosition(LOCAL_X_CONNECTING, LOCAL_Y_CONNECTING, LOCAL_WIDTH_CONNECTING, LOCAL_HEIGHT_CONNECTING);
                this.localRender.setScalingType(this.scalingType);
            }
        }
        if (this.isFrontCamera) {
            this.localRender.setMirror(true);
        } else {
            this.localRender.setMirror(false);
        }
        this.localRender.requestLayout();
        this.remoteRender.requestLayout();
    }

    /**
     * Peer connection events.
     */
    @Override
    public void onLocalDescription(final SessionDescription sdp) {
        // The delay is measured on the calling thread; the initiator sends its SDP as an offer and
        // the other side as an answer, and nothing is sent once disconnect has cleared
        // appRtcClient.
        final long delta = System.currentTimeMillis() - callStartedTimeMs;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (appRtcClient != null) {
                    logAndToast("Sending " + sdp.type + ", delay=" + delta + "ms");
                    if (signalingParameters.initiator) {
                        appRtcClient.sendOfferSdp(sdp);
                    } else {
                        appRtcClient.sendAnswerSdp(sdp);
                    }
                }
            }
        });
    }

    @Override
    public void onIceCandidate(final IceCandidate candidate) {
        // Sends each local candidate to the peer through signalling; candidates that arrive after
        // disconnect are dropped.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (appRtcClient != null) {
                    appRtcClient.sendLocalIceCandidate(candidate);
                }
            }
        });
    }

    @Override
    public void onIceConnected() {
        final long delta = System.currentTimeMillis() - callStartedTimeMs;
        // Hides the waiting overlay in video mode, then sets iceConnected so the tick starts
        // counting and billing, and moves the views to the connected layout.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mMode.equals("video")) {
                    rlWaiting.setVisibility(View.INVISIBLE);
                }
                iceConnected = true;
                logAndToast("ICE connected, delay=" + delta + "ms");
                callConnected();
            }
        });
    }

    @Override
    public void onIceDisconnected() {
        // Losing ICE ends the call the same way as hanging up.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                logAndToast("ICE disconnected");
                disconnect();
            }
        });
    }

    @Override
    public void onPeerConnectionClosed() {
        // Finishes the activity, after telling MainActivity if it is alive.
        cmdFinish();
    }

    @Override
    public void onPeerConnectionStatsReady(final StatsReport[] reports) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isError && iceConnected) {

                }
            }
        });
    }

    @Override
    public void onPeerConnectionError(final String description) {
        // Peer connection errors go through reportError so only the first error shows a dialog.
        reportError(description);
    }

    @Override
    public void onConnectedToRoom(final AppRTCClient.SignalingParameters params) {
        runOnUiThread(new Runnable() {
            public void run() {
                // A call hung up while the room was still connecting has nothing left to set up.
                if (isEnd) return;
                onConnectedToRoomInternal(params);

                // The receiving side does not report start. When isNewRoom is set, it passes the
                // room, peer, kind and mode to MainActivity through response_audio_video_chat and
                // message 0, as long as MainActivity has a live instance.
                if (mKind.equals("receive")) {
                    Log.d("socket", "onCallReady");
                    if (VideoChatActivity.isNewRoom && MainActivity.getInstance() != null) {
                        VideoChatActivity.response_audio_video_chat[0] = VideoChatActivity.this.newRoomId;
                        VideoChatActivity.response_audio_video_chat[1] = VideoChatActivity.this.mPeerUserID;
                        VideoChatActivity.response_audio_video_chat[2] = VideoChatActivity.this.mKind;
                        VideoChatActivity.response_audio_video_chat[3] = VideoChatActivity.this.mMode;
                        MainActivity.getInstance().messageHandler.sendEmptyMessage(0);
                    }
                } else {
                    // The calling side reports "start"; a failed report ends the call.
                    callStart();
                }
            }
        });
    }

    @Override
    public void onRemoteDescription(final SessionDescription sdp) {
        final long delta = System.currentTimeMillis() - callStartedTimeMs;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (peerConnectionClient == null) {
                    Log.e("CallRTCClient", "Received remote SDP for non-initilized peer connection.");
                    return;
                }
                logAndToast("Received remote " + sdp.type + ", delay=" + delta + "ms");
                peerConnectionClient.setRemoteDescription(sdp);
                if (!signalingParameters.initiator) {
                    logAndToast("Creating ANSWER...");
                    peerConnectionClient.createAnswer();
                }
            }
        });
    }

    @Override
    public void onRemoteIceCandidate(final IceCandidate candidate) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (peerConnectionClient == null) {
                    Log.e("CallRTCClient", "Received ICE candidate for a non-initialized peer connection.");
                    return;
                }
                peerConnectionClient.addRemoteIceCandidate(candidate);
            }
        });
    }

    @Override
    public void onChannelClose() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                logAndToast("Remote end hung up; dropping PeerConnection");
                disconnect();
            }
        });

    }

    @Override
    public void onChannelError(final String description) {
        reportError(description);
    }


    /**
     * Saves the parameters, then creates the peer connection with the shared EGL context and both
     * renderers. The initiator creates an offer; the other side applies the offer carried with the
     * room join before answering, then adds any candidates that came with it.
     */
    private void onConnectedToRoomInternal(final AppRTCClient.SignalingParameters params) {
        final long delta = System.currentTimeMillis() - callStartedTimeMs;
        signalingParameters = params;
        logAndToast("Creating peer connection, delay=" + delta + "ms");
        peerConnectionClient.createPeerConnection(rootEglBase.getEglBaseContext(), localRender, remoteRender, signalingParameters);
        if (signalingParameters.initiator) {
            logAndToast("Creating OFFER...");
            peerConnectionClient.createOffer();
        } else {
            if (params.offerSdp != null) {
                peerConnectionClient.setRemoteDescription(params.offerSdp);
                logAndToast("Creating ANSWER...");
                peerConnectionClient.createAnswer();
            }
            if (params.iceCandidates != null) {
                for (IceCandidate candidate : params.iceCandidates) {
                    peerConnectionClient.addRemoteIceCandidate(candidate);
                }
            }
        }
    }

}
