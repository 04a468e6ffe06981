/*
 * Shows a paged friend list or block list, chosen by the "type" extra, and lets the user delete,
 * message or open a profile popup for a row. onCreate builds the adapter with one shared click
 * listener that reads the row position from the clicked view's tag and acts according to the view
 * id. It then loads page 0, and the scroll listener loads later pages when the last row comes into
 * view. loadPage, the delete paths and updateEmptyViews share the page counter, totalPages, the
 * loading flag and the adapter contents. A back press closes an open popup fragment before it
 * leaves the screen.
 */
package com.hj.app.more;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.hj.app.api.ApiClient;
import com.hj.app.api.ResponseCallback;
import com.hj.app.base.BaseActivity;
import com.hj.app.common.CommonUtils;
import com.hj.app.dialog.ProfileDialog;
import com.hj.app.home.MainActivity;
import com.hj.app.model.FriendInfo;
import com.hj.app.more.adapter.FriendListAdapter;
import com.hj.evecams.MyApplication;
import com.kkk.buddycamp.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FriendListActivity extends BaseActivity {
  /**
   * Set in onCreate and cleared in onDestroy, so getInstance returns the live activity or null.
   */
  private static FriendListActivity instance;
  private ListView listView; // 목록
  String listType;
  private LinearLayout friendEmptyView; // 친구 or 차단 빈 목록
  private LinearLayout blockEmptyView;
  private FriendListAdapter adapter;

  /**
   * Sent as the condition on every page request. Nothing in this class changes it.
   */
  private String listKey = "ireg";

  /**
   * The next page to request. It goes up by one after each successful load.
   */
  int page = 0; // 페이징용
  /**
   * Starts at 1 so that the first scroll check allows page 0. After that it is replaced by the
   * server's total_page.
   */
  int totalPages = 1;

  /**
   * Set while a page request is in flight and cleared when its response has been handled, whatever
   * the result.
   */
  private Boolean loading = false;
  boolean friendMode = false;

  public static FriendListActivity getInstance() {
    return instance;
  }
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_friend_list);

    instance = this;
    // The extra must be present, because it is dereferenced when the title is chosen below.
    listType = getIntent().getStringExtra("type");

    TextView tv_title = (TextView)findViewById(R.id.tv_title);
    friendEmptyView = (LinearLayout) findViewById(R.id.lly_friend_list_empty);
    blockEmptyView = (LinearLayout) findViewById(R.id.lly_block_list_empty);
    listView = (ListView) findViewById(R.id.list);
    listView.setDividerHeight(3);

    friendMode = true;
    adapter = new FriendListAdapter(this, "", listType, new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Every clickable view in a row must carry its row position as an Integer tag. Any other
        // tag type throws ClassCastException here.
        final int position = (Integer) v.getTag();
        final FriendInfo item = (FriendInfo) adapter.getItem(position);
        switch (v.getId()) {
          case R.id.iv_delete:
            // Block rows are removed by the item's index through deleteBlock. Friend rows are
            // removed by peer id through deleteFriend.
            if ("block".equals(listType)) {
              deleteBlock(position);
            } else {
              showLoading();
              ApiClient apiClient = new ApiClient(FriendListActivity.this);
              apiClient.deleteFriend(MyApplication.getAppKey(FriendListActivity.this), item.getPeerId(), new ResponseCallback() {
                @Override
                public void onResponseResult(final boolean success, final String body) {
                  runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                      closeLoading();
                      if (success) {
                        try {
                          JSONObject json = new JSONObject(body);
                          // The row is removed only when result is "success". Any other result
                          // leaves the row in place without a message.
                          if ("success".equals(json.getString("result"))) {
                            Toast.makeText(FriendListActivity.this, getResources().getString(R.string.delete_friend), Toast.LENGTH_SHORT).show();
                            // Removes by the position captured when the row was tapped.
                            adapter.removeItem(position);
                            adapter.notifyDataSetChanged();
                            updateEmptyViews(adapter.getCount());
                          }
                        } catch (JSONException e) {
                          Toast.makeText(FriendListActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                      } else {
                        Toast.makeText(FriendListActivity.this, getResources().getString(R.string.fail_to_connect), Toast.LENGTH_SHORT).show();
                      }
                    }
                  });
                }
              });
            }
            break;
          case R.id.rl_msg_write:
            // Chat is refused when the peer has the user's own sex.
            if (MyApplication.getSex().equals(item.getSex())) {
              Toast.makeText(FriendListActivity.this, getResources().getString(R.string.same_sex_msg_stop), Toast.LENGTH_SHORT).show();
            } else {
              // Double.valueOf throws NumberFormatException if a coordinate string is not numeric.
              String distanceText = CommonUtils.getDistanceText(FriendListActivity.this, Double.valueOf(item.getLatitude()), Double.valueOf(item.getLongitude()));
              MainActivity.getInstance().requestChat(FriendListActivity.this, item.getPeerId(), item.getNickname(), item.getSex(), item.getAge(), item.getProfileImgUrl(), item.getConfirm(), distanceText);
            }
            break;
          case R.id.rl_video_req:
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ProfileDialog dialog = new ProfileDialog();
            dialog.peerId = item.getPeerId();
            dialog.profileImgUrl = item.getProfileImgUrl();
            dialog.nickname = item.getNickname();
            dialog.sex = item.getSex();
            dialog.age = item.getAge();
            dialog.index = item.getIndex();
            dialog.confirm = item.getConfirm();
            dialog.distance = CommonUtils.getDistanceText(FriendListActivity.this, Double.valueOf(item.getLatitude()), Double.valueOf(item.getLongitude()));
            dialog.content = item.getContent();
            dialog.location = item.getLocation();
            // Added under the tag "PopupProfileDialog", which onBackPressed uses to find it and
            // close it.
            ft.add(R.id.dl_content_bg, dialog, "PopupProfileDialog");
            ft.commit();
            break;
        }
      }
    });
    listView.setAdapter(adapter);
    listView.setOnScrollListener(new AbsListView.OnScrollListener() {
      @Override
      public void onScrollStateChanged(AbsListView view, int scrollState) {
      }

      @Override
      public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // 현재 맨 마지막 표시 되는가?
        // Fires when the last row is visible. The loading flag and the page count stop repeat
        // requests while a page is in flight or after the last page. With total_page 3, pages 0, 1
        // and 2 are requested, and further scrolling loads nothing.
        if (totalItemCount > 0 && (firstVisibleItem + visibleItemCount == totalItemCount)) {
          if (totalPages > page && !loading) {
            loadPage(listKey, page, false);
          }
        }
      }
    });

    findViewById(R.id.rl_back).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        finish();
      }
    });

    // Any type other than "friend" is treated as the block list.
    if (listType.equals("friend")) {
      tv_title.setText(getResources().getString(R.string.friend_list));
    } else {
      tv_title.setText(getResources().getString(R.string.block_list));
      friendMode = false;
      adapter.setAllChecked(false);
      adapter.notifyDataSetChanged();
    }

    // The first load passes clear as true, which resets the page counter and scrolls to the top.
    loadPage(listKey, page, true);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    instance = null;
  }

  @Override
  public void onBackPressed() {
    // The message dialog is checked before the profile popup, and each back press closes only one
    // of them.
    if (getSupportFragmentManager().findFragmentByTag("MsgSendDialog") != null) {
      dismissDialog("MsgSendDialog");
    } else if (getSupportFragmentManager().findFragmentByTag("PopupProfileDialog") != null) {
      dismissDialog("PopupProfileDialog");
    } else {
      super.onBackPressed();
    }
  }

  private void dismissDialog(String dialogName) {
    // Callers check first that a fragment with this tag exists, so dlg is not null here.
    Fragment dlg = getSupportFragmentManager().findFragmentByTag(dialogName);
    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
    ft.remove(dlg);
    ft.commit();
  }

  /**
   * The request uses the page argument, not this.page. With clear true, the field is reset to 0 so
   * that the increment after a successful load makes it 1.
   */
  private void loadPage(String condition, int page, final Boolean clear) {
    // Ignores a call while another page is loading, which keeps scroll events from sending the
    // same page twice.
    if (loading) return;
    loading = true;
    if (clear) {
      this.page = 0;
      listView.setSelection(0);
    }

    showLoading();
    ApiClient client = new ApiClient(this);
    client.getFriendList(MyApplication.getAppKey(this), condition, Integer.toString(page), listType, new ResponseCallback() {
      @Override
      public void onResponseResult(final boolean success, final String body) {
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            closeLoading();
            if (success) {
              try {
                JSONObject json = new JSONObject(body);
                if ("success".equals(json.getString("result"))) {
                  // Old rows are dropped only after a successful response, so a failed reload
                  // keeps the current list.
                  if (clear) {
                    adapter.clearItems();
                  }
                  // A total_page that is not an integer throws NumberFormatException, and the
                  // generic catch shows it and finishes.
                  totalPages = Integer.parseInt(json.getString("total_page"));
                  adapter.loadItems(json.getString("friendList"));

                  // friendList is parsed a second time, so a malformed page is reported below
                  // (loadItems drops it silently). The empty view follows the adapter total, so an
                  // empty later page keeps the earlier rows shown.
                  JSONArray array = new JSONArray(json.getString("friendList"));
                  updateEmptyViews(adapter.getCount());
                  adapter.notifyDataSetChanged();
                  // The page advances only on success, so a page that failed is requested again on
                  // the next scroll to the end.
                  FriendListActivity.this.page++;
                }
              } catch (JSONException e) {
                Toast.makeText(FriendListActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
              } catch (Exception e) {
                Toast.makeText(FriendListActivity.this, e.toString(), Toast.LENGTH_SHORT).show();
                finish();
              }
            } else {
              Toast.makeText(FriendListActivity.this, getResources().getString(R.string.fail_to_connect), Toast.LENGTH_SHORT).show();
            }
            // Cleared on every path, including failures, so a later scroll can start a new load.
            loading = false;
          }
        });
      }
    });
  }

  /**
   * Deletes the block entry by the item's index, not by the app key. The row is then removed at
   * the position it had when tapped.
   */
  public void deleteBlock(final int position) {
    final FriendInfo item = (FriendInfo) adapter.getItem(position);

    showLoading();
    ApiClient apiClient = new ApiClient(FriendListActivity.this);
    apiClient.clearBlockList(item.getIndex(), new ResponseCallback() {
      @Override
      public void onResponseResult(final boolean success, final String body) {
        FriendListActivity.this.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            closeLoading();
            if (success) {
              try {
                JSONObject json = new JSONObject(body);
                if ("success".equals(json.getString("result"))) {
                  Toast.makeText(FriendListActivity.this, getResources().getString(R.string.delete_block), Toast.LENGTH_SHORT).show();
                  adapter.removeItem(position);
                  adapter.notifyDataSetChanged();
                  updateEmptyViews(adapter.getCount());
                }
              } catch (JSONException e) {
                Toast.makeText(FriendListActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
              }
            } else {
              Toast.makeText(FriendListActivity.this, getResources().getString(R.string.fail_to_connect), Toast.LENGTH_SHORT).show();
            }
          }
        });
      }
    });
  }

  /**
   * Only the empty view for the current list type is toggled. The other one keeps its layout
   * visibility.
   */
  private void updateEmptyViews(int size) {
    if (size == 0) {
      if (listType.equals("friend")) {
        friendEmptyView.setVisibility(View.VISIBLE);
      } else {
        blockEmptyView.setVisibility(View.VISIBLE);
      }
    } else {
      if (listType.equals("friend")) {
        friendEmptyView.setVisibility(View.INVISIBLE);
      } else {
        blockEmptyView.setVisibility(View.INVISIBLE);
      }
    }
  }
}
