/*
 * Shows the user's incoming video requests in a swipe-to-refresh list, lets the user delete one
 * request or all of them, and opens a requester's profile on tap. loadVideoAlarms fetches req_list
 * from the server and refills the items list, which the inner adapter reads directly, so every
 * change to items is followed by an empty-view update and notifyDataSetChanged. Each server
 * callback moves its work onto the UI thread and stops if the fragment no longer has an activity.
 * The delete paths show and close a loading overlay on the host, so the host must be a
 * MainActivity.
 */
package com.hj.app.home.fragment;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.hj.app.api.ApiClient;
import com.hj.app.api.ResponseCallback;
import com.hj.app.home.MainActivity;
import com.hj.app.home.ProfileActivity;
import com.hj.app.model.UserSummary;
import com.hj.evecams.MyApplication;
import com.kkk.buddycamp.R;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoAlarmFragment extends Fragment implements View.OnClickListener {
  private View rootView;
  private ListView listView;
  private SwipeRefreshLayout refreshLayout;
  private RelativeLayout emptyView;
  private VideoAlarmAdapter adapter;
  /**
   * The adapter holds this same list object. Loads and deletes change it in place so the adapter
   * sees every change without being rebuilt.
   */
  private ArrayList<UserSummary> items = new ArrayList<>();

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    rootView = inflater.inflate(R.layout.fragment_videoalarm_list, container, false);
    // initViews looks up every view through rootView, so it must run after the inflate above.
    initViews();
    return rootView;
  }

  private void initViews() {
    listView = (ListView) rootView.findViewById(R.id.lsv_video_alarm);
    refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.pull_refresh);
    // All four colours are the same, so the refresh spinner stays solid blue as it cycles.
    refreshLayout.setColorSchemeColors(Color.BLUE, Color.BLUE, Color.BLUE, Color.BLUE);
    refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
      @Override
      public void onRefresh() {
        refreshList();
      }
    });
    emptyView = (RelativeLayout) rootView.findViewById(R.id.rl_video_alarm_empty);
    // The list is replaced before the adapter is built, so the adapter and the fragment share this
    // new instance. Replacing it after the next line would leave the adapter showing a list the
    // fragment no longer changes.
    items = new ArrayList<>();
    adapter = new VideoAlarmAdapter(getActivity(), items);
    listView.setAdapter(adapter);
    // Only the delete-all button is routed to this fragment's onClick. Row buttons get their own
    // listeners in the adapter.
    rootView.findViewById(R.id.rl_delete_all).setOnClickListener(this);
  }

  @Override
  public void setUserVisibleHint(boolean flag) {
    super.setUserVisibleHint(flag);
  }

  private void refreshList() {
    // The swipe gesture reaches the server only through this method, which reloads the whole list.
    loadVideoAlarms();
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public void onClick(View v) {
    if (v.getId() == R.id.rl_delete_all) {
      deleteAll();
    }
  }

  public void loadVideoAlarms() {
    // The request is keyed by the app key. The callback can arrive off the UI thread, so all list
    // and view changes are posted through runOnUiThread.
    ApiClient apiClient = new ApiClient(getActivity());
    apiClient.getVideoRequestList(MyApplication.getAppKey(getActivity()), new ResponseCallback() {
      @Override
      public void onResponseResult(final boolean success, final String body) {
        if (getActivity() == null) return;
        getActivity().runOnUiThread(new Runnable() {
          @Override
          public void run() {
            // This is checked again because the fragment can lose its activity between posting the
            // Runnable and running it.
            if (getActivity() == null) return;
            // The spinner is stopped whatever the outcome, so a failed load does not leave it
            // spinning.
            refreshLayout.setRefreshing(false);
            if (success) {
              try {
                // The list is cleared only after a successful response, so a failed request keeps
                // the rows already shown.
                items.clear();
                JSONObject json = new JSONObject(body);
                JSONArray array = json.getJSONArray("req_list");
                for (int i = 0; i < array.length(); i++) {
                  JSONObject userJson = array.getJSONObject(i);

                  UserSummary userSummary = new UserSummary();
                  // Every key is read with getString, which throws if the key is missing. One
                  // incomplete entry therefore ends the loop at that row.
                  userSummary.peerId = userJson.getString("id");
                  userSummary.nickname = userJson.getString("nickname");
                  userSummary.profileImgUrl = userJson.getString("profile_img_url");
                  userSummary.time = userJson.getString("wtime");
                  userSummary.allowVideo = userJson.getString("allow_video");
                  userSummary.stateVideo = userJson.getString("statevideo");
                  userSummary.imgConfirm = userJson.getString("img_confirm");
                  userSummary.sex = userJson.getString("sex");
                  userSummary.age = userJson.getString("age");
                  items.add(userSummary);
                }
              } catch (JSONException e) {
                // keep whatever was parsed before the error, and say so
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
              }
            }
            // Zero rows, for example a first load that failed, shows the empty view. INVISIBLE
            // keeps the empty view's layout space when it is hidden.
            if (items.size() < 1) {
              emptyView.setVisibility(View.VISIBLE);
            } else {
              emptyView.setVisibility(View.INVISIBLE);
            }
            adapter.notifyDataSetChanged();
          }
        });
      }
    });
  }

  /**
   * Removes the row that was at the position when it was tapped, wherever it is when the response
   * arrives (not at all once a reload has replaced it). The loading overlay needs the host to be
   * MainActivity.
   */
  private void deleteAlarm(String peerId, final int position) {
    final UserSummary row = items.get(position);
    ((MainActivity)getActivity()).showLoading();
    ApiClient apiClient = new ApiClient(getActivity());
    apiClient.deleteVideoRequest(MyApplication.getAppKey(getActivity()), peerId, new ResponseCallback() {
      @Override
      public void onResponseResult(final boolean success, String body) {
        if (getActivity() == null) return;
        getActivity().runOnUiThread(new Runnable() {
          @Override
          public void run() {
            if (getActivity() == null) return;
            ((MainActivity)getActivity()).closeLoading();
            if (success) {
              // The row object captured before the request is removed, not the index, so rows that
              // shift in the meantime are unaffected.
              items.remove(row);
              if (items.size() < 1) {
                emptyView.setVisibility(View.VISIBLE);
              } else {
                emptyView.setVisibility(View.INVISIBLE);
              }
              adapter.notifyDataSetChanged();
            } else {
              // The list is untouched on failure, so the row stays and can be deleted again.
              Toast.makeText(getActivity(), getResources().getString(R.string.fail_to_connect), Toast.LENGTH_SHORT).show();
            }
          }
        });
      }
    });
  }

  /**
   * Sends one request for the whole list. Local rows are cleared only after the server reports
   * success, so a failure leaves the list as it was.
   */
  private void deleteAll() {
    ((MainActivity)getActivity()).showLoading();
    ApiClient apiClient = new ApiClient(getActivity());
    apiClient.deleteAllVideoRequests(MyApplication.getAppKey(getActivity()), new ResponseCallback() {
      @Override
      public void onResponseResult(final boolean success, String body) {
        if (getActivity() == null) return;
        getActivity().runOnUiThread(new Runnable() {
          @Override
          public void run() {
            if (getActivity() == null) return;
            ((MainActivity)getActivity()).closeLoading();
            if (success) {
              items.clear();
              // The list was just cleared, so this branch always shows the empty view.
              if (items.size() < 1) {
                emptyView.setVisibility(View.VISIBLE);
              } else {
                emptyView.setVisibility(View.INVISIBLE);
              }
              adapter.notifyDataSetChanged();
            } else {
              Toast.makeText(getActivity(), getResources().getString(R.string.fail_to_connect), Toast.LENGTH_SHORT).show();
            }
          }
        });
      }
    });
  }

  /**
   * Uses the list it is given without copying it, so getCount and getView always reflect the
   * fragment's current rows.
   */
  class VideoAlarmAdapter extends BaseAdapter {
    Context context;
    LayoutInflater inflater;
    ArrayList<UserSummary> items;

    public VideoAlarmAdapter(Context context, ArrayList<UserSummary> items) {
      this.context = context;
      this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      this.items = items;
    }

    @Override
    public int getCount() {
      return items.size();
    }

    @Override
    public Object getItem(int position) {
      return items.get(position);
    }

    @Override
    public long getItemId(int position) {
      // The id is the row position. Ids therefore shift when a row above is removed.
      return position;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
      final UserSummary item = items.get(position);
      // Rows are recycled. Every view below is set again on each call, so a reused row never keeps
      // another user's data.
      if (convertView == null) {
        convertView = inflater.inflate(R.layout.item_videoalarm_list, parent, false);
      }
      CircleImageView iv_profile = (CircleImageView) convertView.findViewById(R.id.iv_profile);
      iv_profile.setTag(position);
      // fit() scales the image to the view's size, and the placeholder shows until the image has
      // loaded.
      Picasso.get()
          .load(Uri.parse(item.profileImgUrl))
          .fit()
          .placeholder(R.mipmap.ic_profile_default)
          .into(iv_profile);
      ((TextView) convertView.findViewById(R.id.tv_name)).setText(item.nickname);
      ((TextView) convertView.findViewById(R.id.tv_time)).setText(item.time);
      TextView tv_state_msg = (TextView) convertView.findViewById(R.id.tv_msg);
      // The video state is checked before the subscription flag. For example, stateVideo "1" with
      // allowVideo "n" still shows the broadcasting message.
      if (item.stateVideo.equals("1")) {
        // 방송중
        tv_state_msg.setText(R.string.state_msg_videoing);
      } else {
        if (item.allowVideo.equals("n")) {
          // 수신 거부 설정됨.
          tv_state_msg.setText(R.string.state_msg_unsubscribe);
        } else {
          // 조작 가능
          tv_state_msg.setText(R.string.state_msg_possible);
        }
      }
      ImageView iv_delete = (ImageView) convertView.findViewById(R.id.iv_delete);
      // A new listener is set on each bind, so it captures the item and position currently in this
      // row rather than a recycled one.
      iv_delete.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          deleteAlarm(item.peerId, position);
        }
      });

      convertView.findViewById(R.id.rl_content_bg).setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // Opening a profile of the user's own sex is refused unless the row's id is the user's
          // own app key. For example, both sexes "f" with different ids shows the toast.
          if (MyApplication.getSex().equals(item.sex) && !MyApplication.getAppKey(getActivity()).equals(item.peerId)) {
            Toast.makeText(getActivity(), R.string.not_show_gender, Toast.LENGTH_SHORT).show();
          } else {
            ((MainActivity)getActivity()).drawerLayout.closeDrawer(((MainActivity)getActivity()).rightDrawer);
            Intent intent = new Intent(getActivity(), ProfileActivity.class);
            intent.putExtra("peer_id", item.peerId);
            intent.putExtra("profile_img_url", item.profileImgUrl);
            intent.putExtra("nickname", item.nickname);
            intent.putExtra("sex", item.sex);
            intent.putExtra("age", item.age);
            intent.putExtra("confirm", item.imgConfirm);
            // The list position is sent as a string under "index".
            intent.putExtra("index", "" + position);
            startActivity(intent);
          }
        }
      });
      return convertView;
    }
  }
}
