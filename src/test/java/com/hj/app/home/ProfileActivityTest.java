/*
 * Drives ProfileActivity through one fixed scene built by profile(), with every step talking to
 * the test server through the shared TestSupport rule. The device is placed in Seoul by a
 * simulated GPS fix, and a peer is registered in Incheon with a photo and one 4.5-star review. A
 * chat room with her is opened through the ChatRoomDetailActivityTest helpers, and her avatar is
 * tapped to reach the profile. Each test then checks one area: the fields shown, the popup's like
 * toggle and calls, the paid first message, or the more menu. Each server-side effect is confirmed
 * by asking the server directly.
 */
package com.hj.app.home;

import static com.hj.app.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.hj.app.TestSupport;
import com.hj.evecams.MyApplication;
import com.kkk.buddycamp.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ProfileActivityTest {

    /**
     * Used only as a helper object, not run as a test. Its room, toast, push, report and block
     * helpers act on the same TestSupport that this class exposes as its rule.
     */
    private final ChatRoomDetailActivityTest chat = new ChatRoomDetailActivityTest(); // its room and dialog helpers

    /**
     * The rule is the helper's own TestSupport, so JUnit sets up and tears down the one app and
     * server that both this class and chat use.
     */
    @Rule
    public final TestSupport app = chat.app;

    /**
     * Fixed id under which profile() registers the peer; likeStatus() and the push and friend-list
     * checks look her up by it.
     */
    private final String peer = "newevecam-peer-f";

    /** Signed in in Seoul; the peer (Incheon, with a photo and a review) wrote once; her profile opened from the room's avatar. */
    private ProfileActivity profile() throws Exception {
        // The fix is simulated before any screen opens, so the app's own latitude (awaited below)
        // comes from Seoul. Seoul to the peer's Incheon coordinates is about 27 km, which is what
        // the distance pattern in the first test expects.
        Location seoul = new Location(LocationManager.GPS_PROVIDER);
        seoul.setLatitude(37.5665);
        seoul.setLongitude(126.9780);
        shadowOf((LocationManager) app.context().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(seoul);
        // The photo URL points at the test server itself, so Picasso can actually load it for the
        // image check.
        app.server().act("accountProc.php", "type", "regist", "id", peer, "nickname", "그녀", "gender", "f", "age", "23",
                "profile_msg", "안녕하세요", "profile_img_url", app.server().url() + "img/peer.png", "location", "인천", "pid", "");
        // Stores her coordinates on the server; without them the profile cannot compute a
        // distance, as the unknown-distance test shows by removing them.
        app.server().act("accountProc.php", "type", "update_location", "id", peer, "location", "인천", "city1", "", "city2", "",
                "latitude", "37.4563", "longitude", "126.7052");
        String other = app.server().createPeer("리뷰어", "m", "30", 0);
        // A second user writes the only review: 4.5 stars over 125 seconds. These show later as
        // the 4.5 score and the 02:05 time.
        app.server().act("insertChatReview.php", "w_id", other, "w_nic", "리뷰어", "r_id", peer, "stars", "4.5", "review", "좋아요",
                "v_seconds", "125", "v_roomid", "room1");
        // Must be set before room() so the room is opened with this peer rather than the helper's
        // default.
        chat.peer = peer;
        ChatRoomDetailActivity room = chat.room("m", "f", 1);
        // Waits until the app has stored its own latitude; opening the profile earlier could
        // compute a distance without a position.
        app.waitFor(() -> MyApplication.getLatitude().length() > 0);
        ChatRoomDetailActivityTest.tapRow(room, 0, R.id.peer_profile_image);
        ProfileActivity profile = app.next(room);
        // A non-empty state message is the sign that the profile's server data has arrived and
        // been bound.
        app.waitFor(() -> text(profile, R.id.tv_state_message).length() > 0);
        return profile;
    }

    /** Opens the profile popup and waits for its scores, as a user sees them before tapping. */
    private View popup(ProfileActivity profile) throws Exception {
        profile.findViewById(R.id.bn_video_call).performClick();
        // The dialog fragment is only attached once the main looper runs the pending transaction,
        // so the lookup by tag needs this idle first.
        ShadowLooper.idleMainLooper();
        View dialog = profile.getSupportFragmentManager().findFragmentByTag("PopupProfileDialog").getView();
        // Waits for the review average so callers tap buttons on a fully loaded popup.
        app.waitFor(() -> text(dialog, R.id.tv_video_call_point).equals("4.5"));
        return dialog;
    }

    /**
     * Opens the more menu and returns one row of the latest popup window; the isShowing check
     * makes a failed open fail here rather than on a click against a hidden view.
     */
    private View menu(ProfileActivity profile, int row) {
        profile.findViewById(R.id.fl_more).performClick();
        PopupWindow menu = shadowOf(app.context()).getLatestPopupWindow();
        assertTrue(menu.isShowing());
        return menu.getContentView().findViewById(row);
    }

    /**
     * Reads the like state straight from the server for the signed-in user and this peer, so the
     * UI's count is checked against what was stored.
     */
    private String likeStatus() throws Exception {
        return app.server().act("getReviewScore.php", "id", app.myId(), "peer_id", peer).getString("ulike_status");
    }

    @Test
    public void profileShowsImageNickMessageDistanceAndReviews() throws Exception {
        ProfileActivity profile = profile();
        assertEquals("그녀, 23", text(profile, R.id.tv_nickname_age));
        assertEquals("안녕하세요", text(profile, R.id.tv_state_message));
        // The matched text is passed as the failure message. The pattern accepts 20.0 to 29.9 km
        // with either a dot or a comma, since the decimal separator follows the locale.
        assertTrue(text(profile, R.id.tv_distance), text(profile, R.id.tv_distance).matches("2\\d[.,]\\dkm"));
        assertEquals("4.5", text(profile, R.id.tv_video_call_point));
        assertEquals("5", text(profile, R.id.tv_video_call_score));
        LinearLayout reviews = profile.findViewById(R.id.ll_recent_review_area);
        assertEquals(1, reviews.getChildCount());
        assertEquals("좋아요", text(reviews.getChildAt(0), R.id.tv_content));
        // The review's 125 seconds formatted as minutes and seconds: 2 min 5 s gives 02:05.
        assertEquals("02:05", text(reviews.getChildAt(0), R.id.tv_time));
        ImageView image = profile.findViewById(R.id.iv_profile);
        app.waitFor(() -> {
            // Advancing the main looper in 50 ms steps lets layout passes run, so the fitted image
            // request can start and finish.
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS); // frames: Picasso's fit() waits for the view's size
            return image.getDrawable().getClass().getSimpleName().equals("PicassoDrawable");
        });
    }

    @Test
    public void peerWithoutStoredLocationShowsUnknownDistance() throws Exception {
        ProfileActivity profile = profile();
        // Her coordinates are removed only after the first profile has loaded, so just the
        // reopened profile sees no location.
        chat.noLocation(peer);
        // Tapping the photo in the popup starts a new ProfileActivity, which fetches her data
        // again.
        popup(profile).findViewById(R.id.iv_profile).performClick();
        ProfileActivity again = app.next(profile);
        app.waitFor(() -> text(again, R.id.tv_state_message).length() > 0);
        assertEquals(app.context().getString(R.string.unknown), text(again, R.id.tv_distance));
    }

    @Test
    public void firstMessageShowsPriceAndBalanceAndStoresTheNewBalance() throws Exception {
        ProfileActivity profile = profile();
        // Both balances are read before sending so the price and the share credited to her can be
        // checked as differences.
        long mine = app.server().points(app.myId()), theirs = app.server().points(peer);
        profile.findViewById(R.id.fl_message).performClick();
        ShadowLooper.idleMainLooper();
        View dialog = profile.getSupportFragmentManager().findFragmentByTag("MsgSendDialog").getView();
        assertEquals("100포인트", text(dialog, R.id.tv_NeedPoint));
        // The dialog shows the sender's balance as read from the server before the send.
        assertEquals(mine + "포인트", text(dialog, R.id.tv_MyPoint));
        ((EditText) dialog.findViewById(R.id.et_talk)).setText("처음 인사드려요");
        dialog.findViewById(R.id.tv_write).performClick();
        chat.toast(R.string.send_msg_connect_chatroom);
        // The send takes 100 from the sender and credits 50 to the peer, for example 500 becomes
        // 400 and 0 becomes 50.
        assertEquals(mine - 100, app.server().points(app.myId()));
        assertEquals(theirs + 50, app.server().points(peer));
        // The app's cached balance string must follow the server, not just the dialog.
        assertEquals("" + (mine - 100), MyApplication.getPoint());
        chat.pushed(peer, "chat_msg");
    }

    @Test
    public void popupLikesUnlikesOpensTheProfileAndCalls() throws Exception {
        ProfileActivity profile = profile();
        View dialog = popup(profile);
        // The like button toggles: starting at 0, one tap gives 1 and the next gives 0 again, and
        // the server status follows each step.
        assertEquals("0", text(dialog, R.id.tv_score));
        dialog.findViewById(R.id.ll_favourite_add).performClick();
        app.waitFor(() -> text(dialog, R.id.tv_score).equals("1"));
        assertEquals("1", likeStatus());
        dialog.findViewById(R.id.ll_favourite_add).performClick();
        app.waitFor(() -> text(dialog, R.id.tv_score).equals("0"));
        assertEquals("0", likeStatus());

        dialog.findViewById(R.id.iv_profile).performClick();
        Intent opened = app.startedFrom(profile);
        assertEquals(ProfileActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(peer, opened.getStringExtra("peer_id"));

        // Resetting the last request time keeps the five-second delay between calls from blocking
        // this call.
        MyApplication.lastCallRequestTime = 0;
        // A fresh popup is opened and loaded before the audio call is tapped.
        popup(profile).findViewById(R.id.ll_audio_call).performClick();
        Intent call = app.startedFrom(profile);
        assertEquals(VideoCallDialog.class.getName(), call.getComponent().getClassName());
        // The default of true makes a missing extra fail the check, so the extra must really be
        // false for an audio call.
        assertFalse(call.getBooleanExtra("is_video", true));
        chat.pushed(peer, "request_audio_chat");
    }

    @Test
    public void moreMenuAddsFriendReportsAndBlocks() throws Exception {
        ProfileActivity profile = profile();
        // The friend row's result is read back from the server's friend list, whose first entry
        // must be this peer.
        menu(profile, R.id.rly_friend).performClick();
        chat.toast(R.string.success_reg_friend);
        assertEquals(peer, app.server().act("friendProc.php", "type", "get_list", "stype", "friend", "id", app.myId())
                .getJSONArray("friendList").getJSONObject(0).getString("id"));
        menu(profile, R.id.rly_report).performClick();
        chat.report("욕을 해요", R.id.lly_radio2, R.string.str_report_radio2);
        menu(profile, R.id.rly_block).performClick();
        chat.block();
    }
}
