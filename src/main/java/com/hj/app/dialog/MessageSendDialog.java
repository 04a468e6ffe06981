/*
 * A full-screen dialog fragment that shows a peer's profile summary and sends that peer one text
 * message. The caller sets the public fields before the dialog is shown. onCreateDialog builds a
 * white, untitled window that fills the screen, and onCreateView fills the layout from the fields
 * and pre-fills the input with the last stored message. sendMessage checks the input and then
 * calls ApiClient. Its callback hops to the UI thread, where it closes the loading indicator and,
 * on success, stores the new point balance in MyApplication and dismisses the dialog.
 */
package com.hj.app.dialog;

import android.app.Dialog;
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.hj.app.api.ApiClient;
import com.hj.app.api.ResponseCallback;
import com.hj.app.base.BaseActivity;
import com.hj.app.common.CommonUtils;
import com.hj.evecams.MyApplication;
import com.kkk.buddycamp.R;
import com.squareup.picasso.Picasso;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageSendDialog extends AppCompatDialogFragment {
    /**
     * The public profile fields are read in onCreateView, so they must be set before the dialog is
     * shown. sex must be non-null, because onCreateView calls equals on it.
     */
    public String peerId;
    public String nickname;
    public String profileImageUrl;
    public String age;
    public String sex;
    public String needPoint;
    public String distance;
    /**
     * Assigned in onCreateView and read by sendMessage, which only runs from a click after the
     * view exists.
     */
    private EditText messageInput;
    public String confirm;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // An empty layout that serves only as the window's content, so the window can be sized to
        // fill the screen; the real UI comes from onCreateView.
        RelativeLayout layout = new RelativeLayout(this.getActivity());
        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        // Android only accepts window features before content is
        // set, so this must stay ahead of setContentView.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(layout);
        // Sized after the content is set, so the white window covers the whole screen instead of
        // wrapping its content.
        dialog.getWindow().setLayout(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.dialog_msg_send, container, false);
        // A tap on the background closes the soft keyboard.
        root.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(View v) {
                CommonUtils.hideKeyboard(MessageSendDialog.this.getActivity());
            }
        });

        // 조회해서 받은 프로파일정보를 Display한다.
        TextView txtNickname = (TextView) root.findViewById(R.id.tv_nickname);
        TextView labelAge = (TextView) root.findViewById(R.id.tv_age);
        TextView txtDistance = (TextView) root.findViewById(R.id.tv_distance);
        ImageView imgProfile = (ImageView) root.findViewById(R.id.iv_image);
        ImageView imgSex = (ImageView) root.findViewById(R.id.iv_gender);

        ((TextView) root.findViewById(R.id.tv_NeedPoint)).setText(needPoint + this.getResources().getString(R.string.point));
        ((TextView) root.findViewById(R.id.tv_MyPoint)).setText(MyApplication.getPoint() + this.getResources().getString(R.string.point));

        txtNickname.setText(this.nickname);
        labelAge.setText(this.age);

        // Only "f" picks the female icon and colour; any other value, including empty, gets the
        // male style.
        if (this.sex.equals("f")) {
            imgSex.setImageResource(R.mipmap.ic_user_gender_w);
            labelAge.setTextColor(this.getActivity().getResources().getColor(R.color.color_women));
        } else {
            imgSex.setImageResource(R.mipmap.ic_user_gender_m);
            labelAge.setTextColor(this.getActivity().getResources().getColor(R.color.color_man));
        }

        txtDistance.setText(this.distance);

        // Null or empty gives the default image and "0" gives the review image. Any other value is
        // loaded by Picasso, scaled to fit the view, with the default image shown while it loads.
        if (TextUtils.isEmpty(this.profileImageUrl)) {
            imgProfile.setImageResource(R.mipmap.ic_profile_default);
        } else if (this.profileImageUrl.equals("0")) {
            imgProfile.setImageResource(R.mipmap.ic_review);
        } else {
            Picasso.get().load(Uri.parse(this.profileImageUrl)).fit().placeholder(R.mipmap.ic_profile_default).into(imgProfile);
        }

        this.messageInput = (EditText) root.findViewById(R.id.et_talk);
        // Restores the text stored by the last message that passed all checks, so a send that
        // failed on the server can be retried.
        this.messageInput.setText(MyApplication.getLastMessage());
        root.findViewById(R.id.tv_write).setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(View v) {
                MessageSendDialog.this.sendMessage();
            }
        });
        root.findViewById(R.id.tv_cancel).setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(View v) {
                MessageSendDialog.this.cancelDialog();
            }
        });
        return root;
    }

    /**
     * Runs the checks in order and stops at the first failure with a toast. Those checks are:
     * opposite sex, non-empty raw input, non-empty cleaned text, and no blocked word. Only then
     * does it store the text, show the loading indicator and send.
     */
    private void sendMessage() {
        // Compares the user's own sex with the peer's; messages between the same sex are refused.
        if (MyApplication.getSex().equals(this.sex)) {
            Toast.makeText(this.getActivity(), this.getResources().getString(R.string.same_sex_msg_stop), Toast.LENGTH_SHORT).show();
            return;
        }

        // A quick check on the raw input, before any trimming.
        if (this.messageInput.length() == 0) {
            Toast.makeText(this.getActivity(), this.getResources().getString(R.string.input_content), Toast.LENGTH_SHORT).show();
            return;
        }

        // Trims first and then removes all newlines, so inner line breaks join their parts. For
        // example, "  hi\nthere \n" trims to "hi\nthere" and then becomes "hithere". Input made
        // only of spaces and newlines ends up empty and fails the next check.
        String messageBody = this.messageInput.getText().toString().trim().replaceAll("\n", "");

        if (messageBody.length() == 0) {
            Toast.makeText(this.getActivity(), this.getResources().getString(R.string.input_content), Toast.LENGTH_SHORT).show();
            return;
        }

        // A blocked word matches anywhere in the text as a case-sensitive substring; one match is
        // enough to refuse.
        String[] blockedWords = this.getResources().getStringArray(R.array.block_word);
        for (int i = 0; i < blockedWords.length; ++i) {
            if (messageBody.contains(blockedWords[i])) {
                Toast.makeText(this.getContext(), this.getResources().getString(R.string.include_block_word), Toast.LENGTH_SHORT).show();
                return;
            }
        }

        // Saved before the request is made, so the text survives even if the server rejects it.
        MyApplication.setLastMessage(messageBody);
        ((BaseActivity) this.getActivity()).showLoading();

        ApiClient apiClient = new ApiClient(this.getActivity());
        // Sends the user's app key, the peer id and the cleaned text. The response is handled in
        // the callback below.
        apiClient.sendTextMessage(MyApplication.getAppKey(this.getActivity()), this.peerId, messageBody, new ResponseCallback() {
                    @Override
                    public void onResponseResult(final boolean success, final String responseBody) {
                        // Widgets and toasts are touched, so the work is posted to the UI thread.
                        MessageSendDialog.this.getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ((BaseActivity) MessageSendDialog.this.getActivity()).closeLoading();
                                // When success is false, only the loading indicator is closed; no
                                // message is shown and the dialog stays open.
                                if (success) {
                                    try {
                                        JSONObject json = new JSONObject(responseBody);
                                        // "success" updates the stored point balance from the
                                        // response's "point" field and closes the dialog.
                                        // "userblock" shows the block notice and closes it. Any
                                        // other result shows a failure toast and leaves the dialog
                                        // open for another try.
                                        if ("success".equals(json.getString("result"))) {
                                            MyApplication.setPoint(json.getString("point"));
                                            Toast.makeText(MessageSendDialog.this.getActivity(), MessageSendDialog.this.getResources().getString(R.string.send_msg_connect_chatroom), Toast.LENGTH_SHORT).show();
                                            MessageSendDialog.this.dismiss();
                                        } else if ("userblock".equals(json.getString("result"))) {
                                            Toast.makeText(MessageSendDialog.this.getActivity(), MessageSendDialog.this.getResources().getString(R.string.stop_message_by_block), Toast.LENGTH_SHORT).show();
                                            MessageSendDialog.this.dismiss();
                                        } else {
                                            Toast.makeText(MessageSendDialog.this.getActivity(), R.string.msg_write_fail, Toast.LENGTH_SHORT).show();
                                        }
                                    } catch (JSONException e) {
                                        // A response that is not valid JSON, or lacks a field that
                                        // is read, shows the parser's message.
                                        Toast.makeText(MessageSendDialog.this.getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
                                    }
                                }

                            }
                        });
                    }
                });

    }


    /**
     * Closes the dialog without sending; the typed text is not stored.
     */
    private void cancelDialog() {
        this.dismiss();
    }
}
