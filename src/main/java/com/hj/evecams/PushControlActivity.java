/*
 * Opens the screen a tapped push notification should lead to, using the push type, caller id and
 * foreground flag put in the intent by the notification builder, then finishes itself. During a
 * running video call it does nothing, and admin pushes go to the intro screen. Otherwise it
 * restarts through the login screen with the push data when the app was in the background, or goes
 * straight to the notice screen or to the chat room with that caller.
 */
package com.hj.evecams;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.hj.app.home.ChatRoomDetailActivity;
import com.hj.app.home.LoginActivity;
import com.hj.app.home.MainActivity;
import com.hj.app.home.NoticeActivity;

import org.bradarex.apprtc.VideoChatActivity;

public class PushControlActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        Boolean bNotification = getIntent().getBooleanExtra("isnoti", false);
        String remoteid = getIntent().getStringExtra("calluserid");
        String pushType = getIntent().getStringExtra("pushtype");
        // istop defaults to true, so an intent without it takes the direct, in-app path.
        boolean isAppInForeground = getIntent().getBooleanExtra("istop", true);

        
        if (VideoChatActivity.getInstance() != null) {
            finish();
            return;
        }

        if ("admin_push".equals(pushType)) {
            Intent intent = new Intent(this, IntroActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            
            finish();
            return;
        }

        // Only admin_msg opens the notice screen; every other type leads to a chat room.
        boolean alarm = "admin_msg".equals(pushType);

        if (!isAppInForeground) {
            // App not on top: restart from the login screen and pass the push data along
            if (MainActivity.getInstance() != null) {
                MainActivity.getInstance().finish();
            }
            Intent homeIntent = new Intent(this, LoginActivity.class);
            homeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            homeIntent.putExtra("PARAM_IS_EDIT", false);

            homeIntent.putExtra("isnoti", bNotification);
            homeIntent.putExtra("alarm", alarm);
            homeIntent.putExtra("calluserid", remoteid);
            startActivity(homeIntent);
            finish();
        } else {
            if (alarm) {
                Intent intent = new Intent(this, NoticeActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                finish();
            } else {
                // An open chat room is reused and switched to the tapped peer instead of stacking
                // a second one.
                if (ChatRoomDetailActivity.getInstance() != null) {
                    finish();
                    ChatRoomDetailActivity.getInstance().switchPeer(remoteid);
                } else {
                    Intent intent = new Intent(this, ChatRoomDetailActivity.class);
                    intent.putExtra("calluserid", remoteid);
                    startActivity(intent);
                    finish();
                }
            }
        }
    }

}
