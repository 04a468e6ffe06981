package com.hj.app.home.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.hj.app.TestSupport;
import com.hj.app.home.MainActivity;
import com.hj.app.home.adapter.RankListAdapter;
import com.hj.app.model.RankUser;
import com.hj.evecams.MyApplication;
import com.kkk.buddycamp.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class RankingFragment2Test {

    @Rule
    public final TestSupport app = new TestSupport();

    private void waitFirst(final ListView list, final int count, final String id) throws Exception {
        app.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter().getCount() == count && (count == 0 || id.equals(((RankUser) list.getAdapter().getItem(0)).getPeerId()));
            }
        });
    }

    @Test
    public void rankingTabFiltersByGenderAndPeriodAndActsOnRows() throws Exception {
        String rich = app.server().createPeer("부자", "m", "40", 10000);
        String one = app.server().createPeer("가영", "f", "22", 0);
        String three = app.server().createPeer("나영", "f", "23", 0);
        app.server().act("balloonProc.php", "type", "send", "sendId", rich, "receiveId", one, "balloon_count", "1");
        app.server().act("balloonProc.php", "type", "send", "sendId", rich, "receiveId", three, "balloon_count", "3");
        MyApplication.startTime = 0; // a fresh process: no call placed yet
        MainActivity main = app.signedIn("테스터", "m");
        ((ViewGroup) main.findViewById(R.id.ll_main_tab)).getChildAt(2).performClick();
        View tab = app.fragment(main, RankingFragment2.class).getView();
        ListView list = (ListView) tab.findViewById(R.id.lv_ranking);
        waitFirst(list, 2, three);
        LocalDate monday = LocalDate.now().with(DayOfWeek.MONDAY);
        assertEquals(monday + " ~ " + monday.plusDays(6), ((TextView) tab.findViewById(R.id.tv_duration)).getText().toString());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("1", ((TextView) row.findViewById(R.id.tv_rank)).getText().toString());
        assertEquals("NEW", ((TextView) row.findViewById(R.id.tv_chage_rank)).getText().toString());

        tab.findViewById(R.id.tv_last_week).performClick();
        waitFirst(list, 0, "");
        tab.findViewById(R.id.tv_today).performClick();
        waitFirst(list, 2, three);
        assertEquals(LocalDate.now().toString(), ((TextView) tab.findViewById(R.id.tv_duration)).getText().toString());
        tab.findViewById(R.id.tv_man).performClick();
        waitFirst(list, 1, rich);
        list.getAdapter().getView(0, null, list).findViewById(R.id.rl_msg_write).performClick();
        assertEquals(main.getString(R.string.same_sex_msg_stop), ShadowToast.getTextOfLatestToast());

        tab.findViewById(R.id.tv_women).performClick();
        waitFirst(list, 2, three);
        list.getAdapter().getView(0, null, list).findViewById(R.id.rl_video_req).performClick();
        app.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return app.server().act("getNotiAreaList.php", "type", "video_req_list", "id", three).optJSONArray("req_list").length() == 1;
            }
        });
        list.getAdapter().getView(1, null, list).findViewById(R.id.rl_msg_write).performClick();
        app.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return main.getSupportFragmentManager().findFragmentByTag("MsgSendDialog") != null;
            }
        });
        main.onBackPressed();
        tab.findViewById(R.id.ll_guide).performClick();
        app.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return main.getSupportFragmentManager().findFragmentByTag("RankingRewardGuideDialog") != null;
            }
        });
    }

    @Test
    public void rankChangeMarksCountFromThePreviousRank() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        String users = "[" + user("a", "0") + "," + user("b", "3") + "," + user("c", "1") + "," + user("d", "4") + "]";
        RankListAdapter adapter = new RankListAdapter(activity, users, null);
        String[] marks = new String[4];
        for (int i = 0; i < 4; i++) {
            marks[i] = ((TextView) adapter.getView(i, null, null).findViewById(R.id.tv_chage_rank)).getText().toString();
        }
        // new; 3rd → 2nd is up 1; 1st → 3rd is down 2; 4th → 4th unchanged.
        assertEquals("NEW 1 2 0", String.join(" ", marks));
    }

    private static String user(String id, String prevRank) {
        return "{ind:'1',id:'" + id + "',nickname:'" + id + "',sex:'f',age:'20',location:'',profile_msg:'',profile_img_url:'',"
                + "ulike:'0',img_confirm:'1',statevideo:'0',allow_video:'y',point:'10',prev_rank:'" + prevRank + "',latitude:'',longitude:''}";
    }
}
