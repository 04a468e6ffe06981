/*
 * Tests the group-message screen opened from the More menu. It waits until the price appears in
 * the second target option, sends to the opposite sex, and checks the points on the main screen
 * and on the server. It also checks the refusals for empty text and for a balance below the cost.
 * Only the server and toasts are consulted; no message content is read back.
 */
package com.hj.app.more;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.widget.*;

import com.hj.app.TestSupport;
import com.kkk.buddycamp.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GroupMessageActivityTest {

    @Rule
    public final TestSupport app = new TestSupport();

    /** Opens the screen as the More menu's group-message row does and waits for the price. */
    private GroupMessageActivity open(Activity main) throws Exception {
        GroupMessageActivity screen = app.start(new Intent(main, GroupMessageActivity.class));
        // The screen counts as ready only once the loaded cost shows in rb_Target2's label.
        app.waitFor(() -> ((TextView) screen.findViewById(R.id.rb_Target2)).getText().toString().contains("400P"));
        return screen;
    }

    /**
     * Polls because the text is set when an asynchronous reply arrives.
     */
    private void waitText(TextView view, String text) throws Exception {
        app.waitFor(() -> view.getText().toString().equals(text));
    }

    @Test
    public void sendsToFortyOfTheOppositeSexForTheirCost() throws Exception {
        Activity main = app.signedIn("테스터", "m");
        String man = app.server().createPeer("철수", "m", "30", 0);
        // There are 41 women, but the chosen option sends to 40, which the toast confirms.
        for (int i = 0; i < 41; i++) app.server().createPeer("민지" + i, "f", "24", 0);
        GroupMessageActivity screen = open(main);
        assertTrue(((RadioButton) screen.findViewById(R.id.rb_TargetFemale)).isChecked());
        // A male sender may target only women: the female option is preselected and the male
        // option disabled.
        assertFalse(screen.findViewById(R.id.rb_TargetMale).isEnabled());

        screen.findViewById(R.id.rb_Target2).performClick();
        ((EditText) screen.findViewById(R.id.et_Message)).setText("안녕하세요");
        screen.findViewById(R.id.tv_Send).performClick();
        // Worked example: 500 starting points minus the 400P cost leaves 100.
        waitText((TextView) main.findViewById(R.id.tv_my_point), "100");
        assertEquals("40명에게 메시지를 보냈습니다.", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
        assertEquals(100, app.server().points(app.myId()));
        // The man gets no push, so only the opposite sex was messaged.
        assertTrue(app.server().takePushes(man).isEmpty());
    }

    @Test
    public void refusesEmptyTextAndABalanceBelowTheCost() throws Exception {
        Activity main = app.signedIn("테스터", "m");
        String peer = app.server().createPeer("민지", "f", "24", 0);
        // Two balloons cost 200 of the starting 500, leaving 300, and the broadcast makes the main
        // screen show the new balance.
        app.server().act("balloonProc.php", "type", "send", "sendId", app.myId(), "receiveId", peer, "balloon_count", "2");
        main.sendBroadcast(new Intent("google1204ACT_UPDATE_MORE"));
        waitText((TextView) main.findViewById(R.id.tv_my_point), "300");
        GroupMessageActivity screen = open(main);

        // Empty text gives input_content; with text, 300 is below the 400 cost, so empty_my_point
        // shows, the screen stays and no points are taken.
        screen.findViewById(R.id.tv_Send).performClick();
        assertEquals(screen.getString(R.string.input_content), ShadowToast.getTextOfLatestToast());
        ((EditText) screen.findViewById(R.id.et_Message)).setText("안녕하세요");
        screen.findViewById(R.id.tv_Send).performClick();
        assertEquals(screen.getString(R.string.empty_my_point), ShadowToast.getTextOfLatestToast());
        app.quiet();
        assertFalse(screen.isFinishing());
        assertEquals(300, app.server().points(app.myId()));
    }
}
