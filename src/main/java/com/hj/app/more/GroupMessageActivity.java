/*
 * Sends one paid message to a group of other users chosen by the server, either users nearby or
 * users who connected recently. The target gender is male when the user's sex is "f" and female
 * otherwise. onCreate shows the point balance, presets and locks the gender radios, and calls
 * loadPrice, which sets minPoints from the server price and writes the cost into the option
 * labels. sendMessage checks the option, gender, text and balance against minPoints before
 * posting. On success it broadcasts an update and closes. Any failure to load the price closes the
 * screen.
 */
package com.hj.app.more;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.hj.app.api.ApiClient;
import com.hj.app.api.ResponseCallback;
import com.hj.app.base.BaseActivity;
import com.hj.app.common.CommonUtils;
import com.hj.evecams.MyApplication;
import com.kkk.buddycamp.R;

import org.json.JSONException;
import org.json.JSONObject;

public class GroupMessageActivity extends BaseActivity implements View.OnClickListener {
  private TextView pointsText;
  private RadioButton nearRadio, latestRadio;
  private RadioButton maleRadio, femaleRadio;
  private EditText messageInput;
  private TextView sendButton;

  /**
   * Used until loadPrice replaces it with 40 times the server price.
   */
  private int minPoints = 3600;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_group_message);
    pointsText = (TextView) findViewById(R.id.tv_point);
    // Long.parseLong throws NumberFormatException if the stored point string is not numeric.
    pointsText.setText(CommonUtils.formatNumber(Long.parseLong(MyApplication.getPoint())));

    nearRadio = (RadioButton) findViewById(R.id.rb_Target1);
    latestRadio = (RadioButton) findViewById(R.id.rb_Target2);
    maleRadio = (RadioButton) findViewById(R.id.rb_TargetMale);
    femaleRadio = (RadioButton) findViewById(R.id.rb_TargetFemale);
    messageInput = (EditText) findViewById(R.id.et_Message);
    sendButton = (TextView) findViewById(R.id.tv_Send);

    nearRadio.setChecked(true);
    if (MyApplication.getSex().equals("f")) {
      maleRadio.setChecked(true);
    } else {
      femaleRadio.setChecked(true);
    }
    // The gender radios are disabled so the preset target cannot be changed.
    maleRadio.setEnabled(false);
    femaleRadio.setEnabled(false);

    findViewById(R.id.rl_back).setOnClickListener(this);
    sendButton.setOnClickListener(this);

    loadPrice();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.rl_back:
        finish();
        break;
      case R.id.tv_Send:
        sendMessage();
        break;
    }
  }

  private void sendMessage() {
    String option;
    if (nearRadio.isChecked()) {
      option = "near";
    } else if (latestRadio.isChecked()) {
      option = "latest";
    } else {
      Toast.makeText(GroupMessageActivity.this, "Please select option.", Toast.LENGTH_SHORT).show();
      return;
    }

    String gender;
    if (maleRadio.isChecked()) {
      gender = "m";
    } else if (femaleRadio.isChecked()) {
      gender = "f";
    } else {
      Toast.makeText(GroupMessageActivity.this, "Please select gender", Toast.LENGTH_SHORT).show();
      return;
    }

    String content = messageInput.getText().toString();
    // Only a completely empty message is rejected here. Whitespace alone passes this check.
    if (content.equals("")) {
      Toast.makeText(GroupMessageActivity.this, getResources().getString(R.string.input_content), Toast.LENGTH_SHORT).show();
      return;
    }
    // Compares the current balance with minPoints. For example, a balance of 2000 against 3600
    // stops here before any request is sent.
    if (Long.parseLong(MyApplication.getPoint()) < minPoints) {
      Toast.makeText(GroupMessageActivity.this, getResources().getString(R.string.empty_my_point), Toast.LENGTH_SHORT).show();
      return;
    }

    showLoading();
    ApiClient apiClient = new ApiClient(this);
    apiClient.sendGroupMessage(
        MyApplication.getAppKey(GroupMessageActivity.this),
        option, gender, content, new ResponseCallback() {
          @Override
          public void onResponseResult(final boolean success, final String body) {
            GroupMessageActivity.this.runOnUiThread(new Runnable() {
              @Override
              public void run() {
                closeLoading();
                if (success) {
                  try {
                    JSONObject json = new JSONObject(body);
                    if ("success".equals(json.getString("result"))) {
                      // With FLAG_RECEIVER_REGISTERED_ONLY, only receivers registered at runtime
                      // get this update.
                      Intent intent = new Intent("google1204ACT_UPDATE_MORE");
                      intent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
                      sendBroadcast(intent);
                      // Shows the server's "data" text, then closes the screen.
                      Toast.makeText(GroupMessageActivity.this, json.getString("data"), Toast.LENGTH_LONG).show();
                      finish();
                    } else {
                      Toast.makeText(GroupMessageActivity.this, "Checking server.", Toast.LENGTH_SHORT).show();
                    }
                  } catch (JSONException e) {
                    Toast.makeText(GroupMessageActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                  }
                } else {
                  Toast.makeText(GroupMessageActivity.this, getResources().getString(R.string.fail_to_connect), Toast.LENGTH_SHORT).show();
                }
              }
            });
          }
        });
  }

  public void loadPrice() {
    showLoading();
    ApiClient apiClient = new ApiClient(this);
    apiClient.getPointSetting(new ResponseCallback() {
      @Override
      public void onResponseResult(final boolean success, final String body) {
        GroupMessageActivity.this.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            closeLoading();
            if (success) {
              try {
                JSONObject json = new JSONObject(body);
                if ("success".equals(json.getString("result"))) {
                  String price = json.getString("price_group_msg");
                  // The group cost is 40 times the unit price. For example, price_group_msg "50"
                  // gives 2000.
                  minPoints = 40 * Integer.valueOf(price);
                  // Html.fromHtml renders the cost in red inside each option label.
                  nearRadio.setText(Html.fromHtml("근처 회원 40명에게 발송 (<font color='#fc4848'>" + minPoints + "P</font> 사용)"));
                  latestRadio.setText(Html.fromHtml("최근접속자 40명에게 발송 (<font color='#fc4848'>" + minPoints + "P</font> 사용)"));
                } else {
                  Toast.makeText(GroupMessageActivity.this, "Checking server.", Toast.LENGTH_SHORT).show();
                  // A price the server will not give closes the screen, so a message cannot be
                  // sent at an unknown cost.
                  finish();
                }
              } catch (JSONException e) {
                Toast.makeText(GroupMessageActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                finish();
              }
            } else {
              Toast.makeText(GroupMessageActivity.this, getResources().getString(R.string.fail_to_connect), Toast.LENGTH_SHORT).show();
              finish();
            }
          }
        });
      }
    });
  }
}
