/*
 * Full-screen dialog for writing a community talk post. The field starts from the locally saved
 * draft. On submit, the text is rate-limited against the last successful post time, trimmed and
 * stripped of newlines, checked against a blocked-word list, and saved as the draft. It is then
 * sent together with the profile and location values held in MyApplication. On success the dialog
 * records the post time, broadcasts a list-update action and dismisses itself; a "limit" result
 * shows the server's own message. The hosting activity must be a BaseActivity, because the spinner
 * is reached through a cast to it.
 */
package com.hj.app.dialog;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatDialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.hj.app.api.ApiClient;
import com.hj.app.api.ResponseCallback;
import com.hj.app.base.BaseActivity;
import com.hj.app.common.CommonUtils;
import com.hj.evecams.MyApplication;
import com.kkk.buddycamp.R;

import org.json.JSONException;
import org.json.JSONObject;

public class WriteTalkDialog extends AppCompatDialogFragment {

    private EditText talkInput;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // An empty match-parent layout gives the dialog content before its window is sized.
        final RelativeLayout rl = new RelativeLayout(getActivity());
        ViewGroup.LayoutParams layoutParam = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        rl.setLayoutParams(layoutParam);

        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        // The no-title feature has to be requested before setContentView. Requesting it after
        // content is added throws.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(rl);
        // MATCH_PARENT for width and height: together with the white background the
        // dialog covers the whole screen.
        dialog.getWindow().setLayout(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.dialog_talk_write, container, false);

        // Tapping the background hides the keyboard.
        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommonUtils.hideKeyboard(WriteTalkDialog.this.getActivity());
            }
        });

        talkInput = (EditText) root.findViewById(R.id.et_talk);
        // Restores the last text saved by a submit attempt.
        talkInput.setText(MyApplication.getTalkSave());

        root.findViewById(R.id.tv_write).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitTalk();
            }
        });

        root.findViewById(R.id.tv_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelWrite();
            }
        });

        return root;
    }

    private void submitTalk() {

        // Elapsed time in whole seconds. If the last post was 4.5 s ago, timeOff is 4 and the
        // toast starts with 6.
        long timeOff = (System.currentTimeMillis() - MyApplication.lastTalkPostTime) / 1000; //sec
        long timeLimit = 10;
        if (timeOff < timeLimit) {

            Toast toast = Toast.makeText(getActivity(), (timeLimit - timeOff) + getResources().getString(R.string.register_after_sec), Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
            toast.show();
            return;
        }

        // Rejects an empty field before any trimming.
        if (talkInput.length() == 0) {
            Toast.makeText(getContext(), getResources().getString(R.string.input_content), Toast.LENGTH_SHORT).show();
            return;
        }

        //시작, 끝 공백제거
        String talkText = talkInput.getText().toString().trim();
        //중간에 한칸이상의 엔터키 제거
        talkText = talkText.replaceAll("\n", "");

        // Text made only of spaces or newlines becomes empty after trimming and is rejected here.
        // Every newline is removed, so "a\n\nb" becomes "ab".
        if (talkText.length() == 0) {
            Toast.makeText(getContext(), getResources().getString(R.string.input_content), Toast.LENGTH_SHORT).show();
            return;
        }

        // Plain case-sensitive substring check. The first blocked word found stops the post.
        String[] block = getResources().getStringArray(R.array.block_word);
        for (int i = 0; i < block.length; i++) {
            if (talkText.contains(block[i])) {
                Toast.makeText(getContext(), getResources().getString(R.string.include_block_word), Toast.LENGTH_SHORT).show();
                return;
            }
        }

        // The draft is saved before the request is sent, so it survives a failed post.
        MyApplication.setTalkSave(talkText);

        String uid = MyApplication.getAppKey(getContext());
        String nickname = MyApplication.getNickname();
        String sex = MyApplication.getSex();
        String age = MyApplication.getAge();

        String Longitude = MyApplication.getLongitude();
        String Latitude = MyApplication.getLatitude();
        String Location = MyApplication.getLocation();
        String City1 = MyApplication.getCity1();
        String City2 = MyApplication.getCity2();

        ((BaseActivity) getActivity()).showLoading();
        // The spinner is shown on the host just before this call and closed in the callback.
        new ApiClient(getActivity()).writeCommunityPost(uid, "", "", nickname, sex, age, Longitude, Latitude, Location, City1, City2, talkText, new ResponseCallback() {

            @Override
            public void onResponseResult(final boolean success, final String response) {

                // Results are handled on the UI thread because they touch views, toasts and the
                // dialog itself.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        ((BaseActivity) getActivity()).closeLoading();

                        if (success) {
                            try {
                                JSONObject object = new JSONObject(response);
                                if ("success".equals(object.getString("result"))) {
                                    // Only a successful post resets the 10-second window.
                                    MyApplication.lastTalkPostTime = System.currentTimeMillis();

                                    //send broadcast to update list
                                    Intent broadcast = new Intent("google1204ACT_UPDATE_TALK_LIST");
                                    // Delivered only to receivers registered at runtime.
                                    broadcast.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
                                    getActivity().sendBroadcast(broadcast);
                                    dismiss();

                                } else if ("limit".equals(object.getString("result"))) {

                                    // Shows the server's own message for a rate-limit result.
                                    Toast.makeText(getActivity(), object.getString("msg"), Toast.LENGTH_SHORT).show();

                                } else {

                                    Toast.makeText(getActivity(), R.string.talk_write_fail, Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                });
            }
        });
    }

    private void cancelWrite() {
        // Closes without saving, so text typed since the last submit attempt is not kept as the
        // draft.
        dismiss();
    }
}
