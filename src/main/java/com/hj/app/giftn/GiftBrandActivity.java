/*
 * Shows the brands of one gift group in a grid and opens the item list for a tapped brand.
 * onCreate reads the group's extras, wires the adapter's click listener and the back button, then
 * calls loadBrands, which sends a "brand_list" request keyed by the group code. The response is
 * handled on the UI thread: on a "success" result the "boardList" string goes to the adapter, the
 * grid refreshes and the count label is updated. A tap forwards the brand's code, image, index and
 * a combined title to GiftItemActivity.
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
import com.hj.app.giftn.adapter.GiftGroupAdapter;
import com.hj.app.model.BrandItem;
import com.kkk.buddycamp.R;

import org.json.JSONException;
import org.json.JSONObject;

public class GiftBrandActivity extends BaseActivity {
    private int groupIndex;
    private String groupTitle;
    private String groupCode;
    private String groupImg;

    private TextView countText;
    private GridView brandList;
    private GiftGroupAdapter brandAdapter;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gift_brand);

        Intent intent = getIntent();
        // -1 marks a missing "idx" extra; the string extras are null when absent.
        groupIndex = intent.getIntExtra("idx", -1);
        groupTitle = intent.getStringExtra("title");
        groupCode = intent.getStringExtra("code");
        groupImg = intent.getStringExtra("img");

        TextView titleText = (TextView)findViewById(R.id.tv_title);
        titleText.setText(groupTitle);
        countText = (TextView)findViewById(R.id.tv_title2);
        brandList = (GridView)findViewById(R.id.gift_brand_list);

        brandAdapter = new GiftGroupAdapter(GiftBrandActivity.this, "", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The clicked view's tag holds its row position, which selects the BrandItem; only
                // clicks on ll_item_main start navigation.
                int position = (int)v.getTag() ;
                BrandItem item = (BrandItem)brandAdapter.getItem(position) ;
                switch(v.getId()) {
                    case R.id.ll_item_main :
                        Intent intent = new Intent(GiftBrandActivity.this, GiftItemActivity.class);
                        // The title builds up the path: groupTitle "Food" and item "Bakery" give
                        // "Food > Bakery".
                        intent.putExtra("title", groupTitle +" > "+ item.title);
                        intent.putExtra("code", item.code);
                        intent.putExtra("img", item.img);
                        intent.putExtra("idx", item.index);
                        startActivity(intent);
                        break;
                    default :
                        break ;
                }
            }
        });

        brandList.setAdapter(brandAdapter);
        findViewById(R.id.rl_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The request is sent after the adapter is attached, so notifyDataSetChanged in the
        // response refreshes a grid that is already showing it.
        loadBrands();
	}

	public void loadBrands(){
        // closeLoading in the callback is the matching call, and it runs on every outcome:
        // success, network failure or JSON error.
        showLoading();

        //list of brand
        ApiClient client = new ApiClient(GiftBrandActivity.this);
        client.sendGift("brand_list", groupCode, new ResponseCallback() {
            @Override
            public void onResponseResult(boolean success, String data) {

                // runOnUiThread moves the handling to the main thread, whichever thread the
                // callback arrives on, because it touches views and the adapter.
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
                                    brandAdapter.setData(boardList);
                                    brandAdapter.notifyDataSetChanged();
                                }
                                // Runs whenever the JSON parses, even when result is not
                                // "success", so the label then shows the adapter's current count;
                                // e.g. 12 brands gives "(12" followed by the many_brand text.
                                countText.setText("("+brandAdapter.getCount() + getResources().getString(R.string.many_brand));

                            } catch (JSONException e) {
                                // A missing "result" or "boardList" key, or malformed data, lands
                                // here and shows the parser's message.
                                Toast.makeText(GiftBrandActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(GiftBrandActivity.this, getResources().getString(R.string.fail_to_connect), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
    }
}
