/*
 * Shows one gift item's image, title and price, and buys it as a gift for a phone number. onCreate
 * fills the views from the extras; the save button checks that the trimmed number has 11
 * characters and that the user's points cover the price, then asks for confirmation. Confirming
 * calls purchase with the dashed number, which sends an "item_phurase" request with the item code.
 * The rstCode in the response decides the outcome: "0" broadcasts an update and closes the screen,
 * "required" shows an alert, and anything else shows a toast.
 */
package com.hj.app.giftn;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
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

public class GiftDetailActivity extends BaseActivity {
    private EditText phoneInput;

    private String itemTitle;
    private String itemCode;
    private String itemImg;
    private int itemPrice;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gift_detail);

        Intent intent = getIntent();
        itemTitle = intent.getStringExtra("title");
        itemCode = intent.getStringExtra("code");
        itemImg = intent.getStringExtra("img");
        // Price defaults to 0 when the extra is missing, and then any non-negative point balance
        // passes the check below.
        itemPrice = intent.getIntExtra("price", 0);

        phoneInput = (EditText)findViewById(R.id.edt_phone);

        ImageView imgView = (ImageView)findViewById(R.id.img_item_img);
        // A null or empty URL shows the gift icon directly; otherwise Picasso loads the URL, shows
        // the icon as a placeholder while loading, and fit() scales the image to the view's size.
        if (itemImg != null && itemImg.length() > 0) {
            Picasso.get().load(Uri.parse(itemImg)).fit().placeholder(R.mipmap.ic_chatroom_gift).into(imgView);
        } else {
            imgView.setImageResource(R.mipmap.ic_chatroom_gift);
        }

        TextView titleText = (TextView)findViewById(R.id.tv_title);
        titleText.setText(itemTitle);

        TextView priceText = (TextView)findViewById(R.id.tv_price);
        priceText.setText(CommonUtils.formatNumber(itemPrice));

        findViewById(R.id.rl_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.btn_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String phone = phoneInput.getText().toString().trim();
                // Only the length is checked, so any 11 characters pass, digits or not; the check
                // also keeps the substring cuts below within range.
                if (phone.length() != 11) {
                    Toast.makeText(GiftDetailActivity.this, getResources().getString(R.string.input_correct_recv_num), Toast.LENGTH_SHORT).show();
                    return;
                }

                // Points are held as text in MyApplication and parsed on each tap; e.g. 500 points
                // against a price of 800 stops here with the empty-point toast.
                int currPoint = Integer.parseInt(MyApplication.getPoint());
                if (currPoint < itemPrice) {
                    Toast.makeText(GiftDetailActivity.this, getResources().getString(R.string.empty_my_point), Toast.LENGTH_SHORT).show();
                    return;
                }

                // Dashed 3-4-4 form: 12345678901 becomes 123-4567-8901. The dialog shows the trimmed
                // input, and purchase receives this form.
                final String formatted = phone.substring(0,3)+"-"+phone.substring(3,7)+"-"+phone.substring(7);

                // Tapping outside cannot dismiss it; the negative button has a null listener, so
                // it only closes the dialog.
                new AlertDialog.Builder(GiftDetailActivity.this)
                        .setTitle(getResources().getString(R.string.giftn)).setCancelable(false)
                        .setMessage(getResources().getString(R.string.recv_address1) + phone + getResources().getString(R.string.recv_address2))
                        .setPositiveButton(R.string.purchase, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                purchase(formatted);
                            }
                        })
                        .setNegativeButton(R.string.cancel, null).show();
            }
        });
	}

    private void purchase(String phone) {
        // closeLoading runs first in the UI-thread handler, so the indicator clears on every
        // response path.
        showLoading();

        ApiClient client = new ApiClient(GiftDetailActivity.this);
        client.sendGiftToUser("item_phurase", itemCode, phone, new ResponseCallback() {
            @Override
            public void onResponseResult(boolean success, String data) {

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        closeLoading();
                        if (success) {
                            try {
                                JSONObject json = new JSONObject(data);
                                String result = json.getString("result");

                                // A result other than "success" gets the same contact-center toast
                                // as an unknown rstCode.
                                if (result.equals("success")) {
                                    String rstCode = json.getString("rstCode");

                                    if (rstCode.equals("0")) {
                                        // Tells other screens to refresh;
                                        // FLAG_RECEIVER_REGISTERED_ONLY limits delivery to
                                        // receivers registered at runtime, excluding those
                                        // declared in the manifest.
                                        Intent it = new Intent("google1204ACT_UPDATE_MORE");
                                        it.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
                                        sendBroadcast(it);
                                        Toast.makeText(GiftDetailActivity.this, "SUCCESS!!!", Toast.LENGTH_SHORT).show();
                                        // After a successful purchase, finish returns to the item
                                        // list.
                                        finish();
                                    } else if (rstCode.equals("required")) {
                                        new AlertDialog.Builder(GiftDetailActivity.this)
                                                .setTitle(getResources().getString(R.string.alarm)).setCancelable(false)
                                                .setMessage(getResources().getString(R.string.str_gift_alert))
                                                .setPositiveButton(R.string.ok, null).show();
                                    } else {
                                        Toast.makeText(GiftDetailActivity.this, getResources().getString(R.string.pay_no_ask_center), Toast.LENGTH_SHORT).show();
                                    }

                                } else {
                                    Toast.makeText(GiftDetailActivity.this, getResources().getString(R.string.pay_no_ask_center), Toast.LENGTH_SHORT).show();
                                }

                            } catch (JSONException e) {
                                // Also reached when a success response lacks "rstCode".
                                Toast.makeText(GiftDetailActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(GiftDetailActivity.this, getResources().getString(R.string.fail_to_connect), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
    }
}
