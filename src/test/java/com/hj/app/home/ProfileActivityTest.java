package com.hj.app.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.hj.app.TestSupport;
import com.hj.app.dialog.MessageSendDialog;
import com.hj.app.dialog.ProfileDialog;
import com.hj.app.dialog.ReportDialog;
import com.hj.evecams.MyApplication;
import com.kkk.buddycamp.R;

import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ProfileActivityTest {

    @Rule
    public final TestSupport app = new TestSupport();

    private final String peer = "newevecam-peer-f";
    private MainActivity main;

    /** Signed in in Seoul; the peer (Incheon, with a photo and a review) wrote once; her profile opened from the room's avatar. */
    private ProfileActivity profile() throws Exception {
        Location seoul = new Location(LocationManager.GPS_PROVIDER);
        seoul.setLatitude(37.5665);
        seoul.setLongitude(126.9780);
        shadowOf((LocationManager) app.context().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(seoul);
        main = app.signedIn("나", "m");
        app.server().act("accountProc.php", "type", "regist", "id", peer, "nickname", "그녀", "gender", "f", "age", "23",
                "profile_msg", "안녕하세요", "profile_img_url", app.server().url() + "img/peer.png", "location", "인천", "pid", "");
        app.server().act("accountProc.php", "type", "update_location", "id", peer, "location", "인천", "city1", "", "city2", "",
                "latitude", "37.4563", "longitude", "126.7052");
        String other = app.server().createPeer("리뷰어", "m", "30", 0);
        app.server().act("insertChatReview.php", "w_id", other, "w_nic", "리뷰어", "r_id", peer, "stars", "4.5", "review", "좋아요",
                "v_seconds", "125", "v_roomid", "room1");
        app.server().act("chatProc.php", "type", "send", "id", peer, "peer_id", app.myId(), "kind", "text", "pay_type", "no", "content", "안녕");
        main.requestCall(main, peer, "그녀", "f", "23", "", "1", "");
        final ChatRoomDetailActivity room = app.next(main);
        app.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
                ListView list = room.findViewById(R.id.lv_chat);
                return list.getAdapter() != null && list.getAdapter().getCount() == 1 && MyApplication.getLatitude().length() > 0;
            }
        });
        ListView list = room.findViewById(R.id.lv_chat);
        list.getAdapter().getView(0, null, list).findViewById(R.id.peer_profile_image).performClick();
        final ProfileActivity profile = app.next(room);
        app.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return text(profile, R.id.tv_state_message).length() > 0;
            }
        });
        return profile;
    }

    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private void toast(final int text) throws Exception {
        app.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return app.context().getString(text).equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    private ProfileDialog popup(ProfileActivity profile) {
        profile.findViewById(R.id.bn_video_call).performClick();
        ShadowLooper.idleMainLooper();
        return (ProfileDialog) profile.getSupportFragmentManager().findFragmentByTag("PopupProfileDialog");
    }

    private View menu(ProfileActivity profile, int row) {
        profile.findViewById(R.id.fl_more).performClick();
        PopupWindow menu = shadowOf(app.context()).getLatestPopupWindow();
        assertTrue(menu.isShowing());
        return menu.getContentView().findViewById(row);
    }

    private List<String> pushTypes() {
        List<String> types = new ArrayList<>();
        for (Map<String, String> p : app.server().takePushes(peer)) types.add(p.get("type"));
        return types;
    }

    private String likeStatus() throws Exception {
        return app.server().act("getReviewScore.php", "id", app.myId(), "peer_id", peer).getString("ulike_status");
    }

    @Test
    public void profileShowsImageNickMessageDistanceAndReviews() throws Exception {
        final ProfileActivity profile = profile();
        assertEquals("그녀, 23", text(profile, R.id.tv_nickname_age));
        assertEquals("안녕하세요", text(profile, R.id.tv_state_message));
        assertTrue(text(profile, R.id.tv_distance), text(profile, R.id.tv_distance).matches("2\\d[.,]\\dkm"));
        assertEquals("4.5", text(profile, R.id.tv_video_call_point));
        assertEquals("5", text(profile, R.id.tv_video_call_score));
        LinearLayout reviews = profile.findViewById(R.id.ll_recent_review_area);
        assertEquals(1, reviews.getChildCount());
        assertEquals("좋아요", text(reviews.getChildAt(0), R.id.tv_content));
        assertEquals("02:05", text(reviews.getChildAt(0), R.id.tv_time));
        app.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS); // frames: Picasso's fit() waits for the view's size
                ImageView image = profile.findViewById(R.id.iv_profile);
                return image.getDrawable().getClass().getSimpleName().equals("PicassoDrawable");
            }
        });
    }

    @Test
    public void firstMessageShowsPriceAndBalanceAndStoresTheNewBalance() throws Exception {
        ProfileActivity profile = profile();
        long mine = app.server().points(app.myId()), theirs = app.server().points(peer);
        profile.findViewById(R.id.fl_message).performClick();
        ShadowLooper.idleMainLooper();
        View dialog = profile.getSupportFragmentManager().findFragmentByTag("MsgSendDialog").getView();
        assertEquals("100포인트", text(dialog, R.id.tv_NeedPoint));
        assertEquals(mine + "포인트", text(dialog, R.id.tv_MyPoint));
        ((EditText) dialog.findViewById(R.id.et_talk)).setText("처음 인사드려요");
        dialog.findViewById(R.id.tv_write).performClick();
        toast(R.string.send_msg_connect_chatroom);
        assertEquals(mine - 100, app.server().points(app.myId()));
        assertEquals(theirs + 50, app.server().points(peer));
        assertEquals("" + (mine - 100), MyApplication.getPoint());
        assertTrue(pushTypes().contains("chat_msg"));
    }

    @Test
    public void popupLikesUnlikesOpensTheProfileAndCalls() throws Exception {
        ProfileActivity profile = profile();
        final ProfileDialog dialog = popup(profile);
        app.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return text(dialog.getView(), R.id.tv_video_call_point).equals("4.5");
            }
        });
        assertEquals("0", text(dialog.getView(), R.id.tv_score));
        dialog.getView().findViewById(R.id.ll_favourite_add).performClick();
        app.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return text(dialog.getView(), R.id.tv_score).equals("1");
            }
        });
        assertEquals("1", likeStatus());
        dialog.getView().findViewById(R.id.ll_favourite_add).performClick();
        app.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return text(dialog.getView(), R.id.tv_score).equals("0");
            }
        });
        assertEquals("0", likeStatus());

        dialog.getView().findViewById(R.id.iv_profile).performClick();
        Intent opened = app.startedFrom(profile);
        assertEquals(ProfileActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(peer, opened.getStringExtra("peer_id"));

        MyApplication.startTime = 0;
        popup(profile).getView().findViewById(R.id.ll_audio_call).performClick();
        Intent call = app.startedFrom(profile);
        assertEquals(VideoCallDialog.class.getName(), call.getComponent().getClassName());
        assertEquals(false, call.getBooleanExtra("is_video", true));
        assertTrue(pushTypes().contains("request_audio_chat"));
    }

    @Test
    public void moreMenuAddsFriendReportsAndBlocks() throws Exception {
        ProfileActivity profile = profile();
        menu(profile, R.id.rly_friend).performClick();
        toast(R.string.success_reg_friend);
        JSONArray friends = app.server().act("friendProc.php", "type", "get_list", "stype", "friend", "id", app.myId()).getJSONArray("friendList");
        assertEquals(peer, friends.getJSONObject(0).getString("id"));

        menu(profile, R.id.rly_report).performClick();
        ReportDialog report = (ReportDialog) ShadowDialog.getLatestDialog();
        ((EditText) report.findViewById(R.id.ID_ET_REPORT)).setText("욕을 해요");
        report.findViewById(R.id.lly_radio2).performClick();
        report.findViewById(R.id.btn_report).performClick();
        toast(R.string.report_success);
        Map<String, String> filed = app.server().reports().get(0);
        assertEquals(peer, filed.get("r_id"));
        assertEquals("욕을 해요", filed.get("r_report"));
        assertEquals(app.context().getString(R.string.str_report_radio2), filed.get("r_reason"));

        menu(profile, R.id.rly_block).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        toast(R.string.added_to_block);
        JSONArray blocked = app.server().act("friendProc.php", "type", "get_list", "stype", "block", "id", app.myId()).getJSONArray("friendList");
        assertEquals(peer, blocked.getJSONObject(0).getString("id"));
    }
}
