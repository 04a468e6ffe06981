/*
 * Lists the gift items of one brand in a grid and opens the detail screen for a tapped item.
 * onCreate reads the brand's extras and shows the combined title built by GiftBrandActivity, then
 * loadItems sends an "item_list" request keyed by brandCode. The response is handled on the UI
 * thread: a "success" result fills the adapter from "boardList", and the product count label is
 * refreshed. A tap passes the item's title, code, image and price to GiftDetailActivity.
 */
package com.hj.app.giftn;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.hj.app.api.ApiClient;
import com.hj.app.api.ResponseCallback;
import com.hj.app.base.BaseActivity;
import com.hj.app.giftn.adapter.GiftItemAdapter;
import com.hj.app.model.GiftItem;
import com.kkk.buddycamp.R;

import org.json.JSONException;
import org.json.JSONObject;

public class GiftItemActivity extends BaseActivity {
    TextView countText;

	int			    brandIndex;
    String			brandCode;
    String brandImg;

    private GridView itemList;
    private GiftItemAdapter itemAdapter;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gift_item);

        Intent intent = getIntent();
        // -1 marks a missing "idx" extra; brandCode is null if "code" is absent, and it is sent
        // unchanged with the request.
        brandIndex = intent.getIntExtra("idx", -1);
        brandCode = intent.getStringExtra("code");
        brandImg = intent.getStringExtra("img");

        TextView titleText = (TextView)findViewById(R.id.tv_title);
        countText = (TextView)findViewById(R.id.tv_title2);
        titleText.setText(intent.getStringExtra("title"));
        itemList = (GridView)findViewById(R.id.gift_item_list);

        itemAdapter = new GiftItemAdapter(GiftItemActivity.this, "", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The row position comes from the view tag and selects the GiftItem from the
                // adapter.
                int position = (int)v.getTag() ;
                GiftItem item = (GiftItem)itemAdapter.getItem(position) ;
                switch(v.getId()) {
                    case R.id.ll_item_main :
                        Intent intent = new Intent(GiftItemActivity.this, GiftDetailActivity.class);
                        intent.putExtra("title", item.title);
                        intent.putExtra("code", item.code);
                        intent.putExtra("img", item.img);
                        // price goes as an int extra, which GiftDetailActivity reads with a
                        // default of 0 and compares against the user's points.
                        intent.putExtra("price", item.price);
                        startActivity(intent);
                        break;
                    default :
                        break ;
                }
            }
        });

        itemList.setAdapter(itemAdapter);
        findViewById(R.id.rl_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        loadItems();
	}

    public void loadItems() {
        showLoading();

        //list of item
        ApiClient client = new ApiClient(GiftItemActivity.this);
        client.sendGift("item_list", brandCode, new ResponseCallback() {
            @Override
            public void onResponseResult(boolean success, String data) {

                // Views and the adapter are touched only on the main thread, so the handling is
                // posted there.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        closeLoading();
                        if (success) {
                            try {
                                JSONObject json = new JSONObject(data);
                                String result = json.getString("result");

                                if ("success".equals(result)) {
                                    String boardList = json.getString("boardList");
                                    itemAdapter.setData(boardList);
                                    itemAdapter.notifyDataSetChanged();
                                }
                                // Written whenever the JSON parses, even on a non-success result;
                                // e.g. 8 items gives "(8" followed by the many_product text.
                                countText.setText("("+itemAdapter.getCount() + getResources().getString(R.string.many_product));

                            } catch (JSONException e) {
                                // closeLoading has already run, so a parse failure only adds this
                                // toast.
                                Toast.makeText(GiftItemActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(GiftItemActivity.this, getResources().getString(R.string.fail_to_connect), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
    }
}
