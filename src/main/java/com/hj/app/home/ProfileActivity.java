/*
 * Shows another user's profile. The launching Intent supplies the peer's id, image URL, confirm
 * flag, nickname, sex and age, which setupViews draws at once; loadProfile then fetches the peer's
 * review list and status through ApiClient and fills in distance, state message, active time,
 * scores and, for a female peer, the review rows. Every ApiClient callback goes back through
 * runOnUiThread before it touches views or the shared string fields that updateStatus and the
 * dialog launchers read. The more-menu popup leads to block, report or add-friend requests, and
 * report passes its data through static AppConfig fields that showReportDialog and reportUser read
 * back. The message and video-call dialogs are added as fragments under tags, and onBackPressed
 * removes those before the activity itself closes.
 */
package com.hj.app.home;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.hj.app.api.ApiClient;
import com.hj.app.api.ResponseCallback;
import com.hj.app.base.BaseActivity;
import com.hj.app.common.CommonUtils;
import com.hj.app.dialog.MessageSendDialog;
import com.hj.app.dialog.ProfileDialog;
import com.hj.app.dialog.ReportDialog;
import com.hj.app.dialog.UserActionPopup;
import com.hj.app.model.UserProfile;
import com.hj.evecams.AppConfig;
import com.hj.evecams.MyApplication;
import com.kkk.buddycamp.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileActivity extends BaseActivity implements View.OnClickListener {

    private ImageView profileImage;
    private TextView nicknameAgeView, stateMessageView, activeTimeView, distanceView, videoCallPointView, videoCallScoreView;
    private LinearLayout reviewArea;
    /**
     * Filled by loadProfile, which clears it before each parse, and read by addReviews; nothing
     * else in this class changes it.
     */
    private ArrayList<UserProfile> reviews = new ArrayList<>();
    private UserActionPopup moreMenu;

    /**
     * The first six values come from the Intent in onCreate and the rest from the review-list
     * response; distance holds one-decimal kilometre text such as "2.3", or null when it cannot be
     * worked out.
     */
    private String peerId, profileImgUrl, confirm, nickname, sex, age, stateMessage, distance, activeTime, address, allowVideo, allScore;

    /**
     * Set in onCreate and cleared in onDestroy, so getInstance returns null before any profile
     * screen is created and after it is destroyed.
     */
    private static ProfileActivity instance = null;

    public static ProfileActivity getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        instance = this;
        Intent intent = getIntent();
        peerId = intent.getStringExtra("peer_id");
        profileImgUrl = intent.getStringExtra("profile_img_url");
        confirm = intent.getStringExtra("confirm");
        nickname = intent.getStringExtra("nickname");
        sex = intent.getStringExtra("sex");
        age = intent.getStringExtra("age");

        // setupViews must run before loadProfile, because the response handler writes into the
        // TextViews and the reviewArea that setupViews looks up.
        setupViews();
        loadProfile();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        instance = null;
    }
    @Override
    public void onBackPressed() {
        // The message dialog is checked first, so when both dialogs are open one back press
        // removes only the message dialog and a second press removes the profile dialog.
        if(this.getSupportFragmentManager().findFragmentByTag("MsgSendDialog") != null){
            dismissFragment("MsgSendDialog");
        }else if(this.getSupportFragmentManager().findFragmentByTag("PopupProfileDialog") != null){
            dismissFragment("PopupProfileDialog");
        }else {
            super.onBackPressed();
        }
    }

    /**
     * Removes the fragment found under the given tag in a transaction of its own; both callers
     * first check that a fragment with that tag exists.
     */
    private void dismissFragment(String tag) {
        android.support.v4.app.Fragment f = getSupportFragmentManager().findFragmentByTag(tag);
        FragmentTransaction transaction  = getSupportFragmentManager().beginTransaction();
        transaction.remove(f);
        transaction.commit();
    }

    private void setupViews() {

        moreMenu = new UserActionPopup(this);
        // Any action other than block or report is treated as add-friend.
        moreMenu.setActionListener(new UserActionPopup.ActionListener() {
            @Override
            public void onActionSelected(UserActionPopup.ActionType actionType) {
                if(actionType == UserActionPopup.ActionType.block) {
                    confirmBlock(MyApplication.getAppKey(ProfileActivity.this), peerId);
                } else if(actionType == UserActionPopup.ActionType.report) {
                    // Report data travels through static AppConfig fields, not parameters.
                    // reportUser later sends these together with AppConfig.reportText and
                    // AppConfig.reportCategory; this class sets neither of those two, except that
                    // it turns an empty reportText into "".
                    AppConfig.appKey = MyApplication.getAppKey(ProfileActivity.this);
                    AppConfig.myNickname = MyApplication.getNickname();
                    AppConfig.mySex = MyApplication.getSex();
                    AppConfig.peerId = peerId;
                    AppConfig.peerNickname = nickname;
                    AppConfig.peerSex = sex;
                    AppConfig.roomId = "PROFILE";
                    AppConfig.progressTime = "0";
                    AppConfig.mode = "profile";
                    showReportDialog(ProfileActivity.this);
                } else {
                    addFriend();
                }
            }
        });

        // All four clickable views send their clicks to onClick in this activity, which switches
        // on the view id.
        findViewById(R.id.rl_back).setOnClickListener(this);
        findViewById(R.id.fl_message).setOnClickListener(this);
        findViewById(R.id.fl_more).setOnClickListener(this);
        findViewById(R.id.bn_video_call).setOnClickListener(this);

        profileImage = (ImageView) findViewById(R.id.iv_profile);
        nicknameAgeView = (TextView) findViewById(R.id.tv_nickname_age);
        activeTimeView = (TextView) findViewById(R.id.tv_act_time);
        distanceView = (TextView) findViewById(R.id.tv_distance);
        stateMessageView = (TextView) findViewById(R.id.tv_state_message);
        videoCallPointView = (TextView) findViewById(R.id.tv_video_call_point);
        videoCallScoreView = (TextView) findViewById(R.id.tv_video_call_score);

        // No URL gives the default icon. A confirm value of "0" shows the ic_review image instead
        // of the photo. Otherwise Picasso loads the URL, fitted and centre-cropped to the view,
        // and shows the default icon until it arrives.
        if (TextUtils.isEmpty(profileImgUrl)) {
            profileImage.setImageResource(R.mipmap.ic_profile_default);
        } else {
            if(confirm.equals("0")){
                profileImage.setImageResource(R.mipmap.ic_review);
            } else {
                Picasso.get().load(Uri.parse(profileImgUrl)).fit().centerCrop()
                        .placeholder(R.mipmap.ic_profile_default)
                        .into(profileImage);
            }
        }

        // For example, nickname "abc" and age "25" give "abc, 25".
        nicknameAgeView.setText(nickname + ", " + age);
        // At this point stateMessage and distance are still null, so the state text is empty and
        // distance reads unknown until loadProfile's response calls updateStatus again.
        updateStatus();

        reviewArea = (LinearLayout) findViewById(R.id.ll_recent_review_area);

    }

    /**
     * Inflates one item_review_list row per parsed review and appends it to reviewArea after any
     * rows already there. Each row shows the default avatar and a masked title whatever the
     * reviewer's image and nickname are, and it fills only the review text, the call length, the
     * date and the star rating.
     */
    private void addReviews() {

        for(int n = 0; n < reviews.size(); n++) {

            // n starts at 0, so indexes 0 through 20 are shown; a list of 30 reviews gets its
            // first 21 rows.
            if(n > 20) {
                break;
            }

            UserProfile profile = reviews.get(n);

            View view = View.inflate(this, R.layout.item_review_list, null);
            reviewArea.addView(view);

            ImageView profileView = (ImageView) view.findViewById(R.id.iv_profile);
            profileView.setImageResource(R.mipmap.ic_profile_default);

            TextView titleView = (TextView) view.findViewById(R.id.tv_title);
            titleView.setText("*****");

            // An empty review hides the content line.
            if(TextUtils.isEmpty(profile.review)) {
                view.findViewById(R.id.tv_content).setVisibility(View.GONE);
            } else {
                view.findViewById(R.id.tv_content).setVisibility(View.VISIBLE);
                TextView contentView = (TextView) view.findViewById(R.id.tv_content);
                contentView.setText(profile.review);
            }

            // seconds must be an integer string, otherwise parseInt
            // throws NumberFormatException. For example, 125 shows "02:05". Minutes are not capped
            // at 59, so 3725 shows "62:05".
            int constTime = Integer.parseInt(profile.seconds);
            int minuteTime = constTime / 60;
            int secondTime = constTime % 60;

            TextView timeView = (TextView) view.findViewById(R.id.tv_time);
            String strTime = String.format("%02d:%02d", minuteTime, secondTime);
            timeView.setText(strTime);

            TextView beforeView = (TextView) view.findViewById(R.id.tv_before);
            // The "wdate" value is shown as is.
            beforeView.setText(profile.writeDate);

            RatingBar ratingView = (RatingBar) view.findViewById(R.id.rtb_value);
            // rating was parsed from the "stars" string in loadProfile.
            ratingView.setRating(profile.rating);

        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_back:
                finish();
                break;

            case R.id.fl_message:
                showMessageDialog();
                break;

            case R.id.fl_more:
                // The more menu opens only when the viewed profile is not the user's own, judged
                // by comparing the user's app key with peerId; on the user's own profile the tap
                // does nothing.
                if(!MyApplication.getAppKey(this).equals(peerId)) {
                    moreMenu.showAtAnchor(R.id.fl_more);
                }
                break;

            // The button does not place a call directly; it opens ProfileDialog with the profile
            // data.
            case R.id.bn_video_call:
                showVideoCallDialog();
                break;

        }
    }

    /**
     * Refreshes the state message and distance from the fields. A distance that is null, blank or
     * the text "null" in any case shows the unknown string; otherwise "3.4" becomes "3.4km". A
     * null stateMessage leaves the state text empty.
     */
    private void updateStatus() {

        stateMessageView.setText(stateMessage);

        if(distance == null || distance.trim().length() < 1 || distance.toLowerCase().equals("null")) {
            distanceView.setText(R.string.unknown);
        } else {
            distanceView.setText(distance + "km");
        }
    }

    /**
     * Opens ProfileDialog under the tag "PopupProfileDialog", which onBackPressed looks for.
     * index is always empty here.
     */
    private void showVideoCallDialog() {
        FragmentTransaction transaction  = getSupportFragmentManager().beginTransaction();

        ProfileDialog profileDialog = new ProfileDialog();
        // Only values loaded so far are passed; if the review-list response has not arrived yet,
        // distance, content and location are still null.
        profileDialog.peerId = peerId;
        profileDialog.profileImgUrl = profileImgUrl;
        profileDialog.nickname = nickname;
        profileDialog.sex = sex;
        profileDialog.age = age;
        profileDialog.index = "";
        profileDialog.confirm = confirm;
        profileDialog.distance = distance;
        profileDialog.content = stateMessage;
        profileDialog.location = address;

        transaction.add(R.id.dl_content_bg, profileDialog, "PopupProfileDialog");
        transaction.commit();
    }

    /**
     * Refuses with a toast when the user's own sex equals the peer's. Otherwise it adds
     * MessageSendDialog under the tag that onBackPressed looks for, with the message price from
     * MyApplication as needPoint.
     */
    private void showMessageDialog() {
        if(MyApplication.getSex().equals(sex)) {
            Toast.makeText(this, getResources().getString(R.string.same_sex_msg_stop),
                    Toast.LENGTH_SHORT).show();
            return;
        }

        FragmentTransaction transaction  = getSupportFragmentManager().beginTransaction();

        MessageSendDialog messageSendDailog = new MessageSendDialog();
        messageSendDailog.peerId = peerId;
        messageSendDailog.nickname = nickname;
        messageSendDailog.sex = sex;
        messageSendDailog.age = age;
        messageSendDailog.needPoint = MyApplication.getMsgPrice();
        messageSendDailog.distance = distance;
        messageSendDailog.profileImageUrl = profileImgUrl;
        messageSendDailog.confirm = confirm;

        transaction.add(R.id.dl_content_bg, messageSendDailog, "MsgSendDialog");
        transaction.commit();
    }

    /**
     * Shows the loading indicator, asks for the peer's review list and handles the reply on the UI
     * thread. A successful body is parsed into reviews, distance, the status fields and the
     * scores. A missing key or bad JSON stops the parse at that point and shows the exception
     * message in a toast, and any fields already set keep their new values. A failed request shows
     * fail_to_connect.
     */
    private void loadProfile() {
        showLoading();
        ApiClient apiClient = new ApiClient(this);
        apiClient.getReviewList(peerId, new ResponseCallback() {
            @Override
            public void onResponseResult(final boolean success, final String body) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The loading indicator closes first, whatever the outcome, so every path
                        // below ends the loading state started in loadProfile.
                        closeLoading();
                        if(success) {
                            try {
                                // Cleared before parsing so that the list holds only this
                                // response's reviews.
                                reviews.clear();
                                JSONObject result = new JSONObject(body);
                                JSONArray array = result.getJSONArray("reviewList");
                                for(int n = 0; n < array.length(); n++) {
                                    JSONObject item = array.getJSONObject(n);

                                    UserProfile reviewItem = new UserProfile();
                                    reviewItem.reviewerId = item.getString("id");
                                    reviewItem.nickname = item.getString("nickname");
                                    reviewItem.profileImgUrl = item.getString("pro_img_url");
                                    // stars arrives as a string and is parsed to a float; "4.5"
                                    // gives 4.5f.
                                    reviewItem.rating = Float.parseFloat(item.getString("stars"));
                                    reviewItem.review = item.getString("review");
                                    reviewItem.seconds = item.getString("seconds");
                                    reviewItem.writeDate = item.getString("wdate");
                                    reviews.add(reviewItem);
                                }

                                String myLatitude = MyApplication.getLatitude();
                                String myLongitude = MyApplication.getLongitude();
                                // getString throws JSONException when "lati" or "long" is absent,
                                // which skips every status field below.
                                String peerLatitude = result.getString("lati");
                                String peerLongitude = result.getString("long");

                                // Without the user's own coordinates or the peer's "lati" and "long"
                                // (a peer with no stored location), distance is null and shows as unknown.
                                if(myLatitude == null || myLatitude.length() < 1 || myLongitude == null || myLongitude.length() < 1) {
                                    distance = null;
                                } else if(peerLatitude == null || peerLatitude.length() < 1 ||
                                        peerLongitude == null || peerLongitude.length() < 1) {
                                    distance = null;
                                } else {
                                    // The result of distanceMeters is divided by 1000 and
                                    // formatted with one decimal, so 2345 gives "2.3", to which
                                    // updateStatus adds "km". The format uses the default locale,
                                    // so the decimal separator follows the device setting.
                                    float dist = CommonUtils.distanceMeters(
                                            Double.valueOf(myLatitude),
                                            Double.valueOf(myLongitude),
                                            Double.valueOf(peerLatitude),
                                            Double.valueOf(peerLongitude)) / 1000.0f;

                                    distance = String.format("%.01f", dist);
                                }

                                stateMessage = result.getString("msg");
                                address = result.getString("addr");
                                activeTime = result.getString("before");
                                allowVideo = result.getString("allow_video");
                                allScore = result.getString("all_score");

                                // The "avg" value is shown exactly as received.
                                videoCallPointView.setText(result.getString("avg"));

                                // The all_score total is shown only for a female peer; any other
                                // sex value shows a masked "*****".
                                if(sex.equals("f")){
                                    videoCallScoreView.setText(allScore);
                                }else{
                                    videoCallScoreView.setText("*****");
                                }

                                // A blank "before" value shows the unknown string in place of the
                                // last active time.
                                if(activeTime == null || activeTime.trim().length() < 1) {
                                    activeTimeView.setText(R.string.unknown);
                                } else {
                                    activeTimeView.setText(activeTime);
                                }

                                // Runs again now that distance and stateMessage hold the loaded
                                // values.
                                updateStatus();
                                // Review rows are built only for a female peer; for anyone else
                                // reviews is still filled but never shown.
                                if(sex.equals("f")){
                                    addReviews();
                                }

                            } catch (JSONException e) {
                                Toast.makeText(ProfileActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(ProfileActivity.this,
                                    getResources().getString(R.string.fail_to_connect), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
    }

    /**
     * Shows ReportDialog. On report, it defaults reportText and starts reportUser, then dismisses
     * the dialog without waiting, since the request finishes asynchronously and reports its own
     * outcome by toast. Cancel does nothing.
     */
    public void showReportDialog(final Context context) {
        new ReportDialog(context, new ReportDialog.ReportListener() {

            @Override
            public void onReport(ReportDialog dlg) {

                // 内容が空欄の場合は空文字セットする。
                if(AppConfig.reportText == null || AppConfig.reportText.length() < 1) {
                    AppConfig.reportText = "";
                }

                // 通報処理を走らせる。
                reportUser(context);
                dlg.dismiss();

            }

            @Override
            public void onCancel() {

            }
        }).show();
    }

    /**
     * Sends the report built from the AppConfig fields that the report branch in setupViews set. A
     * "result" of "success" shows report_success, any other result value is shown as the raw toast
     * text, bad JSON shows the exception message and a failed request shows fail_to_connect.
     */
    private void reportUser(final Context context) {

        showLoading();

        ApiClient apiClient = new ApiClient(context);
        apiClient.insertChatReport(
                AppConfig.appKey, AppConfig.myNickname, AppConfig.mySex,
                AppConfig.peerId, AppConfig.peerNickname, AppConfig.peerSex,
                AppConfig.reportText, AppConfig.reportCategory,
                AppConfig.roomId, AppConfig.progressTime, AppConfig.mode,
                new ResponseCallback() {

                    @Override
                    public void onResponseResult(final boolean success, final String body) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                closeLoading();
                                if (success) {
                                    try {
                                        JSONObject result = new JSONObject(body);
                                        String isSuccess = result.getString("result");
                                        if ("success".equals(isSuccess)) {
                                            Toast.makeText(context, R.string.report_success, Toast.LENGTH_SHORT).show();
                                        } else {
                                            Toast.makeText(context, result.getString("result"), Toast.LENGTH_SHORT).show();
                                        }

                                    } catch (JSONException e) {
                                        Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
                                    }
                                } else {
                                    Toast.makeText(context, R.string.fail_to_connect, Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }
                });
    }

    /**
     * Asks for confirmation first; only OK calls blockUser, and that call passes silent as false
     * so the loading indicator and result toasts appear.
     */
    private void confirmBlock(final String appKey, final String peerId) {

        new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT)
                .setTitle(getResources().getString(R.string.alarm))
                .setMessage(getResources().getString(R.string.ask_block_user))
                .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        blockUser(appKey, peerId, false);
                    }
                })
                .setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .show();
    }

    /**
     * With silent true, no loading indicator is shown and the response is ignored entirely. With
     * silent false, the reply ends the loading state and shows added_to_block on "success",
     * nothing for any other result value, the exception message for bad JSON, or fail_to_connect
     * when the request fails.
     */
    private void blockUser(String appKey, String peerId, final boolean silent) {

        if(!silent) {
            showLoading();
        }

        ApiClient apiClient = new ApiClient(this);
        apiClient.blockFriend(appKey, peerId, new ResponseCallback() {

            @Override
            public void onResponseResult(final boolean success, final String body) {

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A silent call never called showLoading, so returning before closeLoading
                        // keeps the two balanced.
                        if(silent) {
                            return;
                        }
                        closeLoading();
                        if (success) {
                            try {
                                JSONObject result = new JSONObject(body);
                                String isSuccess = result.getString("result");
                                if ("success".equals(isSuccess)) {
                                    Toast.makeText(ProfileActivity.this, R.string.added_to_block, Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                Toast.makeText(ProfileActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(ProfileActivity.this,
                                    getResources().getString(R.string.fail_to_connect), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
    }

    /**
     * Sends an add-friend request for the user's app key and peerId. Any result other than
     * "success" is shown as already_reg_friend, so a refusal of any kind reads as already
     * registered.
     */
    private void addFriend() {

        showLoading();

        ApiClient apiClient = new ApiClient(this);
        apiClient.addFriend(MyApplication.getAppKey(this), peerId,
                new ResponseCallback() {
                    @Override
                    public void onResponseResult(final boolean success, final String body) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                closeLoading();

                                if(success) {
                                    try {
                                        JSONObject result = new JSONObject(body);
                                        String isSuccess = result.getString("result");
                                        if ("success".equals(isSuccess)) {
                                            Toast.makeText(ProfileActivity.this,
                                                    getResources().getString(R.string.success_reg_friend), Toast.LENGTH_SHORT).show();
                                        } else {
                                            Toast.makeText(ProfileActivity.this,
                                                    getResources().getString(R.string.already_reg_friend), Toast.LENGTH_SHORT).show();
                                        }

                                    } catch (JSONException e) {
                                        Toast.makeText(ProfileActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                                    }
                                } else {
                                    Toast.makeText(ProfileActivity.this,
                                            getResources().getString(R.string.fail_to_connect), Toast.LENGTH_SHORT).show();
                                }
                            }
                        });

                    }
                });

    }
}
