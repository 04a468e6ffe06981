/*
 * Drives LoginActivity's sign-up and profile-edit screens under Robolectric against the fake
 * server the TestSupport rule runs, then checks both the screen and the account the server stores.
 * Sign-up tests reach the screen through a fresh launch with consent already given. Edit tests
 * open it from the More tab's profile row of a signed-in MainActivity. The private helpers fill
 * the form: pick taps an item in a SelectListDialog found by its fragment tag, choosePhoto answers
 * the gallery and crop intents with small image files and waits for the upload, and answer saves
 * one nickname and returns whichever refusal appears.
 */
package com.hj.app.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.hj.app.TestSupport;
import com.hj.app.common.XorCipher;
import com.hj.app.dialog.SelectListDialog;
import com.hj.app.home.fragment.MoreFragment;
import com.hj.evecams.MyApplication;
import com.kkk.buddycamp.R;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Rule
    public final TestSupport app = new TestSupport();

    /**
     * Content written into every picked and cropped image file; the gallery's file and the crop's
     * output get the same bytes.
     */
    private static final byte[] JPEG = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9};

    @Test
    public void newUserSignsUpWithPhotoIntoMainScreen() throws Exception {
        LoginActivity login = signUpScreen();
        ((EditText) login.findViewById(R.id.et_nickname)).setText("새친구\uD83D\uDE00");
        login.findViewById(R.id.tv_women).performClick();
        // Age item 5 is shown as 25 here, and item 10 is stored as 30 in the edit test, so the
        // items run one year apart.
        pick(login, R.id.ll_select_age, "SELECT_AGE", 5);
        // Message item 1 is the one stored as profile_msg and checked further down.
        pick(login, R.id.ll_select_msg, "SELECT_MSG", 1);
        assertEquals("25" + login.getString(R.string.years), ((TextView) login.findViewById(R.id.tv_age)).getText().toString());
        // A photo has to be uploaded before saving, because the save refuses a form without one
        // (see the refusal test).
        choosePhoto(login);

        login.findViewById(R.id.rl_save).performClick();
        // A complete form ends on MainActivity; the account is then read back through login.php
        // with the device's id.
        assertEquals(MainActivity.class.getName(), app.startedFrom(login).getComponent().getClassName());
        assertEquals("새친구", MyApplication.getNickname());
        JSONObject account = app.server().act("login.php", "id", app.myId());
        assertEquals("새친구", account.getString("nickname"));
        // Tapping tv_women is stored as sex "f".
        assertEquals("f", account.getString("sex"));
        assertEquals("25", account.getString("age"));
        assertEquals("대화해요", account.getString("profile_msg"));
        assertTrue(account.getString("profile_img_url").contains("/api/upload/"));
    }

    @Test
    public void installReferrerIsLoggedAndSignUpSendsItAsPid() throws Exception {
        // Peer whose id, passed through XorCipher.encrypt, travels as the referrer extra of the
        // install-referrer broadcast aimed at this package.
        String sharer = app.server().createPeer("친구", "f", "24", 0);
        app.context().sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.context().getPackageName())
                .putExtra("referrer", XorCipher.encrypt(sharer)));
        // The broadcast is handled asynchronously, so the test waits until the application reports
        // the decrypted id as its pid.
        app.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return sharer.equals(MyApplication.getPid());
            }
        });
        // The first request the server recorded already carries the pid, so the referrer is sent
        // before any sign-up.
        assertEquals(sharer, app.server().records().get(0).get("pid"));

        LoginActivity login = signUpScreen();
        ((EditText) login.findViewById(R.id.et_nickname)).setText("새친구");
        login.findViewById(R.id.tv_man).performClick();
        pick(login, R.id.ll_select_age, "SELECT_AGE", 0);
        pick(login, R.id.ll_select_msg, "SELECT_MSG", 0);
        login.findViewById(R.id.rl_save).performClick();
        assertEquals(MainActivity.class.getName(), app.startedFrom(login).getComponent().getClassName());
        // Both sides of the reward get a history record: the new user's first entry names the
        // sharer in its memo, and the sharer's first entry names the new user.
        JSONObject history = app.server().act("pointProc.php", "type", "get_history", "myId", app.myId(), "page", "0");
        assertEquals(sharer, history.getJSONArray("data").getJSONObject(0).getString("memo"));
        assertEquals(500, app.server().points(sharer)); // the share reward the More tab promises
        history = app.server().act("pointProc.php", "type", "get_history", "myId", sharer, "page", "0");
        assertEquals(app.myId(), history.getJSONArray("data").getJSONObject(0).getString("memo"));
    }

    @Test
    public void signUpKeepsTheNicknameRuleAndShowsTheServersRefusals() throws Exception {
        // This account already owns the nickname that a later save uses, so that save must be
        // refused.
        app.server().createPeer("기존회원", "f", "30", 0);
        LoginActivity login = signUpScreen();
        EditText nickname = (EditText) login.findViewById(R.id.et_nickname);
        // Each save stops at the first broken rule and shows it as a toast: nickname length first,
        // then the age and message pickers, then the photo.
        nickname.setText("ab");
        login.findViewById(R.id.rl_save).performClick();
        assertEquals(login.getString(R.string.input_nickname_min_3), ShadowToast.getTextOfLatestToast());
        // Two emoji are four UTF-16 chars, above the minimum of three, yet the save leaves the
        // field empty, so emoji are removed rather than counted.
        nickname.setText("\uD83D\uDE00\uD83D\uDE00");
        login.findViewById(R.id.rl_save).performClick();
        assertEquals("", nickname.getText().toString());
        nickname.setText("새친구");
        login.findViewById(R.id.rl_save).performClick();
        assertEquals(login.getString(R.string.please_select), ShadowToast.getTextOfLatestToast());
        pick(login, R.id.ll_select_age, "SELECT_AGE", 0);
        pick(login, R.id.ll_select_msg, "SELECT_MSG", 0);
        login.findViewById(R.id.rl_save).performClick();
        assertEquals("프로필사진을 선택해주세요.", ShadowToast.getTextOfLatestToast());

        // Once a gender is tapped, saving reaches the server's nickname check, whose refusals come
        // back as dialogs during sign-up.
        login.findViewById(R.id.tv_man).performClick();
        assertEquals(login.getString(R.string.text_nickname_already_exist), answer(login, "기존회원"));
        assertEquals(login.getString(R.string.text_nickname_has_block_word), answer(login, "관리자님"));
        // Neither refused save created an account: the server reports fail for register info on
        // the device id.
        assertEquals("fail", app.server().act("accountProc.php", "type", "getregisterinfo", "id", app.myId()).optString("result"));
    }

    @Test
    public void profileEditFromMoreTabSavesNewNicknameAgeAndPhoto() throws Exception {
        MainActivity main = app.signedIn("테스터", "m");
        MoreFragment more = new MoreFragment();
        final LoginActivity edit = editFrom(main, more);
        // The edit screen is prefilled from the signed-in account, and its back button is visible
        // here.
        assertEquals("테스터", ((EditText) edit.findViewById(R.id.et_nickname)).getText().toString());
        assertEquals("반가워요", ((TextView) edit.findViewById(R.id.tv_msg)).getText().toString());
        assertEquals(View.VISIBLE, edit.findViewById(R.id.rl_back).getVisibility());
        // Gender is fixed once the account exists: the tap only brings a toast, and sex stays "m"
        // after saving.
        edit.findViewById(R.id.tv_women).performClick();
        assertEquals(edit.getString(R.string.change_no_gender), ShadowToast.getTextOfLatestToast());

        // In edit mode the upload itself updates the account: the server and MyApplication hold
        // the new url before the save button is pressed.
        choosePhoto(edit);
        String url = app.server().act("accountProc.php", "type", "get_profile_info", "id", app.myId()).getString("profile_img_url");
        assertTrue(url.contains("/api/upload/"));
        assertEquals(url, MyApplication.getProfileImageUrl());
        ((EditText) edit.findViewById(R.id.et_nickname)).setText("새이름");
        pick(edit, R.id.ll_select_age, "SELECT_AGE", 10);
        edit.findViewById(R.id.rl_save).performClick();
        // The screen finishes only after the server has answered the save, so the test waits for
        // that before reading the toast.
        app.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return edit.isFinishing();
            }
        });
        assertEquals(edit.getString(R.string.profile_edit_success), ShadowToast.getTextOfLatestToast());
        JSONObject account = app.server().act("accountProc.php", "type", "get_profile_info", "id", app.myId());
        assertEquals("새이름", account.getString("nickname"));
        // Age item 10 is stored as "30".
        assertEquals("30", account.getString("age"));
        assertEquals("m", account.getString("sex"));
        // Delivers the edit screen's OK result to MainActivity; the More tab then refreshes and
        // shows the new nickname.
        shadowOf(main).receiveResult(edit.getIntent(), Activity.RESULT_OK, null);
        assertEquals("새이름", ((TextView) more.getView().findViewById(R.id.tv_nickname)).getText().toString());
    }

    @Test
    public void profileEditRefusesTakenOrBlockedNickname() throws Exception {
        app.server().createPeer("기존회원", "f", "30", 0);
        LoginActivity edit = editFrom(app.<MainActivity>signedIn("테스터", "m"), new MoreFragment());
        assertEquals(edit.getString(R.string.text_nickname_already_exist), answer(edit, "기존회원"));
        assertEquals(edit.getString(R.string.text_nickname_has_block_word), answer(edit, "관리자님"));
        // Both refusals leave the server's account, the local nickname and the open screen as they
        // were.
        assertEquals("테스터", app.server().act("accountProc.php", "type", "get_profile_info", "id", app.myId()).getString("nickname"));
        assertEquals("테스터", MyApplication.getNickname());
        assertFalse(edit.isFinishing());
    }

    /** The More tab's profile row opens the edit screen. */
    private LoginActivity editFrom(MainActivity main, MoreFragment more) throws Exception {
        // commitNow attaches the More tab at once, so its view and profile row exist for the click
        // on the next line.
        main.getSupportFragmentManager().beginTransaction().add(android.R.id.content, more).commitNow();
        more.getView().findViewById(R.id.ll_pro_edit).performClick();
        return app.next(main);
    }

    /** Saves with this nickname and returns the answer shown: a dialog's message (sign-up) or a toast (edit). */
    private String answer(LoginActivity login, String nickname) throws Exception {
        ((EditText) login.findViewById(R.id.et_nickname)).setText(nickname);
        // Remembered so that a dialog raised by this save can be told apart from one left over
        // from earlier.
        final AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        // Cleared so that a toast from an earlier step is not taken for this save's answer.
        ShadowToast.reset();
        login.findViewById(R.id.rl_save).performClick();
        app.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
                // Done when a toast appears or a new dialog other than a progress dialog shows;
                // the progress dialog shown while the server is asked must not count as the
                // answer.
                return ShadowToast.getTextOfLatestToast() != null || latest != before && !(latest instanceof ProgressDialog);
            }
        });
        String toast = ShadowToast.getTextOfLatestToast();
        return toast != null ? toast : shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** A new device, consent given on an earlier launch: the start chain opens sign-up. */
    private LoginActivity signUpScreen() throws Exception {
        // Consent is marked as already given, so the launch chain passes the agreement step and
        // next returns the sign-up screen.
        app.consentGiven();
        return app.next(app.launch());
    }

    /** Opens a picker row and taps the item at index in its SelectListDialog. */
    private void pick(LoginActivity login, int row, String tag, int index) {
        login.findViewById(row).performClick();
        // Idling the main looper lets the dialog fragment attach, so its view and item list exist.
        shadowOf(Looper.getMainLooper()).idle();
        SelectListDialog list = (SelectListDialog) login.getSupportFragmentManager().findFragmentByTag(tag);
        ((ViewGroup) list.getView().findViewById(R.id.ll_ItemList)).getChildAt(index).findViewById(R.id.ll_item).performClick();
        // Idled again so the chosen item reaches the screen's fields before the caller checks or
        // saves.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Gallery, then crop, as those apps answer; waits for the upload. */
    private void choosePhoto(LoginActivity login) throws Exception {
        login.findViewById(R.id.iv_profile_camera).performClick();
        // The first item of the source dialog is taken as the gallery, whose request is the next
        // started activity.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent gallery = shadowOf(login).getNextStartedActivity();
        ContentValues image = new ContentValues();
        image.put(MediaStore.Images.Media.DISPLAY_NAME, "picture.jpg");
        // A MediaStore row is inserted so that its DATA column names a real file path, which gets
        // the image bytes.
        Uri uri = login.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, image);
        Cursor row = login.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
        row.moveToFirst();
        write(new File(row.getString(0)));
        row.close();
        Thread.sleep(1000); // picking takes a moment: the crop file's name (a time to the second) differs from the capture's
        shadowOf(login).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(uri));

        Intent crop = shadowOf(login).getNextStartedActivity();
        // Choosing a picture leads straight to a crop request.
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        // The crop's output extra names the file the app reads back, so the image is written there
        // as a crop app would.
        write(new File(((Uri) crop.getParcelableExtra("output")).getPath()));
        shadowOf(login).receiveResult(crop, Activity.RESULT_OK, new Intent());
        app.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The dialog shown during the upload closes when it ends, so its closing marks the
                // photo as saved.
                return !ShadowDialog.getLatestDialog().isShowing();
            }
        });
    }

    private static void write(File file) throws Exception {
        // The target folder may not exist yet in the test file system, so it is created first.
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(JPEG);
        }
    }
}
