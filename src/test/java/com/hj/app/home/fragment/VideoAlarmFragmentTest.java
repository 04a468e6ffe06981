/*
 * Tests the drawer's two lists, both filled from the server: the user's likes (PopularityFragment)
 * and incoming video requests (VideoAlarmFragment). Requests are listed newest first, and tapping
 * one opens ProfileActivity with the requester's sex and age as extras. Deleting one request or
 * all of them is checked against the server's own request list. Pull-to-refresh, the same-sex
 * block on profiles, and leaving before a reply are checked as well.
 */
package com.hj.app.home.fragment;

import static com.hj.app.TestSupport.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ListView;

import com.hj.app.TestSupport;
import com.hj.app.home.*;
import com.kkk.buddycamp.R;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VideoAlarmFragmentTest {

    @Rule
    public final TestSupport app = new TestSupport();

    /**
     * Sends a free video request from the given peer to the signed-in user.
     */
    private void requestVideo(String from) {
        app.server().act("videoProc.php", "type", "send", "id", from, "peer_id", app.myId(), "kind", "video", "pay_type", "no", "content", "");
    }

    /**
     * Counts the requests the server still holds for the user, independent of what the list shows.
     */
    private int serverRequests() throws Exception {
        return app.server().act("getNotiAreaList.php", "type", "video_req_list", "id", app.myId()).getJSONArray("req_list").length();
    }

    @Test
    public void drawerLists() throws Exception {
        MainActivity main = app.signedIn("테스터", "m");
        app.server().act("videoBoardProc.php", "type", "set_user_like", "id", app.myId(), "peer_id", app.server().createPeer("하나", "f", "22", 0));
        requestVideo(app.server().createPeer("두리", "f", "23", 0));
        requestVideo(app.server().createPeer("세나", "f", "24", 0));
        // Opening the drawer shows the likes list, which holds only the one peer the user liked.
        main.findViewById(R.id.rl_menu).performClick();
        app.settle(main);
        ListView likes = (ListView) app.fragment(main, PopularityFragment.class).getView().findViewById(R.id.lsv_popularity);
        app.rows(likes, 1);
        assertEquals("하나", text(row(likes, 0), R.id.tv_name));

        main.findViewById(R.id.tv_video_alarm).performClick();
        View alarms = app.fragment(main, VideoAlarmFragment.class).getView();
        ListView requests = (ListView) alarms.findViewById(R.id.lsv_video_alarm);
        app.rows(requests, 2);
        // The last request sent is listed first.
        View row = row(requests, 0);
        assertEquals("세나", text(row, R.id.tv_name));
        row.findViewById(R.id.rl_content_bg).performClick();
        Intent profile = app.startedFrom(main);
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals("f", profile.getStringExtra("sex"));
        assertEquals("24", profile.getStringExtra("age"));

        // Deleting row 0 leaves one request both on screen and on the server. Deleting all then
        // clears both and shows the empty view.
        row.findViewById(R.id.iv_delete).performClick();
        app.rows(requests, 1);
        assertEquals(1, serverRequests());
        alarms.findViewById(R.id.rl_delete_all).performClick();
        app.rows(requests, 0);
        assertEquals(View.VISIBLE, alarms.findViewById(R.id.rl_video_alarm_empty).getVisibility());
        assertEquals(0, serverRequests());

        // A new request shows on pull to refresh; a same-sex requester's profile stays closed.
        requestVideo(app.server().createPeer("철수", "m", "30", 0));
        app.pull((SwipeRefreshLayout) alarms.findViewById(R.id.pull_refresh));
        app.rows(requests, 1);
        assertEquals(View.INVISIBLE, alarms.findViewById(R.id.rl_video_alarm_empty).getVisibility());
        row(requests, 0).findViewById(R.id.rl_content_bg).performClick();
        assertEquals(main.getString(R.string.not_show_gender), toast());
    }

    @Test
    public void leavingBeforeTheListComes() throws Exception {
        MainActivity main = app.signedIn("테스터", "m");
        requestVideo(app.server().createPeer("두리", "f", "23", 0));
        VideoAlarmFragment alarms = app.fragment(main, VideoAlarmFragment.class);
        // Each fragment's own load method is passed in so the helper can start a load and leave
        // the fragment before its reply.
        app.leaveBeforeReply(alarms, alarms::loadVideoAlarms);
        PopularityFragment likes = app.fragment(main, PopularityFragment.class);
        app.leaveBeforeReply(likes, likes::loadPopularity);
    }
}
