/*
 * Handles incoming Firebase data messages by reading their "type" and "calluserid" fields and
 * branching on the type. Some types only update app state and send a registered-only broadcast to
 * whichever screen is listening, chat and admin types post a system notification, and call
 * requests either reach the running UI by broadcast or open VideoReceiveDialog when the app is not
 * on top. Routing depends on static state read when each message arrives: the getInstance()
 * singletons of the chat, video and call-dialog screens, AppConfig.callingPeerId and
 * incomingCallPeerId, and the "setting" preferences. Tapping a posted notification starts
 * PushControlActivity with the push type, peer id and a foreground flag, which it uses to pick the
 * screen to open.
 */
package com.hj.evecams;

import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.widget.Toast;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.hj.app.common.WakeLockUtil;
import com.hj.app.home.ChatRoomDetailActivity;
import com.hj.app.home.MainActivity;
import com.hj.app.home.VideoCallDialog;
import com.hj.app.home.VideoReceiveDialog;
import com.kkk.buddycamp.R;

import java.net.URLDecoder;
import java.util.List;
import java.util.Map;

import org.bradarex.apprtc.VideoChatActivity;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    /**
     * Each message type is handled by exactly one branch below; every branch returns, except the
     * call request and response types, which fall through to the foreground or background handling
     * at the end.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        // The fields start as null so the catch can simply return; a message whose data cannot be
        // read is dropped.
        Map<String, String> data = null;
        String strType = null;
        String strCallUserID = null;
        try {
            data = remoteMessage.getData();
            strType = data.get("type");
            strCallUserID = data.get("calluserid");
        } catch (Exception e) {
            return;
        }

        // Every type needs both a type and a caller id, even admin pushes; a message missing
        // either one, or carrying an empty string, is ignored.
        if (data == null || TextUtils.isEmpty(strType) || TextUtils.isEmpty(strCallUserID)) {
            return;
        }
        // admin_msg clears the read-notice flag so the notice counts as unread; both admin types
        // then pass through the level filter before being shown.
        if (strType.equals("admin_msg") || strType.equals("admin_push")) {
            if (strType.equals("admin_msg")) {
                MyApplication.setReadNotice(false);
            }
            // If the message has no level, data.get gives null and TextUtils.isEmpty treats it as
            // empty, so the level filter is skipped and the push goes on.
            String level = "";
            try {
                level = data.get("level");
            } catch(Exception e) {
            }
            // Level-2 admin messages are skipped for users at level 5 or above
            if (!TextUtils.isEmpty(level) && level.equals("2") && Integer.parseInt(MyApplication.getLevel()) >= 5) {
                return;
            }

        }

        // Computed once and reused by the branches below; showNotification checks it again on its
        // own for the tap extra.
        boolean isAppInForeground = isAppInForeground(this);
        // A block closes any open chat screen at once, before the broadcast tells the other
        // screens.
        if ("user_block".equals(strType)) {
            if (ChatRoomDetailActivity.getInstance() != null) {
                ChatRoomDetailActivity.getInstance().finish();
            }
            Intent intent = new Intent("google1204USER_BLOCK");
            intent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
            sendBroadcast(intent);
            return;
        } else if (VideoChatActivity.getInstance() != null && !"point_working".equals(strType)) {
            // While a video call is running, every type except user_block and point_working stops
            // here, so no chat notification, deposit change or call request reaches the user
            // during a call.
            return;
        }

        // Deposit on and off only store "1" or "0" and ask listening screens to refresh; no
        // notification is shown.
        if ("deposit_on".equals(strType)) {
            MyApplication.setDepositState("1");
            Intent intent = new Intent("google1204ACT_REFRESH_DEPOSIT");
            intent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
            sendBroadcast(intent);
            return;
        } else if ("deposit_off".equals(strType)) {
            MyApplication.setDepositState("0");
            Intent intent = new Intent("google1204ACT_REFRESH_DEPOSIT");
            intent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
            sendBroadcast(intent);
            return;
        } else if ("chat_room_out".equals(strType)) {
            // Only the chat room currently open with this same peer reacts; with another room or
            // no room open nothing is sent.
            if (ChatRoomDetailActivity.getInstance() != null
                    && ChatRoomDetailActivity.getInstance().peerId.equals(strCallUserID)) {
                Intent intent = new Intent("google1204ACT_DELETED_CHAT_ROOM");
                intent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
                sendBroadcast(intent);
            }
            return;
        } else if ("block_add".equals(strType)) {
            // Same rule as chat_room_out: the block broadcast goes out only when the open chat
            // room is with the peer that sent it.
            if (ChatRoomDetailActivity.getInstance() != null
                    && ChatRoomDetailActivity.getInstance().peerId.equals(strCallUserID)) {
                Intent intent = new Intent("google1204ACT_ADDED_BLOCK");
                intent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
                sendBroadcast(intent);
            }
            return;
        } else if (strType.equals("admin_msg")
                || strType.equals("admin_push")
                || strType.equals("chat_msg") ) {

            // When the app is visible the chat list is refreshed as well; the notification is
            // posted in both cases.
            if (isAppInForeground) {
                notifyChatRoomListUpdate();
            }
            showNotification(strType, data);
            return;
        } else if ("send_chat_contents".equals(strType)) {
            // If the open chat room is with the sender, it is refreshed with the new point value
            // and a notification appears only while the app is not on top; with any other room or
            // none, a notification is always posted.
            if (ChatRoomDetailActivity.getInstance() != null
                    && strCallUserID.equals(ChatRoomDetailActivity.getInstance().peerId)) {
                Intent intent = new Intent("google1204CHAT_REFRESH");
                intent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
                intent.putExtra("point", data.get("point"));
                sendBroadcast(intent);
                if (!isAppInForeground) {
                    showNotification(strType, data);
                }
            } else {
                showNotification(strType, data);
            }
            if (isAppInForeground) {
                notifyChatRoomListUpdate();
            }
            return;
        } else if ("point_working".equals(strType)) {
            // point_working passed the video-call filter above, so it is matched first against the
            // peer of the running video call, then against the open chat room. Example: in a call
            // with A, a push from A sends ACT_UPDATE_POINT with target "chat"; from B with B's
            // chat room open it sends CHAT_REFRESH; otherwise a notification is posted.
            if (VideoChatActivity.getInstance() != null
                    && strCallUserID.equals(VideoChatActivity.getInstance().mPeerUserID)) {
                Intent intent = new Intent("google1204ACT_UPDATE_POINT");
                intent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
                intent.putExtra("kind", data.get("callkind"));
                intent.putExtra("target", "chat");
                intent.putExtra("point", data.get("point"));
                sendBroadcast(intent);
                if (!isAppInForeground) {
                    showNotification(strType, data);
                }
            } else if (ChatRoomDetailActivity.getInstance() != null
                    && strCallUserID.equals(ChatRoomDetailActivity.getInstance().peerId)) {
                Intent intent = new Intent("google1204CHAT_REFRESH");
                intent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
                intent.putExtra("point", data.get("point"));
                sendBroadcast(intent);
                if (!isAppInForeground) {
                    showNotification(strType, data);
                }
            } else {
                showNotification(strType, data);
            }
            return;
        } else if ("refuse_video_audio_chat_notenough".equals(strType)) {
            // Busy and not-enough replies only matter for the outgoing call to this same peer; a
            // reply from anyone else, or when no call is being placed, is ignored.
            if (AppConfig.callingPeerId == null || AppConfig.callingPeerId.equals(strCallUserID) == false) {
                return;
            }
            if (MainActivity.getInstance() != null) {
                Intent intent = new Intent("google1204REFUSE_VIDEO_AUDIO_CHAT");
                intent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
                intent.putExtra("kind", "notenough");
                sendBroadcast(intent);
            }
            return;
        } else if ("busy_video_audio_chat".equals(strType)) {
            if (AppConfig.callingPeerId == null || AppConfig.callingPeerId.equals(strCallUserID) == false) {
                return;
            }
            if (MainActivity.getInstance() != null) {
                Intent intent = new Intent("google1204REFUSE_VIDEO_AUDIO_CHAT");
                intent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
                intent.putExtra("kind", "busy");
                sendBroadcast(intent);
            }
            return;
        } else if ("refuse_video_audio_chat".equals(strType)) {
            // A refusal also comes from a caller who gave up while the call rings here.
            if ((AppConfig.callingPeerId == null || AppConfig.callingPeerId.equals(strCallUserID) == false)
                    && strCallUserID.equals(AppConfig.incomingCallPeerId) == false) {
                return;
            }
            // With MainActivity present, its receiver for REFUSE_VIDEO_AUDIO_CHAT handles the call
            // screens; without it the incoming dialog is closed directly and a toast is shown. The
            // toast goes through the main looper because this callback does not run on the UI
            // thread.
            if (MainActivity.getInstance() != null) {
                Intent intent = new Intent("google1204REFUSE_VIDEO_AUDIO_CHAT");
                intent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
                intent.putExtra("kind", "refuse");
                sendBroadcast(intent);
            } else {
                if (VideoReceiveDialog.getInstance() != null) {
                    VideoReceiveDialog.getInstance().closeDialog();
                }
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), getString(R.string.videocall_cancel), Toast.LENGTH_LONG).show();
                    }
                });
            }
            return;
        } else if ("peer_read_chat".equals(strType)) {
            // A read receipt only matters to the chat room open with that same peer; otherwise it
            // is dropped.
            if (ChatRoomDetailActivity.getInstance() != null
                    && strCallUserID.equals(ChatRoomDetailActivity.getInstance().peerId)) {
                Intent intent = new Intent("google1204PEER_READ_CHAT");
                intent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
                sendBroadcast(intent);
            }
            return;
        }

        // Only call requests and responses reach this point; any other unknown type falls through
        // both blocks with no effect.
        if (isAppInForeground) {
            // A request is passed on only when no video call, incoming dialog or outgoing dialog
            // is open and calls are allowed ("y"); failing any of these ends it silently.
            if (strType.equals("request_video_chat")) {
                if (VideoChatActivity.getInstance() != null) {
                    return;
                }

                if (MyApplication.getVideoAllow().equals("y") == false) {
                    return;
                }
                if (VideoReceiveDialog.getInstance() != null) {
                    return;
                }

                if (VideoCallDialog.getInstance() != null) {
                    return;
                }

                Intent intent = new Intent("google1204REQUEST_VIDEO_CHAT");
                intent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
                // setPackage limits delivery to this app's own receivers.
                intent.setPackage(getPackageName());
                intent.putExtra("peer_id", data.get("calluserid"));
                intent.putExtra("id", data.get("id"));
                intent.putExtra("nicname", data.get("callnickname"));
                intent.putExtra("age", data.get("age"));
                intent.putExtra("sex", data.get("sex"));
                intent.putExtra("profile_img_url", data.get("profile_img_url"));
                intent.putExtra("img_confirm", data.get("img_confirm"));
                // push false marks a request that arrived while the app was on top, unlike the
                // true sent when VideoReceiveDialog is started from the background.
                intent.putExtra("push", false);
                sendBroadcast(intent);
            } else if (strType.equals("response_video_chat")) {
                if (VideoChatActivity.getInstance() != null) {
                    return;
                }
                // A response only counts while the outgoing call dialog is still open, and only
                // when it comes from the peer being called; an answer from any other peer is
                // ignored.
                if (VideoCallDialog.getInstance() == null) {
                    return;
                }
                if (AppConfig.callingPeerId.equals(strCallUserID)) {
                    Intent intent = new Intent("google1204RESPONSE_VIDEO_CHAT");
                    intent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
                    intent.setPackage(getPackageName());
                    intent.putExtra("videosockid", data.get("videosockid"));
                    intent.putExtra("calluserid", data.get("calluserid"));
                    intent.putExtra("callnickname", data.get("callnickname"));
                    intent.putExtra("callkind", data.get("callkind"));
                    intent.putExtra("age", data.get("age"));
                    intent.putExtra("sex", data.get("sex"));
                    intent.putExtra("profile_img_url", data.get("profile_img_url"));
                    intent.putExtra("img_confirm", data.get("img_confirm"));
                    sendBroadcast(intent);
                }
            } else if ("request_audio_chat".equals(strType)) {
                // Same gates and extras as the video request, sent under the audio action.
                if (VideoChatActivity.getInstance() != null) {
                    return;
                }

                if (MyApplication.getVideoAllow().equals("y") == false) {
                    return;
                }
                if (VideoReceiveDialog.getInstance() != null) {
                    return;
                }

                if (VideoCallDialog.getInstance() != null) {
                    return;
                }
                Intent intent = new Intent("google1204REQUEST_AUDIO_CHAT");
                intent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
                intent.setPackage(getPackageName());
                intent.putExtra("peer_id", data.get("calluserid"));
                intent.putExtra("id", data.get("id"));
                intent.putExtra("nicname", data.get("callnickname"));
                intent.putExtra("age", data.get("age"));
                intent.putExtra("sex", data.get("sex"));
                intent.putExtra("profile_img_url", data.get("profile_img_url"));
                intent.putExtra("img_confirm", data.get("img_confirm"));
                intent.putExtra("push", false);
                sendBroadcast(intent);
            } else if ("response_audio_chat".equals(strType)) {
                // Same checks as the video response, sent under the audio action with the same
                // extras.
                if (VideoChatActivity.getInstance() != null) {
                    return;
                }
                if (VideoCallDialog.getInstance() == null) {
                    return;
                }
                if (AppConfig.callingPeerId.equals(strCallUserID)) {
                    Intent intent = new Intent("google1204RESPONSE_AUDIO_CHAT");
                    intent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
                    intent.setPackage(getPackageName());
                    intent.putExtra("videosockid", data.get("videosockid"));
                    intent.putExtra("callkind", data.get("callkind"));
                    intent.putExtra("calluserid", data.get("calluserid"));
                    intent.putExtra("callnickname", data.get("callnickname"));
                    intent.putExtra("age", data.get("age"));
                    intent.putExtra("sex", data.get("sex"));
                    intent.putExtra("profile_img_url", data.get("profile_img_url"));
                    intent.putExtra("img_confirm", data.get("img_confirm"));
                    sendBroadcast(intent);
                }
            }
        } else {
            // With the app not on top no screen is listening, so the incoming-call dialog is
            // started in a new task; unlike the foreground path, an open outgoing-call dialog is
            // not checked here.
            if (strType.equals("request_video_chat")) {
                if (VideoChatActivity.getInstance() != null) {
                    return;
                }

                if (MyApplication.getVideoAllow().equals("y") == false) {
                    return;
                }

                if (VideoReceiveDialog.getInstance() != null) {
                    return;
                }

                // background_call defaults to "1", so calls ring in the background unless the user
                // has saved "0".
                SharedPreferences prefs = getSharedPreferences("setting", Context.MODE_PRIVATE);
                String background_call = prefs.getString("background_call", "1");
                if (background_call.equals("0")) {
                    return;
                }

                Intent intent = new Intent(this, VideoReceiveDialog.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // EXCLUDE_FROM_RECENTS keeps the call dialog out of the recent-apps list. The
                // profile image goes under "imgurl" here, not "profile_img_url" as in the
                // broadcast.
                intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                intent.putExtra("peer_id", data.get("calluserid"));
                intent.putExtra("id", data.get("id"));
                intent.putExtra("nicname", data.get("callnickname"));
                intent.putExtra("age", data.get("age"));
                intent.putExtra("sex", data.get("sex"));
                intent.putExtra("imgurl", data.get("profile_img_url"));
                intent.putExtra("img_confirm", data.get("img_confirm"));
                intent.putExtra("push", true);
                // is_video tells the shared dialog whether this is a video or an audio request.
                intent.putExtra("is_video", true);
                startActivity(intent);
            } else if (strType.equals("request_audio_chat")) {
                if (VideoChatActivity.getInstance() != null) {
                    return;
                }

                // Same gates as the background video request; only is_video differs.
                if (MyApplication.getVideoAllow().equals("y") == false) {
                    return;
                }

                if (VideoReceiveDialog.getInstance() != null) {
                    return;
                }

                SharedPreferences prefs = getSharedPreferences("setting", Context.MODE_PRIVATE);
                String background_call = prefs.getString("background_call", "1");
                if (background_call.equals("0")) {
                    return;
                }

                Intent intent = new Intent(this, VideoReceiveDialog.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                intent.putExtra("peer_id", data.get("calluserid"));
                intent.putExtra("id", data.get("id"));
                intent.putExtra("nicname", data.get("callnickname"));
                intent.putExtra("age", data.get("age"));
                intent.putExtra("sex", data.get("sex"));
                intent.putExtra("imgurl", data.get("profile_img_url"));
                intent.putExtra("img_confirm", data.get("img_confirm"));
                intent.putExtra("push", true);
                intent.putExtra("is_video", false);
                startActivity(intent);
            }

        }
    }

	/**
	 * Called only while the app is on top, after a chat or admin message, so a visible chat list
	 * reloads.
	 */
	private void notifyChatRoomListUpdate() {

		// 채팅방 리스트 갱신 상태 전송
		Intent intent = new Intent("google1204UPDATE_CHAT_ROOM_LIST");
		intent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
		sendBroadcast(intent);
	}

    /**
     * Counts the app as foreground when the top activity of the most recent running task belongs
     * to this package. getRunningTasks(1) returns at most one task; a missing ActivityManager or
     * an empty list counts as background.
     */
    private boolean isAppInForeground(Context context) {

        final String packageName = context.getPackageName();

        ActivityManager manager = null;
        manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if(manager == null) {
            return false;
        }

        List<ActivityManager.RunningTaskInfo> task = manager.getRunningTasks(1);
        if (task.size() > 0) {
            if (task.get(0).topActivity.getPackageName().equals(packageName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds and posts one notification whose text depends on the type, following the saved sound,
     * vibration and alert settings; tapping it opens PushControlActivity.
     */
    private void showNotification(String strType, Map<String, String> data) {

        String nickname = "";
        String peerUserId = "";
        try {
            // Admin pushes may come without a nickname; it then stays "".
            if (data.get("callnickname") != null) {
                nickname = data.get("callnickname");
            }
            peerUserId = data.get("calluserid");

            // The nickname arrives URL-encoded; if decoding throws, the catch keeps the raw or
            // empty value.
            nickname = URLDecoder.decode(nickname, "UTF-8");
        } catch(Exception e) {
            e.printStackTrace();
        }

        // Call requests and chat contents format the nickname into a string resource, admin types
        // show the "adminmsg" field as sent, and every other type, such as chat_msg or
        // point_working, gets a generic text.
        String msg = "";
        if ("request_audio_chat".equals(strType)) {
            msg = getResources().getString(R.string.send_request_audio_chat_nick, nickname);
        } else if ("request_video_chat".equals(strType)) {
            msg = getResources().getString(R.string.send_request_video_chat_nick, nickname);
        } else if ("send_chat_contents".equals(strType)) {
            msg = getResources().getString(R.string.send_request_msg_chat_nick, nickname);
        } else if ("admin_msg".equals(strType) || "admin_push".equals(strType)) {
            msg = data.get("adminmsg");
        } else {
            msg = getResources().getString(R.string.recv_message);
        }

        // The extras let PushControlActivity choose between restarting at login and opening the
        // notice or chat screen directly.
        Intent chatIntent = new Intent(getApplicationContext(), PushControlActivity.class);
        chatIntent.putExtra("pushtype", strType);
        chatIntent.putExtra("isnoti", true);
        chatIntent.putExtra("calluserid", peerUserId);
        chatIntent.putExtra("istop", isAppInForeground(this));

        // nickname.hashCode() is both the PendingIntent request code and the notification id. Two
        // pushes from the same nickname therefore replace one notification, while different
        // nicknames stack. FLAG_UPDATE_CURRENT gives the replacing tap the newer push's extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), nickname.hashCode(), chatIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        // A wake lock is taken before posting so the device can wake for the notification; it is
        // released after notify in the alert branch.
        WakeLockUtil.acquireWakeLock(getApplicationContext());

        String appTitle = getResources().getString(R.string.app_name);
        // admin_msg gets a fixed notice title; every other type uses the app name.
        if (strType.equals("admin_msg")) {
            appTitle = "공지사항";
        }

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getApplicationContext())
                .setSmallIcon(R.mipmap.ic_launcher)
                .setTicker(getResources().getString(R.string.app_name))
                .setContentTitle(appTitle)
                .setContentText(msg)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(msg));

        notificationBuilder.setContentIntent(pendingIntent);

        // All three settings default to "1", so sound, vibration and alerts are on until the user
        // saves "0".
        SharedPreferences prefs1 = getSharedPreferences("setting", Context.MODE_PRIVATE);
        String sound = prefs1.getString("sound", "1");
        if (sound.equals("1")) {
            notificationBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        } else {
            notificationBuilder.setSound((Uri)null);
        }

        String vib = prefs1.getString("vib", "1");
        if (vib.equals("1")) {
            // Wait 10 ms, then vibrate for 1000 ms; the {0, 0} pattern gives no vibration.
            long[] pattern = {10, 1000};
            notificationBuilder.setVibrate(pattern);
        } else {
            long[] pattern = {0, 0};
            notificationBuilder.setVibrate(pattern);
        }

        NotificationManager notificationManager = (NotificationManager)getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

        // alert "0" posts nothing at all, whatever the sound and vibration settings are.
        String alert = prefs1.getString("alert", "1");
        if (alert.equals("1")) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationManager != null) {
                // On Android O and later each peer gets its own channel with peerUserId as its id
                // and "EVECAM" as its name; the check at the top of onMessageReceived makes this
                // id non-empty. Creating a channel with an existing id is allowed, so repeat
                // pushes from the same peer reuse its channel.
                NotificationChannel channel = new NotificationChannel(peerUserId, "EVECAM", NotificationManager.IMPORTANCE_HIGH);
                notificationBuilder.setChannelId(peerUserId);
                notificationManager.createNotificationChannel(channel);
                notificationManager.notify(nickname.hashCode(), notificationBuilder.build());
            } else {
                notificationManager.notify(nickname.hashCode(), notificationBuilder.build());
            }
            WakeLockUtil.releaseWakeLock();
        }
    }

}
