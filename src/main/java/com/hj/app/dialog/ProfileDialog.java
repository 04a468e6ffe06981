/*
 * A full-screen dialog fragment that shows a peer's profile and offers a favourite toggle, a full
 * profile page, and video or audio calls. The caller fills the public string fields before the
 * dialog is shown. onCreateView sets up the views and then calls loadProfileStats, whose response
 * fills in the like count, rating, badge and favourite state. The favourite toggle sends a like or
 * an unlike request depending on the favourited flag. It then adjusts the count shown in
 * likeCountView, which is the only place the count is kept. Leaving the dialog through close, the
 * profile page or a call always goes through resetSession, which clears AppConfig.currentProfileId
 * and dismisses the dialog.
 */
package com.hj.app.dialog;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatDialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.hj.app.api.ApiClient;
import com.hj.app.api.ResponseCallback;
import com.hj.app.base.BaseActivity;
import com.hj.app.home.MainActivity;
import com.hj.app.home.ProfileActivity;
import com.hj.evecams.AppConfig;
import com.hj.evecams.MyApplication;
import com.kkk.buddycamp.R;
import com.squareup.picasso.Picasso;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileDialog extends AppCompatDialogFragment {
    /**
     * Fields default to empty strings, so the equals calls below work unless a caller sets one to
     * null.
     */
    public String peerId = "";
    public String profileImgUrl = "";
    public String nickname = "";
    public String sex = "";
    public String age = "";
    public String index = "";
    public String confirm = "";
    public String distance = "";
    public String content = "";
    public String location = "";
    /**
     * Views kept as fields because callbacks and updateFavouriteView change them after
     * onCreateView returns.
     */
    TextView favouriteText;
    ImageView favouriteIcon;
    /**
     * Whether the user has already favourited this peer. It picks like or unlike on each tap and
     * drives the heart's style. It starts false and is then set from the server.
     */
    boolean favourited;
    /**
     * The like count exists only as this view's text; increments, decrements and the extras for
     * other screens parse or copy it from here.
     */
    TextView likeCountView;

    TextView videoCallPointView;
    TextView videoCallScoreView;
    ImageView badgeView;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        RelativeLayout layout = new RelativeLayout(this.getActivity());
        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The no-title feature must be requested before
        // setContentView.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(layout);
        // Set after the content, so the white window fills the screen.
        dialog.getWindow().setLayout(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.dialog_popup_profile, container, false);
        // The close button only clears the session and dismisses the dialog.
        root.findViewById(R.id.fl_close).setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ProfileDialog.this.closeProfile();
            }
        });

        this.favouriteText = (TextView) root.findViewById(R.id.tv_favourite);
        this.favouriteIcon = (ImageView) root.findViewById(R.id.iv_favourite);

        // Tapping the favourite area first refuses the user's own profile and then a peer of the
        // same sex, each with a fixed toast. After that it sends a like request if the peer is not
        // yet favourited, or an unlike request if it is.
        root.findViewById(R.id.ll_favourite_add).setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ProfileDialog.this.peerId.equals(MyApplication.getAppKey(ProfileDialog.this.getActivity()))) {
                    Toast.makeText(ProfileDialog.this.getActivity(), "\ubcf8\uc778\uc740 \ucc1c \ud560 \uc218 \uc5c6\uc2b5\ub2c8\ub2e4.", Toast.LENGTH_SHORT).show();
                    return;
                } else if (MyApplication.getSex().equals(ProfileDialog.this.sex)) {
                    Toast.makeText(ProfileDialog.this.getActivity(), "\ub3d9\uc131\ub07c\ub9ac \ucc1c \ud560 \uc218 \uc5c6\uc2b5\ub2c8\ub2e4.", Toast.LENGTH_SHORT).show();
                    return;
                }

                // The loading indicator is shown before each request and closed on the UI thread
                // in its callback.
                if (!ProfileDialog.this.favourited) {
                    ((BaseActivity) ProfileDialog.this.getActivity()).showLoading();
                    ApiClient apiClient = new ApiClient(ProfileDialog.this.getActivity());
                    apiClient.setUserLike(MyApplication.getAppKey(ProfileDialog.this.getActivity()), ProfileDialog.this.peerId, new ResponseCallback() {
                        @Override
                        public void onResponseResult(final boolean success, final String responseBody) {
                            ProfileDialog.this.getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ((BaseActivity) ProfileDialog.this.getActivity()).closeLoading();
                                    if (success) {
                                        try {
                                            JSONObject json = new JSONObject(responseBody);
                                            if ("success".equals(json.getString("result"))) {
                                                // Adds one to the displayed count only when the
                                                // result is "success"; for example "12" becomes
                                                // "13".
                                                int r = Integer.parseInt(ProfileDialog.this.likeCountView.getText().toString());
                                                r = r + 1;

                                                ProfileDialog.this.likeCountView.setText("" + r);
                                            }
                                            // The flag is set to true and the heart redrawn once
                                            // the response parses, whatever its "result" says.
                                            ProfileDialog.this.favourited = true;
                                            ProfileDialog.this.updateFavouriteView();
                                        } catch (JSONException e) {
                                            Toast.makeText(ProfileDialog.this.getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
                                        }
                                    } else {
                                        // A request that did not succeed at all shows the
                                        // connection-failure text with "1" appended.
                                        Toast.makeText(ProfileDialog.this.getActivity(), ProfileDialog.this.getResources().getString(R.string.fail_to_connect) + "1", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                        }
                    });
                } else {
                    ((BaseActivity) ProfileDialog.this.getActivity()).showLoading();
                    ApiClient apiClient = new ApiClient(ProfileDialog.this.getActivity());
                    apiClient.deleteJjim(MyApplication.getAppKey(ProfileDialog.this.getActivity()), ProfileDialog.this.peerId, new ResponseCallback() {
                        @Override
                        public void onResponseResult(final boolean success, final String responseBody) {
                            ProfileDialog.this.getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ((BaseActivity) ProfileDialog.this.getActivity()).closeLoading();
                                    if (success) {
                                        try {
                                            JSONObject json = new JSONObject(responseBody);
                                            if ("success".equals(json.getString("result"))) {
                                                int r = Integer.parseInt(ProfileDialog.this.likeCountView.getText().toString());
                                                // Subtracts one but never goes below zero; for
                                                // example "0" becomes -1, which is clamped back to
                                                // 0.
                                                --r;
                                                if (r < 0) {
                                                    r = 0;
                                                }
                                                ProfileDialog.this.likeCountView.setText("" + r);
                                            }
                                            // The flag is set to false and the heart redrawn once
                                            // the response parses.
                                            ProfileDialog.this.favourited = false;
                                            ProfileDialog.this.updateFavouriteView();
                                        } catch (JSONException e) {
                                            Toast.makeText(ProfileDialog.this.getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
                                        }
                                    } else {
                                        Toast.makeText(ProfileDialog.this.getActivity(), ProfileDialog.this.getResources().getString(R.string.fail_to_connect) + "1", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                        }
                    });
                }
            }
        });

        // On the user's own profile the heart and label are hidden. The tap listener above stays,
        // and its first guard refuses the tap.
        if (this.peerId.equals(MyApplication.getAppKey(this.getActivity()))) {
            this.favouriteText.setVisibility(View.INVISIBLE);
            this.favouriteIcon.setVisibility(View.INVISIBLE);
        } else {
            this.favouriteText.setVisibility(View.VISIBLE);
            this.favouriteIcon.setVisibility(View.VISIBLE);
        }

        // Starts out unliked until loadProfileStats reports the real status.
        this.favourited = false;
        this.updateFavouriteView();

        //프로파일 기본 설정
        ((TextView) root.findViewById(R.id.tv_nickname)).setText(this.nickname);
        ((TextView) root.findViewById(R.id.tv_age)).setText(this.age);

        // Only "f" picks the female icon and age colour; any other value gets the male style.
        if (this.sex.equals("f")) {
            ((ImageView) root.findViewById(R.id.iv_gender)).setImageResource(R.mipmap.ic_user_gender_w);
            ((TextView) root.findViewById(R.id.tv_age)).setTextColor(this.getResources().getColor(R.color.color_women));
        } else {
            ((ImageView) root.findViewById(R.id.iv_gender)).setImageResource(R.mipmap.ic_user_gender_m);
            ((TextView) root.findViewById(R.id.tv_age)).setTextColor(this.getResources().getColor(R.color.color_man));
        }

        ImageView profileImage = (ImageView) root.findViewById(R.id.iv_profile);
        // Null or empty URL gives the default image. Otherwise, a confirm value of "0" gives the
        // review image, and anything else is loaded by Picasso, fitted and centre-cropped, with
        // the default image shown while it loads.
        if (TextUtils.isEmpty(this.profileImgUrl)) {
            profileImage.setImageResource(R.mipmap.ic_profile_default);
        } else if (this.confirm.equals("0")) {
            profileImage.setImageResource(R.mipmap.ic_review);
        } else {
            Picasso.get().load(Uri.parse(this.profileImgUrl)).fit().centerCrop().placeholder(R.mipmap.ic_profile_default).into(profileImage);
        }

        // Opening the full profile is refused for a peer of the same sex, except on the user's own
        // profile.
        profileImage.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (MyApplication.getSex().equals(ProfileDialog.this.sex) && !MyApplication.getAppKey(ProfileDialog.this.getActivity()).equals(ProfileDialog.this.peerId)) {
                    Toast.makeText(ProfileDialog.this.getActivity(), R.string.not_show_gender, Toast.LENGTH_SHORT).show();
                } else {
                    Intent intent = new Intent(ProfileDialog.this.getActivity(), ProfileActivity.class);
                    intent.putExtra("peer_id", ProfileDialog.this.peerId);
                    intent.putExtra("profile_img_url", ProfileDialog.this.profileImgUrl);
                    intent.putExtra("nickname", ProfileDialog.this.nickname);
                    intent.putExtra("sex", ProfileDialog.this.sex);
                    intent.putExtra("age", ProfileDialog.this.age);
                    // Passes the count currently displayed, which may already include a like or
                    // unlike made in this dialog.
                    intent.putExtra("ulike", ProfileDialog.this.likeCountView.getText().toString());
                    intent.putExtra("index", ProfileDialog.this.index);
                    intent.putExtra("confirm", ProfileDialog.this.confirm);
                    intent.putExtra("distance", ProfileDialog.this.distance);
                    intent.putExtra("content", ProfileDialog.this.content);
                    intent.putExtra("location", ProfileDialog.this.location);
                    ProfileDialog.this.startActivity(intent);
                    // Started before the dialog closes, since the dialog's fragment is used to
                    // launch the activity.
                    ProfileDialog.this.resetSession();
                }
            }
        });

        // Assigned after the listeners above that read it; they only read it on a click, after
        // this method has returned.
        this.likeCountView = (TextView) root.findViewById(R.id.tv_score);
        this.videoCallPointView = (TextView) root.findViewById(R.id.tv_video_call_point);
        this.videoCallScoreView = (TextView) root.findViewById(R.id.tv_video_call_score);

        root.findViewById(R.id.ll_video_call).setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the session and dismisses the dialog before asking MainActivity's shared
                // instance to start the video chat, passing the displayed like count.
                ProfileDialog.this.resetSession();
                // 비디오톡하기
                MainActivity.getInstance().requestVideoChat(ProfileDialog.this.peerId, ProfileDialog.this.profileImgUrl, ProfileDialog.this.nickname, ProfileDialog.this.age, ProfileDialog.this.sex, ProfileDialog.this.likeCountView.getText().toString(), ProfileDialog.this.confirm, ProfileDialog.this.getActivity());
            }
        });
        root.findViewById(R.id.ll_audio_call).setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same order as the video call: clear and dismiss, then hand the peer's details to
                // MainActivity for an audio chat.
                ProfileDialog.this.resetSession();
                //음성통화하기
                MainActivity.getInstance().requestAudioChat(ProfileDialog.this.peerId, ProfileDialog.this.profileImgUrl, ProfileDialog.this.nickname, ProfileDialog.this.age, ProfileDialog.this.sex, ProfileDialog.this.likeCountView.getText().toString(), ProfileDialog.this.confirm, ProfileDialog.this.getActivity());
            }
        });

        this.badgeView = (ImageView) root.findViewById(R.id.iv_badge);
        // Hidden until loadProfileStats reports a level of 5 or 10.
        this.badgeView.setVisibility(View.GONE);

        // Called last because its callback writes to the stat, badge and like-count views assigned
        // above.
        this.loadProfileStats();
        return root;
    }

    /**
     * The single exit path used by close, the profile page and both call buttons; it clears
     * AppConfig.currentProfileId to an empty string and then dismisses.
     */
    private void resetSession() {
        AppConfig.currentProfileId = "";
        this.dismiss();
    }

    private void closeProfile() {
        resetSession();
    }

    /**
     * Redraws the heart from the favourited flag: women's colour and the filled icon when true,
     * normal text colour and the empty icon when false.
     */
    private void updateFavouriteView() {
        if (this.favourited) {
            this.favouriteText.setTextColor(this.getResources().getColor(R.color.color_women));
            this.favouriteIcon.setImageDrawable(this.getResources().getDrawable(R.mipmap.ic_user_favo_on));
        } else {
            this.favouriteText.setTextColor(this.getResources().getColor(R.color.color_text));
            this.favouriteIcon.setImageDrawable(this.getResources().getDrawable(R.mipmap.ic_user_favo_off));
        }
    }

    /**
     * Requests the peer's stats by peer id and fills the views on the UI thread. The response
     * gives the average rating, the like count, the like status and a level. A like status of "0"
     * means not favourited; any other value means favourited.
     */
    private void loadProfileStats() {
        ((BaseActivity) this.getActivity()).showLoading();

        ApiClient apiClient = new ApiClient(this.getActivity());
        apiClient.getReviewScore(this.peerId, new ResponseCallback() {
            @Override
            public void onResponseResult(final boolean success, final String responseBody) {
                ProfileDialog.this.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((BaseActivity) ProfileDialog.this.getActivity()).closeLoading();
                        if (success) {
                            try {
                                JSONObject json = new JSONObject(responseBody);
                                ProfileDialog.this.videoCallPointView.setText(json.getString("avg"));
                                ProfileDialog.this.likeCountView.setText(json.getString("ulike_count"));
                                ProfileDialog.this.favourited = !json.getString("ulike_status").equals("0");

                                // The level is parsed as an integer. Level 10 shows the VVIP badge
                                // with "999+", level 5 shows the VIP badge with "555+", and any
                                // other level hides the badge and shows "99+".
                                int level = Integer.parseInt(json.getString("level"));
                                if (level == 10) {
                                    ProfileDialog.this.badgeView.setVisibility(View.VISIBLE);
                                    ProfileDialog.this.badgeView.setImageResource(R.mipmap.ic_badge_vvip02);
                                    ProfileDialog.this.videoCallScoreView.setText("999+");
                                } else if (level == 5) {
                                    ProfileDialog.this.badgeView.setVisibility(View.VISIBLE);
                                    ProfileDialog.this.badgeView.setImageResource(R.mipmap.ic_badge_vip02);
                                    ProfileDialog.this.videoCallScoreView.setText("555+");
                                } else {
                                    ProfileDialog.this.badgeView.setVisibility(View.GONE);
                                    ProfileDialog.this.videoCallScoreView.setText("99+");
                                }

                                // Redraws the heart now that the flag reflects the server's
                                // status.
                                ProfileDialog.this.updateFavouriteView();
                            } catch (JSONException e) {
                                // Invalid JSON or a missing field shows the parser's message;
                                // views set before the failing field keep their new values.
                                Toast.makeText(ProfileDialog.this.getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            // Shows the plain connection-failure text, without the suffix used by
                            // the favourite calls.
                            Toast.makeText(ProfileDialog.this.getActivity(), ProfileDialog.this.getResources().getString(R.string.fail_to_connect), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
    }
}
