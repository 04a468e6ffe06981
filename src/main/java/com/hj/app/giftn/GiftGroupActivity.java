/*
 * Entry screen of the gift flow: lists gift groups in a grid and opens a group's brand list on
 * tap. onCreate attaches the adapter and the back button, then loadGroups sends a "group_list"
 * request with an empty code. On a "success" result the "boardList" string is handed to the
 * adapter and the grid refreshes. A tap sends the group's code, title, image and index to
 * GiftBrandActivity.
 */
package com.hj.app.giftn;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.GridView;
import android.widget.Toast;

import com.hj.app.api.ApiClient;
import com.hj.app.api.ResponseCallback;
import com.hj.app.base.BaseActivity;
import com.hj.app.giftn.adapter.ApiGiftGroupAdapter;
import com.hj.app.model.GroupItem;
import com.kkk.buddycamp.R;

import org.json.JSONException;
import org.json.JSONObject;

public class GiftGroupActivity extends BaseActivity {
    private ApiGiftGroupAdapter groupAdapter;
    private GridView groupList;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gift_group);

        groupList = (GridView)findViewById(R.id.gift_group_list);
        groupAdapter = new ApiGiftGroupAdapter(GiftGroupActivity.this, "", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The clicked view's tag holds its row position, which selects the GroupItem from
                // the adapter.
                int position = (int)v.getTag() ;
                GroupItem item = (GroupItem)groupAdapter.getItem(position) ;
                switch(v.getId()) {
                    case R.id.ll_item_main :
                        Intent intent = new Intent(GiftGroupActivity.this, GiftBrandActivity.class);
                        // These keys must match what GiftBrandActivity reads: code selects its
                        // brand list, and title starts its title path.
                        intent.putExtra("code", item.code);
                        intent.putExtra("title", item.title);
                        intent.putExtra("img", item.img);
                        intent.putExtra("idx", item.index);
                        startActivity(intent);
                        break;
                    default :
                        break ;
                }
            }
        });

        groupList.setAdapter(groupAdapter);
        findViewById(R.id.rl_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        loadGroups();
	}

    public void loadGroups() {
        showLoading();

        //list of group
        ApiClient client = new ApiClient(GiftGroupActivity.this);
        // The group list has no parent code, so an empty string is sent in its place.
        client.sendGift("group_list", "", new ResponseCallback() {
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

                                // Unlike the brand and item screens, no count label is updated
                                // here; a non-success result leaves the grid as it was.
                                if ("success".equals(result)) {
                                    String boardList = json.getString("boardList");
                                    groupAdapter.setData(boardList);
                                    groupAdapter.notifyDataSetChanged();
                                }

                            } catch (JSONException e) {
                                // Malformed data or a missing "result" or "boardList" key shows
                                // the parser's message.
                                Toast.makeText(GiftGroupActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(GiftGroupActivity.this, getResources().getString(R.string.fail_to_connect), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
    }
}
