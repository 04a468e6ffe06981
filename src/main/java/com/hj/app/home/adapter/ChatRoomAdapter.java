package com.hj.app.home.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.hj.app.common.CommonUtils;
import com.hj.app.model.ChatRoomInfo;
import com.kkk.buddycamp.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatRoomAdapter extends BaseAdapter {
    private Activity activity;
    private LayoutInflater inflater;
    private List<ChatRoomInfo> items;
    private View.OnClickListener clickListener;


    public ChatRoomAdapter(Activity activity, String jsonArrayStr, View.OnClickListener listener) {
        items = new ArrayList<ChatRoomInfo>();
        this.activity = activity;
        this.clickListener = listener;

        if (!jsonArrayStr.equals(""))
            loadItems(jsonArrayStr);

        inflater = (LayoutInflater) this.activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void loadItems(String jsonArrayStr) {
        try {
            JSONArray jsonArray = new JSONArray(jsonArrayStr);

            for (int i = 0; i < jsonArray.length(); ++i) {
                JSONObject jo = jsonArray.getJSONObject(i);

                ChatRoomInfo si = new ChatRoomInfo(jo.getString("id"),
                        jo.getString("peer_id"), jo.getString("kind"),
                        jo.getString("peer_nickname"), jo.getString("peer_sex"),
                        jo.getString("peer_age"), jo.getString("peer_location"),
                        jo.getString("peer_profile_img_url"), jo.getString("content"),
                        jo.getString("wtime"), jo.getString("read_count"),
                        jo.getString("before"), jo.getString("ulike"),
                        jo.getString("admin_noread"), jo.getString("is_friend"),
                        jo.getString("img_confirm"), jo.getString("latitude"),
                        jo.getString("longitude"),jo.getString("type"));
                items.add(si);
            }
        } catch (JSONException e) {
            Toast.makeText(activity, e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    public void clearItems() {
        items.removeAll(items);
    }

    public void removeItem(Object obj) {
        items.remove(obj);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int location) {
        return items.get(location);
    }

    public void markRead(int position) {
        ChatRoomInfo si = items.get(position);
        si.setReadCount("0");
        items.set(position, si);
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View v = convertView;

        if (convertView == null)
            v = inflater.inflate(R.layout.item_chat_room_list, null);

        // View Set
        TextView tv_nickname = (TextView) v.findViewById(R.id.tv_nickname);
        TextView tv_msg = (TextView) v.findViewById(R.id.tv_msg);
        ImageView iv_profile = (ImageView) v.findViewById(R.id.iv_profile);
        ImageView iv_gender = (ImageView) v.findViewById(R.id.iv_gender);
        ImageView iv_msg_type = (ImageView) v.findViewById(R.id.iv_msg_type);
        TextView tv_unread_count = (TextView) v.findViewById(R.id.tv_unread_count);
        TextView tv_age = (TextView) v.findViewById(R.id.tv_age);
        TextView tv_before = (TextView) v.findViewById(R.id.tv_before_time);
        TextView tv_distance = (TextView) v.findViewById(R.id.tv_distance);
        ImageView iv_location = (ImageView) v.findViewById(R.id.iv_location);



        iv_profile.setTag(position);
        iv_profile.setOnClickListener(clickListener);


        // getting room data for the row
        ChatRoomInfo si = items.get(position);
        tv_nickname.setText(si.getPeerNickname());
        tv_msg.setText(si.getContent());
        tv_age.setText(si.getPeerAge());
        tv_before.setText(si.getBefore());


        String distanceStr = null;
        if (si.getLatitude() != null && si.getLongitude() != null &&
                !si.getLatitude().equals("null") && !si.getLongitude().equals("null") &&
                si.getLatitude().length() >= 1 && si.getLongitude().length() >= 1) {
            distanceStr = CommonUtils.getDistanceText(activity, Double.valueOf(si.getLatitude()), Double.valueOf(si.getLongitude()));
        }


        if (distanceStr == null || distanceStr.length() < 1)
            distanceStr = activity.getResources().getString(R.string.unknown);


        tv_distance.setText(distanceStr);

        if ("f".equals(si.getPeerSex())) {
            iv_gender.setImageResource(R.mipmap.ic_user_gender_w);
            tv_age.setTextColor(activity.getResources().getColor(R.color.color_women));
        } else {
            iv_gender.setImageResource(R.mipmap.ic_user_gender_m);
            tv_age.setTextColor(activity.getResources().getColor(R.color.color_man));
        }

        // A reused row's photo still loading for its former room must not land here.
        Picasso.get().cancelRequest(iv_profile);
        if (si.getPeerId().equals("admin")) {
            iv_profile.setImageResource(R.mipmap.ic_launcher);
            tv_nickname.setText("=알림=");
        } else if (si.getPeerId().equals("adminchat")) {
            iv_profile.setImageResource(R.mipmap.ic_launcher);
            tv_nickname.setText("관리자(1:1)");
        } else {
            if (!"".equals(si.getPeerProfileImgUrl())) {
                if (si.getImgConfirm().equals("1"))
                    Picasso.get().load(Uri.parse(si.getPeerProfileImgUrl())).fit().placeholder(R.mipmap.ic_profile_default).into(iv_profile);
                else
                    iv_profile.setImageResource(R.mipmap.ic_review);
            } else
                iv_profile.setImageResource(R.mipmap.ic_profile_default);
        }

        if (si.getPeerId().equals("admin") || si.getPeerId().equals("adminchat")) {
            iv_gender.setVisibility(View.GONE);
            tv_age.setVisibility(View.GONE);
            iv_msg_type.setImageResource(R.mipmap.ic_chat_admin);
            iv_location.setVisibility(View.GONE);
            tv_distance.setVisibility(View.GONE);
        }
        else {
            iv_gender.setVisibility(View.VISIBLE);
            tv_age.setVisibility(View.VISIBLE);
            iv_msg_type.setImageResource(R.mipmap.ic_chat_text);
            iv_location.setVisibility(View.VISIBLE);
            tv_distance.setVisibility(View.VISIBLE);
        }

        if (si.getKind().equals("video") || si.getKind().equals("ask_video"))
            iv_msg_type.setImageResource(R.mipmap.ic_chat_cam);
        else if (si.getKind().equals("audio") || si.getKind().equals("ask_audio"))
            iv_msg_type.setImageResource(R.mipmap.ic_chat_voice);
        else if (si.getKind().equals("gift_send") || si.getKind().equals("balloon_send"))
            iv_msg_type.setImageResource(R.mipmap.ic_chat_gift);
        else if (si.getKind().equals("photo"))
            iv_msg_type.setImageResource(R.mipmap.ic_chat_picture);


        if (si.getPeerId().equals("admin")) {
            if (!"0".equals(si.getAdminNoread())) {
                tv_unread_count.setVisibility(View.VISIBLE);
                tv_unread_count.setText(si.getAdminNoread());
            } else
                tv_unread_count.setVisibility(View.INVISIBLE);
        }
        else {
            if (!"0".equals(si.getReadCount())) {
                tv_unread_count.setVisibility(View.VISIBLE);
                tv_unread_count.setText(si.getReadCount());
            } else
                tv_unread_count.setVisibility(View.INVISIBLE);
        }

        return v;
    }

}
