/*
 * Shows an outgoing-call waiting screen as an Activity. The Intent supplies the peer's id,
 * nickname, age, sex, image URL, score, confirm flag and whether the call is video or audio. A
 * Timer counts down from 20 once a second and posts each value to the UI through handler; at zero
 * it sends a message to timeoutHandler, which shows videocall_not_ready and ends the call. The
 * cancel button sends a refusal push through ApiClient and ends the call when the reply arrives.
 * endCall clears the static instance and AppConfig.callingPeerId, cancels the timer and finishes,
 * unless a refusal is still pending.
 */
package com.hj.app.home;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.hj.app.api.ApiClient;
import com.hj.app.api.ResponseCallback;
import com.hj.app.base.BaseActivity;
import com.hj.evecams.AppConfig;
import com.hj.evecams.MyApplication;
import com.kkk.buddycamp.R;
import com.squareup.picasso.Picasso;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoCallDialog extends BaseActivity {

    private TextView videoCallSecondView;
    private TimerTask refreshTask;
    private Timer refreshTimer;
    /**
     * Seconds left. onCreate sets it to 20, and it is decremented on the Timer's thread.
     */
    private int second;
    /**
     * True while a refusal push is pending. During that time endCall returns without doing
     * anything, so a timeout or onDestroy cannot tear the screen down before the reply.
     */
    private boolean isSendingRefusal = false;
    private final Handler handler = new Handler();

    /**
     * Non-null from onCreate until endCall; onDestroy and refuseCall check it to tell whether
     * teardown has already run.
     */
    private static VideoCallDialog instance = null;
    public static VideoCallDialog getInstance() {
        return instance;
    }

    private String mPeerUserID = "", peerSex = "", peerAge = "", peernic = "", peerprofileimgurl = "", score = "", confirm = "";
    private boolean isVideo = true;

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (instance != null) {
            endCall();
        }
    }

    /**
     * Back presses are ignored, so the screen leaves through cancel, timeout or destruction.
     */
    @Override
    public void onBackPressed() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_video_call);

        instance = this;
        mPeerUserID = getIntent().getStringExtra("mPeerUserID");
        peerprofileimgurl = getIntent().getStringExtra("peerprofileimgurl");
        peerSex = getIntent().getStringExtra("peersex");
        peerAge = getIntent().getStringExtra("peerage");
        peernic = getIntent().getStringExtra("peernic");
        score = getIntent().getStringExtra("hit");
        confirm = getIntent().getStringExtra("confirm");
        isVideo = getIntent().getBooleanExtra("is_video", true);
        second = 20;

        // Holds the peer's id while this screen waits; endCall resets it to "".
        AppConfig.callingPeerId = mPeerUserID;

        TextView videoCallCancel = (TextView) findViewById(R.id.tv_video_call_cancel);
        videoCallCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refuseCall("refuse_video_audio_chat", mPeerUserID, MyApplication.getNickname());
            }
        });

        TextView videoCallTitle = (TextView) findViewById(R.id.tv_title);
        if(isVideo) {
            videoCallTitle.setText(R.string.video_calling);
            videoCallCancel.setText(R.string.video_call_cancel);
        } else {
            videoCallTitle.setText(R.string.audio_calling);
            videoCallCancel.setText(R.string.audio_call_cancel);
        }

        videoCallSecondView = (TextView) findViewById(R.id.tv_second);
        videoCallSecondView.setText(String.format(getResources().getString(R.string.video_calling_count), second));
        ((TextView) findViewById(R.id.tv_score)).setText(score);
        ((TextView) findViewById(R.id.tv_nickname)).setText(peernic);
        ((TextView) findViewById(R.id.tv_age)).setText(peerAge);


        // Any sex other than "f" gets the male icon and colour.
        if(peerSex.equals("f")){
            ((ImageView)findViewById(R.id.iv_gender)).setImageResource(R.mipmap.ic_user_gender_w);
            ((TextView)findViewById(R.id.tv_age)).setTextColor(getResources().getColor(R.color.color_women));
        }else{
            ((ImageView)findViewById(R.id.iv_gender)).setImageResource(R.mipmap.ic_user_gender_m);
            ((TextView)findViewById(R.id.tv_age)).setTextColor(getResources().getColor(R.color.color_man));
        }
        ImageView profileImage = (ImageView) findViewById(R.id.iv_profile);
        if (peerprofileimgurl == null || peerprofileimgurl.length() < 1) {
            profileImage.setImageResource(R.mipmap.ic_profile_default);
        } else {
            if(confirm.equals("0")){
                profileImage.setImageResource(R.mipmap.ic_review);
            } else {
                Picasso.get()
                        .load(Uri.parse(peerprofileimgurl))
                        .fit()
                        .centerCrop()
                        .placeholder(R.mipmap.ic_profile_default)
                        .into(profileImage);
            }


        }


        // Started last because the first tick runs at once and updates tv_second, which is looked
        // up above.
        startCountdown();
    }


    public void endCall() {
        if(isSendingRefusal) {
            return;
        }

        instance = null;
        AppConfig.callingPeerId = "";
        refreshTask.cancel();
        refreshTimer.cancel();
        finish();
    }

    private void startCountdown() {

        // Scheduled with delay 0 and period 1000, so 20 becomes 19 immediately and second reaches
        // 0 on the twentieth run, about 19 seconds later. Values below zero trigger nothing.
        refreshTask = new TimerTask(){
            @Override
            public void run() {

                second--;
                if (second > 0) {
                    /* テキストの変更処理を実装する場合、このタイミングでhandlerを呼ぶ */
                    updateCountdown();
                }else if(second == 0){
                    notifyTimeout();
                }
            }
        };
        refreshTimer = new Timer();
        refreshTimer.schedule(refreshTask, 0, 1000);

    }

    /**
     * Bound to the main looper, so the toast and endCall run on the UI thread even though
     * notifyTimeout is called from the Timer's thread.
     */
    Handler timeoutHandler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            Toast.makeText(VideoCallDialog.this, getResources().getString(R.string.videocall_not_ready), Toast.LENGTH_SHORT).show();
            endCall();
        }
    };

    private void notifyTimeout(){
        timeoutHandler.sendEmptyMessage(0);
    }

    /**
     * The posted task reads second when it runs, so the text shows the latest value rather than
     * the one that triggered the post.
     */
    protected void updateCountdown() {
        Runnable task = new Runnable() {
            public void run() {
                videoCallSecondView.setText(String.format(getResources().getString(R.string.video_calling_count), second));
            }
        };
        handler.post(task);
    }

    /**
     * Does nothing once the call has ended. Otherwise it sends the action to peerId with an empty
     * callKind and point. The reply's content is not acted on: success, failure and bad JSON all
     * clear isSendingRefusal and then call endCall.
     */
    private void refuseCall(String action, String peerId, String myNickname) {
        if(instance == null) {
            return;
        }

        isSendingRefusal = true;

        String appKey = MyApplication.getAppKey(this);
        String point = "";
        String callKind = "";

        showLoading();
        final ApiClient apiClient = new ApiClient(this);

        apiClient.sendFcmPush(action, myNickname, appKey, callKind, point, peerId, new ResponseCallback() {
            @Override
            public void onResponseResult(boolean success, String body) {
                closeLoading();
                if(success) {
                    try {
                        JSONObject result = new JSONObject(body);
                        String isSuccess = result.getString("result");
                        if("success".equals(isSuccess)) {

                        } else {
                            // 何もしない
                        }
                    } catch (JSONException e) {
                    }
                } else {
                    // 何もしない
                }

                // The flag must be cleared first, or endCall would return at once and the screen
                // would stay open.
                isSendingRefusal = false;
                endCall();
            }
        });
    }

}
