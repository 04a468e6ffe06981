/*
 * Agreement screen shown before a cashback request. loadAgreement fetches the payout rate and
 * minimum from the server into backPercent and backMinValue, then shows them in the terms text.
 * Confirm opens CashbackActivity only while the agree toggle is selected, forwarding both values
 * as string extras, and then finishes this screen. If confirm is pressed before loading has
 * succeeded, the extras are null and CashbackActivity finishes as soon as it fails to parse them.
 */
package com.hj.app.cashback;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.hj.app.api.ApiClient;
import com.hj.app.api.ResponseCallback;
import com.hj.app.base.BaseActivity;
import com.hj.evecams.MyApplication;
import com.kkk.buddycamp.R;

import org.json.JSONException;
import org.json.JSONObject;

public class CashbackAgreeActivity extends BaseActivity implements View.OnClickListener {

    /**
     * The button's selected state is the agreement flag that the confirm action reads.
     */
    private ImageButton radioButton;
    /**
     * Kept as the server's raw strings and forwarded unchanged. CashbackActivity parses them.
     */
    private String backPercent, backMinValue;
    private TextView contentText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cashback_agree);

        initViews();
        loadAgreement();
    }

    private void initViews() {

        findViewById(R.id.rl_back).setOnClickListener(this);
        findViewById(R.id.tv_confirm).setOnClickListener(this);
        findViewById(R.id.tv_req_content).setOnClickListener(this);
        findViewById(R.id.rly_agree).setOnClickListener(this);

        radioButton = (ImageButton) findViewById(R.id.btn_radio);
        radioButton.setOnClickListener(this);
        // Starts unagreed on every open, so the user must tick the toggle each time.
        radioButton.setSelected(false);

        contentText = (TextView)findViewById(R.id.tv_content);
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.rl_back:
                finish();
                break;

            // The button and its surrounding row both flip the same selected state.
            case R.id.btn_radio:
            case R.id.rly_agree:

                radioButton.setSelected(!radioButton.isSelected());
                break;

            case R.id.tv_confirm:

                // Forwards whatever the two fields hold at this moment, including null if the
                // settings have not loaded.
                if (radioButton.isSelected()) {
                    Intent cashback = new Intent(CashbackAgreeActivity.this, CashbackActivity.class);
                    cashback.putExtra("backPercent", backPercent);
                    cashback.putExtra("backMinValue", backMinValue);
                    startActivity(cashback);
                    finish();

                } else {

                    Toast.makeText(this, getResources().getString(R.string.exchange_agree_info), Toast.LENGTH_SHORT).show();
                }

                break;

            case R.id.tv_req_content:

                // Opens the request history. The case has no break and falls into default, which
                // only breaks.
                startActivity(new Intent(this, CashbackHistoryActivity.class));

            default:
                break;
        }
    }

    private void loadAgreement() {

        showLoading();
        // The spinner closes once the response arrives, whether it succeeded or not.
        new ApiClient(this).getCashBackSetting(MyApplication.getAppKey(this), new ResponseCallback() {
            @Override
            public void onResponseResult(final boolean success, final String response) {

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        closeLoading();
                        if (success) {

                            try {
                                JSONObject object = new JSONObject(response);

                                if ("success".equals(object.getString("result"))) {

                                    backPercent = object.getString("back_percent");
                                    backMinValue = object.getString("back_min_value");
                                    // With back_percent "10", the first template gets "10%" and
                                    // the second gets the minimum. The two formatted strings are
                                    // concatenated into the terms text.
                                    String content1 = (backPercent+"%");
                                    content1 = String.format(getString(R.string.exchange_conent1), content1);
                                    String content2 = String.format(getString(R.string.exchange_conent3), backMinValue);
                                    contentText.setText(content1+content2);

                                } else {

                                    // A result other than "success" closes the screen. A
                                    // connection failure or JSON error only shows a toast and
                                    // leaves it open with the values unset.
                                    Toast.makeText(CashbackAgreeActivity.this, "Checking server.", Toast.LENGTH_SHORT).show();
                                    finish();
                                }
                            } catch (JSONException e) {

                                Toast.makeText(CashbackAgreeActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();

                            }

                        } else {

                            Toast.makeText(CashbackAgreeActivity.this, getResources().getString(R.string.fail_to_connect), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
    }
}
