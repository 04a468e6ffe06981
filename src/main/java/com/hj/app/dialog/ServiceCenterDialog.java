/*
 * Full-screen help-desk dialog where the user writes a message and submits it. onCreateView wires
 * a tap on the background to hide the keyboard, sets up the write and cancel buttons, and adds a
 * TextWatcher that limits the input to ten lines. submitComment validates the text and shows the
 * host activity's loading indicator before posting the message with writeHelpDesk. Back on the
 * main thread, it hides the indicator and dismisses only after a "success" result.
 */
package com.hj.app.dialog;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatDialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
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

/**
 * 다이얼로그
 */
public class ServiceCenterDialog extends AppCompatDialogFragment {

    private EditText messageInput;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        RelativeLayout root = new RelativeLayout(getActivity());
        root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        Dialog dialog = super.onCreateDialog(savedInstanceState);

        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(root);
        dialog.getWindow().setLayout(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

        return dialog;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_service_center, container, false);

        // A tap anywhere on the form, outside a child that consumes the click, hides the soft
        // keyboard.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommonUtils.hideKeyboard(getActivity());
            }
        });

        messageInput = (EditText) view.findViewById(R.id.et_talk);
        messageInput.setText("");

        view.findViewById(R.id.tv_write).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitComment();
            }
        });
        view.findViewById(R.id.tv_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeDialog();
            }
        });

        // Rejects any edit that makes the field wrap to eleven or more lines by restoring the text
        // captured just before that edit, so ten lines is the limit. The line count follows the
        // view's wrapping, so one long paragraph can reach the limit too.
        messageInput.addTextChangedListener(new TextWatcher() {
            String lastText = "";
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Captured before each change, including the revert below, so it holds the text as
                // it stood just before that edit.
                lastText = s.toString();
            }
            @Override
            public void afterTextChanged(Editable s) {
                if (messageInput.getLineCount() >= 11)
                {
                    // setText re-enters this watcher, but the restored text already passed this
                    // check, so the nested call leaves it alone.
                    messageInput.setText(lastText);
                    // Moves the cursor to the end, since setText would otherwise put it at the
                    // start.
                    messageInput.setSelection(messageInput.length());
                }
            }
        });

        return view;
    }

    private void submitComment() {
        // A quick check on the raw field; the trimmed check below also catches text made only of
        // spaces and line breaks.
        if (messageInput.length() == 0) {
            Toast.makeText(getContext(), getResources().getString(R.string.input_content), Toast.LENGTH_SHORT).show();
            return;
        }

        // Trims first, then removes every remaining line break, so "  hi\nthere\n " becomes
        // "hithere" with no space between the lines. The 200-character limit is measured on this
        // result.
        String requestMessage = messageInput.getText().toString().trim().replaceAll("\n", "");
        if (requestMessage.length() == 0) {
            Toast.makeText(getContext(), getResources().getString(R.string.input_content), Toast.LENGTH_SHORT).show();
            return;
        }

        if (requestMessage.length() > 200)
        {
            Toast.makeText(getContext(), "The maximum input character is 200.", Toast.LENGTH_SHORT).show();
            return;
        }

        ((BaseActivity) getActivity()).showLoading();

        // The loading indicator shown just above requires the host to be a BaseActivity, and it is
        // closed inside the main-thread callback on every outcome.
        ApiClient apiClient = new ApiClient(getActivity());
        // Sends the app key, an empty second field, the message and the app's name string.
        apiClient.writeHelpDesk(MyApplication.getAppKey(getActivity()), "", requestMessage, getString(R.string.app_name), new ResponseCallback() {
            @Override
            public void onResponseResult(final boolean success, final String response) {
                getActivity().runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        ((BaseActivity) getActivity()).closeLoading();

                        // When the callback reports no success, only the loading indicator is
                        // closed; no toast appears and the dialog stays open.
                        if (success) {
                            try {
                                JSONObject jObj = new JSONObject(response);
                                // Only a "success" result runs dismiss(). Other results leave the dialog
                                // open with the text intact.
                                if ("success".equals(jObj.getString("result"))) {
                                    Toast.makeText(getActivity(), getString(R.string.received_comments), Toast.LENGTH_SHORT).show();
                                    dismiss();
                                } else {
                                    Toast.makeText(getActivity(), "Checking server.", Toast.LENGTH_SHORT).show();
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


    private void closeDialog()
    {
        dismiss(); //다이얼로그 닫기
    }
}
