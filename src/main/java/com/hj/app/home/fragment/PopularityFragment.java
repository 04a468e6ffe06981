/*
 * Drawer tab that lists users from the server's jjim_list with pull-to-refresh and a delete button
 * on each row. onCreateView has to run first, because loadPopularity and deletePopularity both use
 * the refresh layout, empty view and adapter it creates. Both requests answer on an unknown
 * thread, so their results hop to the UI thread before they touch the items list. The fragment and
 * its inner adapter share that one list: the fragment mutates it in place and then calls
 * notifyDataSetChanged.
 */
package com.hj.app.home.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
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

/**
 * The drawer's popularity tab: the users that the current app key marked with 찜 (jjim_list), with
 * per-row delete and pull-to-refresh. Rows use the same layout and UserSummary fields as
 * VideoAlarmFragment.
 */
public class PopularityFragment extends Fragment {
  private View rootView;
  private SwipeRefreshLayout refreshLayout;
  private RelativeLayout emptyView;
  private PopularityAdapter adapter;
  /**
   * The adapter keeps this same reference, so the list must be cleared and refilled, never
   * reassigned, or the adapter would go on showing the old list.
   */
  private ArrayList<UserSummary> items = new ArrayList<>();

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    rootView = inflater.inflate(R.layout.fragment_popularity_list, container, false);
    ListView listView = (ListView) rootView.findViewById(R.id.lsv_popularity);
    refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.pull_refresh);
    // The swipe spinner cycles through these four colours, and all four are blue so it stays one
    // colour.
    refreshLayout.setColorSchemeColors(Color.BLUE, Color.BLUE, Color.BLUE, Color.BLUE);
    refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
      @Override
      public void onRefresh() {
        // A swipe triggers the same full reload as any other caller, and loadPopularity is what
        // turns the spinner off again.
        loadPopularity();
      }
    });
    emptyView = (RelativeLayout) rootView.findViewById(R.id.rl_popularity_empty);
    adapter = new PopularityAdapter(getActivity(), items);
    listView.setAdapter(adapter);
    return rootView;
  }

  /**
   * Replaces the rows with the server's jjim_list for the current app key.
   */
  public void loadPopularity() {
    new ApiClient(getActivity()).getJjimList(MyApplication.getAppKey(getActivity()), new ResponseCallback() {
      @Override
      public void onResponseResult(final boolean success, final String body) {
        // A detached fragment has no activity to post to, so the response is dropped.
        if (getActivity() == null) return;
        getActivity().runOnUiThread(new Runnable() {
          @Override
          public void run() {
            // Checked again because the fragment can detach between posting the Runnable and its
            // running.
            if (getActivity() == null) return;
            // The spinner stops on success and on failure alike.
            refreshLayout.setRefreshing(false);
            if (success) {
              try {
                // The list is cleared only after a successful response, so a failed request leaves
                // the previous rows on screen.
                items.clear();
                // The body must be an object holding a "jjim_list" array, and any missing key on
                // any entry throws into the catch below.
                JSONArray array = new JSONObject(body).getJSONArray("jjim_list");
                for (int i = 0; i < array.length(); i++) {
                  JSONObject userJson = array.getJSONObject(i);

                  UserSummary userSummary = new UserSummary();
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
            // INVISIBLE rather than GONE keeps the empty view's space in the layout when there are
            // rows.
            emptyView.setVisibility(items.size() < 1 ? View.VISIBLE : View.INVISIBLE);
            adapter.notifyDataSetChanged();
          }
        });
      }
    });
  }

  /**
   * peerId names the user for the server, and position is used only once, to pick the row object
   * before the request goes out.
   */
  private void deletePopularity(String peerId, final int position) {
    // The row object is captured now and removed later, so a row shift while the request is
    // pending does not remove the wrong index.
    final UserSummary row = items.get(position);
    ((MainActivity)getActivity()).showLoading();
    new ApiClient(getActivity()).deleteJjim(MyApplication.getAppKey(getActivity()), peerId, new ResponseCallback() {
      @Override
      public void onResponseResult(final boolean success, String body) {
        // The loading overlay opened above is closed only inside the posted Runnable, so when the
        // fragment has detached it is not closed here.
        if (getActivity() == null) return;
        getActivity().runOnUiThread(new Runnable() {
          @Override
          public void run() {
            if (getActivity() == null) return;
            ((MainActivity)getActivity()).closeLoading();
            if (success) {
              // Only a successful delete changes the list, and a failure leaves the row in place
              // and shows a toast.
              items.remove(row);
              emptyView.setVisibility(items.size() < 1 ? View.VISIBLE : View.INVISIBLE);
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
   * Binds UserSummary rows into the item_videoalarm_list layout and gives each row two click
   * actions, delete and open profile, both built from that row's item.
   */
  class PopularityAdapter extends BaseAdapter {
    LayoutInflater inflater;
    /**
     * Same list object as the fragment's items field.
     */
    ArrayList<UserSummary> items;

    public PopularityAdapter(Context context, ArrayList<UserSummary> items) {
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
      return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
      final UserSummary item = items.get(position);
      if (convertView == null) {
        // Inflated against the parent with attachToRoot false, so the layout's own parameters
        // apply without the view being added twice.
        convertView = inflater.inflate(R.layout.item_videoalarm_list, parent, false);
      }
      CircleImageView iv_profile = (CircleImageView) convertView.findViewById(R.id.iv_profile);
      // img_confirm "0" always shows the review image, and anything else loads the URL, with the
      // default avatar until Picasso finishes.
      if (item.imgConfirm.equals("0")) {
        iv_profile.setImageResource(R.mipmap.ic_review);
      } else {
        Picasso.get()
            .load(Uri.parse(item.profileImgUrl))
            .fit()
            .placeholder(R.mipmap.ic_profile_default)
            .into(iv_profile);
      }
      ((TextView) convertView.findViewById(R.id.tv_name)).setText(item.nickname);
      ((TextView) convertView.findViewById(R.id.tv_time)).setText(item.time);
      TextView tv_state_msg = (TextView) convertView.findViewById(R.id.tv_msg);
      // The video state wins over the allow flag: statevideo "1" with allow_video "n" still shows
      // videoing, and "0" with "n" shows unsubscribe.
      if (item.stateVideo.equals("1")) {
        tv_state_msg.setText(R.string.state_msg_videoing);
      } else if (item.allowVideo.equals("n")) {
        tv_state_msg.setText(R.string.state_msg_unsubscribe);
      } else {
        tv_state_msg.setText(R.string.state_msg_possible);
      }
      ImageView iv_delete = (ImageView) convertView.findViewById(R.id.iv_delete);
      // A new listener is set on each bind, so a recycled view never keeps the previous row's item
      // or position.
      iv_delete.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          deletePopularity(item.peerId, position);
        }
      });

      convertView.findViewById(R.id.rl_content_bg).setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // The toast appears only when the peer has the current user's sex and is not the current
          // user; one's own entry or a peer of the other sex opens the profile.
          if (MyApplication.getSex().equals(item.sex) && !MyApplication.getAppKey(getActivity()).equals(item.peerId)) {
            Toast.makeText(getActivity(), R.string.not_show_gender, Toast.LENGTH_SHORT).show();
          } else {
            ((MainActivity)getActivity()).drawerLayout.closeDrawer(((MainActivity)getActivity()).rightDrawer);
            Intent intent = new Intent(getActivity(), ProfileActivity.class);
            // These extra keys carry the row's fields to ProfileActivity.
            intent.putExtra("peer_id", item.peerId);
            intent.putExtra("profile_img_url", item.profileImgUrl);
            intent.putExtra("nickname", item.nickname);
            intent.putExtra("sex", item.sex);
            intent.putExtra("age", item.age);
            intent.putExtra("confirm", item.imgConfirm);
            startActivity(intent);
          }
        }
      });
      return convertView;
    }
  }
}
