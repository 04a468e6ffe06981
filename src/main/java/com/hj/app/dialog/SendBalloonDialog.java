/*
 * Full-screen dialog for sending one of six balloon bundles to another user. The caller fills
 * nickname, age, gender and targetUserId before showing it. onCreateView labels the recipient,
 * lists six amounts read from MyApplication and selects the first. Sending runs a chain of three
 * API calls, each started from the previous one's callback: payBalloon, then sendChatMessage, then
 * sendFcmPush. A failure in the payment step shows a toast and dismisses, while every later end of
 * the chain, successful or not, goes through finishSending.
 */
package com.hj.app.dialog;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatDialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.hj.app.api.ApiClient;
import com.hj.app.api.ResponseCallback;
import com.hj.app.home.ChatRoomDetailActivity;
import com.hj.evecams.MyApplication;
import com.kkk.buddycamp.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 다이얼로그
 */
public class SendBalloonDialog extends AppCompatDialogFragment {

    /**
     * These public fields are read once in onCreateView, so they must be set before the dialog's
     * view is created.
     */
    public String nickname = "";
    public String age = "";
    /**
     * Only the exact value "f" takes the first colour and label; any other value, including an
     * empty string, takes the second branch.
     */
    public String gender = "f";
    public String targetUserId = "";

    private TextView balloon1View;
    private TextView balloon2View;
    private TextView balloon3View;
    private TextView balloon4View;
    private TextView balloon5View;
    private TextView balloon6View;
    private TextView nicknameView;

    /**
     * 1-based index into the colon-separated balloon list; selectBalloon updates it and the send
     * request reads it.
     */
    private int selectedBalloon = 1;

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
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.dialog_send_balloon, container, false);

        nicknameView = (TextView) view.findViewById(R.id.tv_nickname_age);

        // The label is the nickname, then in parentheses a one-character marker chosen by gender
        // followed by the age.
        if(gender.equals("f")) {
            nicknameView.setTextColor(getResources().getColor(R.color.color_women));
            nicknameView.setText(nickname + "(\uc5ec" + age + ")");
        } else {
            nicknameView.setTextColor(getResources().getColor(R.color.color_man));
            nicknameView.setText(nickname + "(\ub0a8" + age + ")");
        }

        balloon1View = (TextView) view.findViewById(R.id.tv_balloon1);
        // The six click handlers differ only in the option number they pass.
        balloon1View.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectBalloon(1);
            }
        });
        balloon2View = (TextView) view.findViewById(R.id.tv_balloon2);
        balloon2View.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectBalloon(2);
            }
        });
        balloon3View = (TextView) view.findViewById(R.id.tv_balloon3);
        balloon3View.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectBalloon(3);
            }
        });
        balloon4View = (TextView) view.findViewById(R.id.tv_balloon4);
        balloon4View.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectBalloon(4);
            }
        });
        balloon5View = (TextView) view.findViewById(R.id.tv_balloon5);
        balloon5View.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectBalloon(5);
            }
        });
        balloon6View = (TextView) view.findViewById(R.id.tv_balloon6);
        balloon6View.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectBalloon(6);
            }
        });

        // The balloon list must hold at least six colon-separated entries. Entry i labels view i+1
        // through the send_gift_count format string, and anything past the sixth entry is ignored.
        String[] balloons = MyApplication.getBalloonList().split(":");
        balloon1View.setText(String.format(getResources().getString(R.string.send_gift_count), balloons[0]));
        balloon2View.setText(String.format(getResources().getString(R.string.send_gift_count), balloons[1]));
        balloon3View.setText(String.format(getResources().getString(R.string.send_gift_count), balloons[2]));
        balloon4View.setText(String.format(getResources().getString(R.string.send_gift_count), balloons[3]));
        balloon5View.setText(String.format(getResources().getString(R.string.send_gift_count), balloons[4]));
        balloon6View.setText(String.format(getResources().getString(R.string.send_gift_count), balloons[5]));

        // Only the first entry of the point list is shown, with "P" appended.
        String[] points = MyApplication.getBalloonPoint().split(":");
        TextView pointView = (TextView)view.findViewById(R.id.tv_point);
        pointView.setText(points[0] + "P");

        view.findViewById(R.id.tv_send_gift).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                sendGift();
            }
        });

        view.findViewById(R.id.fl_close).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                closeDialog();
            }
        });

        // Resets the highlight each time the view is created, so a recreated view starts on the
        // first option.
        selectBalloon(1);

        return view;
    }

    /**
     * Clears all six views, then highlights the chosen one. An option outside 1..6 is still stored
     * but leaves every view unselected.
     */
    private void selectBalloon(int option) {
        selectedBalloon = option;

        // Every view is reset before the switch, so exactly one view stays highlighted for options
        // 1 to 6.
        balloon1View.setSelected(false);
        balloon1View.setTextColor(getResources().getColor(R.color.color_text));
        balloon2View.setSelected(false);
        balloon2View.setTextColor(getResources().getColor(R.color.color_text));
        balloon3View.setSelected(false);
        balloon3View.setTextColor(getResources().getColor(R.color.color_text));
        balloon4View.setSelected(false);
        balloon4View.setTextColor(getResources().getColor(R.color.color_text));
        balloon5View.setSelected(false);
        balloon5View.setTextColor(getResources().getColor(R.color.color_text));
        balloon6View.setSelected(false);
        balloon6View.setTextColor(getResources().getColor(R.color.color_text));

        switch (option) {
            case 1:
                balloon1View.setSelected(true);
                balloon1View.setTextColor(getResources().getColor(R.color.color_women));
                break;
            case 2:
                balloon2View.setSelected(true);
                balloon2View.setTextColor(getResources().getColor(R.color.color_women));
                break;
            case 3:
                balloon3View.setSelected(true);
                balloon3View.setTextColor(getResources().getColor(R.color.color_women));
                break;
            case 4:
                balloon4View.setSelected(true);
                balloon4View.setTextColor(getResources().getColor(R.color.color_women));
                break;
            case 5:
                balloon5View.setSelected(true);
                balloon5View.setTextColor(getResources().getColor(R.color.color_women));
                break;
            case 6:
                balloon6View.setSelected(true);
                balloon6View.setTextColor(getResources().getColor(R.color.color_women));
                break;
        }
    }

    /**
     * Thin wrapper; the Send button reaches the request only through here.
     */
    private void sendGift()
    {
        sendBalloonRequest();
    }

    private void closeDialog()
    {
        dismiss(); //다이얼로그 닫기
    }

    private void sendBalloonRequest() {
        // A zero or negative selection returns without making any request.
        if (selectedBalloon < 1)
            return;

        // The amount sent is the same list entry shown on the chosen button: with a list of
        // "10:30:50:100:300:500" and option 3, index 2 gives "50". The list is read again here
        // rather than cached, so it reflects its value at send time.
        final String price = MyApplication.getBalloonList().split(":")[selectedBalloon - 1];

        new ApiClient(getActivity()).payBalloon("send", "balloon", MyApplication.getAppKey(getActivity()), targetUserId, price, new ResponseCallback()
        {
            @Override
            public void onResponseResult(final boolean success, final String response)
            {
                // Posted to the main thread so the toasts and dismiss calls run on the UI thread,
                // whichever thread the callback arrives on.
                getActivity().runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (success)
                        {
                            try
                            {
                                // Any result other than "success" shows the empty_my_point message
                                // and closes the dialog without sending a chat message.
                                if ("success".equals(new JSONObject(response).getString("result")))
                                {
                                    Toast.makeText(getActivity(), String.format(getResources().getString(R.string.send_balloon_send), price), Toast.LENGTH_SHORT).show();
                                    // After a successful payment the dialog stays open until the
                                    // rest of the chain reaches finishSending.
                                    sendWithPoints("balloon_send", price);
                                } else
                                {
                                    Toast.makeText(getActivity(), R.string.empty_my_point, Toast.LENGTH_SHORT).show();
                                    closeDialog();
                                }
                            } catch (JSONException e)
                            {
                                // A reply that is not valid JSON, or that lacks a result field,
                                // shows the parser's message and closes the dialog.
                                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
                                closeDialog();
                            }
                        } else
                        {
                            // When the callback reports no success, a connection-failure toast is
                            // shown and the dialog closes.
                            Toast.makeText(getActivity(), getResources().getString(R.string.fail_to_connect), Toast.LENGTH_SHORT).show();
                            closeDialog();
                        }
                    }
                });
            }
        });
    }

    private void sendWithPoints(final String eventType, final String count) {
        // The chat text is the count placed between two fixed escaped strings; the same count is
        // later sent with the push.
        final String message = "\ubcc4\ud48d\uc120 " + count + "\uac1c";
        // Unlike the payment callback, this one is not posted to the main thread; it goes straight
        // on to the next request or to finishSending.
        new ApiClient(getActivity()).sendChatMessage(MyApplication.getAppKey(getActivity()), targetUserId, eventType, "no", message, "", new ResponseCallback()
        {
            @Override
            public void onResponseResult(boolean success, String response)
            {
                if (success)
                {
                    try
                    {
                        JSONObject jObj = new JSONObject(response);

                        if ("success".equals(jObj.getString("result")))
                        {
                            // The server's msg field decides whether a push follows; see
                            // sendPointWorking.
                            String msg = jObj.getString("msg");
                            sendPointWorking(eventType, msg, count);
                        } else
                        {
                            finishSending();
                        }
                    } catch (JSONException e)
                    {
                        finishSending();
                    }
                } else
                {
                    finishSending();
                }
            }
        });
    }

    /**
     * Receives the msg field from the chat-message reply; any value other than "block" goes on to
     * the push.
     */
    private void sendPointWorking(final String eventType, final String msg, final String count) {
        // A "block" reply ends the chain here, with no push.
        if ("block".equals(msg)) {
            finishSending();
            return;
        }

        // The push result is parsed but does not change the outcome: a success, a non-success
        // result, a parse error and a failed call all fall through to finishSending.
        new ApiClient(getActivity()).sendFcmPush("point_working", MyApplication.getPid(), MyApplication.getAppKey(getActivity()), eventType, count, targetUserId, new ResponseCallback()
        {
            @Override
            public void onResponseResult(boolean success, String response)
            {
                if (success)
                {
                    try
                    {
                        JSONObject jObj = new JSONObject(response);
                        if ("success".equals(jObj.getString("result")))
                        {
                        }
                    } catch (JSONException e)
                    {
                    }
                }

                finishSending();
            }
        });
    }

    /**
     * Every end of the chain after a successful payment lands here, so inside the chat screen the
     * dialog is not dismissed by this class.
     */
    private void finishSending() {
        // Needs an exact class match, so a subclass of ChatRoomDetailActivity takes the else
        // branch. Inside that activity a broadcast is sent instead of calling dismiss(), and the flag
        // limits delivery to receivers registered at runtime.
        if (getActivity().getClass().equals(ChatRoomDetailActivity.class)) {
            Intent intent = new Intent("google1204ACT_SENT_BALLOON");
            intent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
            getActivity().sendBroadcast(intent);
        } else {
            dismiss();
        }
    }

}
