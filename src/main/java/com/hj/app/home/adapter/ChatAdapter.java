package com.hj.app.home.adapter;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.hj.app.model.NoticeItem;
import com.kkk.buddycamp.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatAdapter extends BaseAdapter {
    private Activity activity;
    private LayoutInflater inflater;
    private List<NoticeItem> items;


    private View.OnClickListener clickListener;
    DisplayMetrics displayMetrics;
    private int screenWidth;


    public ChatAdapter(Activity activity, String jsonArrayStr, View.OnClickListener listener) {
        items = new ArrayList<NoticeItem>();
        this.activity = activity;

        displayMetrics = activity.getResources().getDisplayMetrics();
        screenWidth = displayMetrics.widthPixels;
        this.clickListener = listener;

        if (!jsonArrayStr.equals(""))
            loadItems(jsonArrayStr, false);


        inflater = (LayoutInflater) this.activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public synchronized void loadItems(String jsonArrayStr, Boolean is_more) {
        List<NoticeItem> tmpAry = new ArrayList<>();
        try {

            JSONArray jsonArray = new JSONArray(jsonArrayStr);

            if (is_more) {
                tmpAry.addAll(items);
                items.clear();
            }


            // the array is read from its end
            for (int i = jsonArray.length() - 1; i >= 0; --i) {

                JSONObject jo = jsonArray.getJSONObject(i);

                NoticeItem si = new NoticeItem(jo.getString("ind"), jo.getString("id"),
                        jo.getString("peer_id"), jo.getString("type"),
                        jo.getString("kind"), jo.getString("peer_nickname"),
                        jo.getString("peer_profile_img_url"), jo.getString("peer_profile_thumb_url"),
                        jo.getString("content"), jo.getString("read")
                        , jo.getString("photo_url"), jo.getString("wtime"), "", "", "");

                items.add(si);
            }


            if (is_more)
                items.addAll(tmpAry);

            String last_peer_time = "";
            String last_my_time = "";
            String last_year = "";



            for (int i = 0; i < items.size(); ++i) {
                items.get(i).setShowLineDate("");
                items.get(i).setGroupType("");


                NoticeItem si = items.get(i);



                // a new year-month shows a date line, same-time messages from one side are grouped
                String year = si.getTime().substring(0, 7);
                if (!last_year.equals(year)) {
                    items.get(i).setShowLineDate("yes");
                    last_year = year;
                }
                else {

                    if (si.getType().equals("send")) {
                        if (last_my_time.equals(si.getTime())) {
                            items.get(i).setGroupType("child");
                        }
                    }
                    else {
                        if (last_peer_time.equals(si.getTime())) {
                            items.get(i).setGroupType("child");
                        }
                    }
                }

                if (si.getType().equals("send")) {
                    last_peer_time = "";


                    last_my_time = si.getTime();
                }
                else {
                    last_peer_time = si.getTime();

                    last_my_time = "";
                }





                // "yes/..." when the next message ends this group, so the time is shown
                if (items.size() - 1 > i) {


                    if (si.getType().equals("send")) {

                        if (!items.get(i + 1).getType().equals("send")) {
                            items.get(i).setNextInfo("yes/" + items.get(i + 1).getType() + "/" + items.get(i + 1).getTime());
                        }
                        else {

                            if (!items.get(i + 1).getTime().equals(last_my_time)) {
                                items.get(i).setNextInfo("yes/" + items.get(i + 1).getType() + "/" + items.get(i + 1).getTime());
                            }
                            else {
                                items.get(i).setNextInfo("no/" + items.get(i + 1).getType() + "/" + items.get(i + 1).getTime());
                            }

                        }
                    }
                    else {
                        if (items.get(i + 1).getType().equals("send")) {

                            items.get(i).setNextInfo("yes/" + items.get(i + 1).getType() + "/" + items.get(i + 1).getTime());

                        }
                        else {
                            if (!items.get(i + 1).getTime().equals(last_peer_time)) {
                                items.get(i).setNextInfo("yes/" + items.get(i + 1).getType() + "/" + items.get(i + 1).getTime());
                            }
                            else {
                                items.get(i).setNextInfo("no/" + items.get(i + 1).getType() + "/" + items.get(i + 1).getTime());
                            }

                        }
                    }

                }
                else
                    items.get(i).setNextInfo("yes");


            }

        }
        catch (JSONException e) {
            // an older page that fails to parse leaves the messages shown before it
            if (!tmpAry.isEmpty()) {
                items.clear();
                items.addAll(tmpAry);
            }
            Toast.makeText(activity, e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    public void clearItems() {
        items.clear();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    public void markAllRead() {
        for (int i = 0; i < items.size(); ++i)
            items.get(i).setRead("0");

        notifyDataSetChanged();
    }

    @Override
    public Object getItem(int location) {
        return items.get(location);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @SuppressLint("InflateParams")
    @SuppressWarnings("deprecation")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View v = convertView;

        if (convertView == null)
            v = inflater.inflate(R.layout.item_chat_room_detail_list, null);

        /* Peer UI */
        TextView tv_peer_nickname = (TextView) v.findViewById(R.id.peer_nickname);
        TextView tv_peer_content = (TextView) v.findViewById(R.id.peer_chat_content);
        ImageView tv_peer_photo = (ImageView) v.findViewById(R.id.peer_chat_photo);
        TextView tv_peer_date = (TextView) v.findViewById(R.id.peer_chat_date);
        RelativeLayout tv_peer_profile_layout = (RelativeLayout) v.findViewById(R.id.peer_profile_layout);
        ImageView tv_peer_profile = (ImageView) v.findViewById(R.id.peer_profile_image);

        /* My UI  */
        TextView tv_my_content = (TextView) v.findViewById(R.id.my_chat_content);
        ImageView tv_my_photo = (ImageView) v.findViewById(R.id.my_chat_photo);
        TextView tv_my_date = (TextView) v.findViewById(R.id.my_chat_date);

        TextView tv_read_show = (TextView) v.findViewById(R.id.read_show);

        LinearLayout tv_chat_content = (LinearLayout) v.findViewById(R.id.ll_ChatContent);


        // Hide the photo views until a photo message needs them
        tv_peer_photo.setVisibility(View.GONE);
        tv_my_photo.setVisibility(View.GONE);


        tv_peer_profile.setTag(position);
        tv_peer_profile.setOnClickListener(clickListener);
        // getting  data for the row
        final NoticeItem si = items.get(position);





        final String content = si.getContent();

        /* Date Line Info */

        LinearLayout ll_line_date = (LinearLayout) v.findViewById(R.id.ll_LineDate);
        TextView tv_line_date = (TextView) v.findViewById(R.id.tv_LineDate);



        if (si.getShowLineDate().equals("yes")) {
            ll_line_date.setVisibility(View.VISIBLE);
            tv_line_date.setText(si.getTime().substring(0, 7));
        }
        else {
            ll_line_date.setVisibility(View.GONE);
        }



        Drawable icon = null;
        String msg = "";
        if ("audio".equals(si.getKind())) {
            icon = activity.getResources().getDrawable(R.mipmap.ic_chat_voice);
            msg = "음성채팅 신청";
        }
        else if ("video".equals(si.getKind())) {
            icon = activity.getResources().getDrawable(R.mipmap.ic_chat_cam);
            msg = "영상채팅 신청";
        }
        else if ("ask_audio".equals(si.getKind())) {
            icon = activity.getResources().getDrawable(R.mipmap.ic_chat_voice);
            msg = "음성채팅 요청";
        }
        else if ("ask_video".equals(si.getKind())) {
            icon = activity.getResources().getDrawable(R.mipmap.ic_chat_cam);
            msg = "영상채팅 요청";
        }


        // admin messages open the link written as [http...] in their content
        v.findViewById(R.id.peer_chat_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (si.getPeerId().equals("admin") || si.getPeerId().equals("adminchat")) {
                    try {
                        if (!TextUtils.isEmpty(content) && content.contains("http")) {
                            String url = content.substring(content.indexOf("[http") + 1, content.indexOf("]"));

                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            activity.startActivity(intent);
                        }
                    } catch (Exception e) {}
                }
            }
        });


        if ("noti".equals(si.getType())) {
            tv_peer_nickname.setVisibility(View.VISIBLE);

            tv_peer_content.setVisibility(View.VISIBLE);
            tv_peer_date.setVisibility(View.GONE);
            tv_peer_profile.setVisibility(View.GONE);
            tv_my_content.setVisibility(View.GONE);
            tv_my_date.setVisibility(View.GONE);
            tv_peer_profile_layout.setVisibility(View.GONE);



            tv_read_show.setVisibility(View.GONE);



            tv_peer_content.setCompoundDrawables(null, null, null, null);
            tv_peer_nickname.setVisibility(View.VISIBLE);

            tv_peer_content.setBackgroundResource(R.drawable.bg_balloon_you);
            tv_peer_nickname.setText(si.getTime());
            tv_peer_content.setText(content);
            tv_peer_content.setMaxWidth((screenWidth / 100) * 90);

            tv_my_photo.setVisibility(View.GONE);
            tv_peer_photo.setVisibility(View.GONE);

        }
        else {
            if ("send".equals(si.getType())) {
                tv_peer_nickname.setVisibility(View.GONE);

                tv_peer_content.setVisibility(View.GONE);
                tv_peer_date.setVisibility(View.GONE);
                tv_peer_profile.setVisibility(View.GONE);

                tv_my_date.setVisibility(View.VISIBLE);
                tv_peer_profile_layout.setVisibility(View.GONE);

                tv_my_content.setCompoundDrawables(null, null, null, null);


                if (si.getGroupType().equals("child")) {
                    tv_my_content.setBackgroundResource(R.drawable.bg_balloon_me);

                }
                else {
                    tv_my_content.setBackgroundResource(R.drawable.bg_balloon_me);



                }

                if (si.getNextInfo().startsWith("yes")) {

                    tv_my_date.setVisibility(View.VISIBLE);
                    float dp=activity.getResources().getDisplayMetrics().density;
                    ((LinearLayout.LayoutParams)tv_chat_content.getLayoutParams()).setMargins(0,0,0, (int) (dp*15));


                }
                else {
                    tv_my_date.setVisibility(View.GONE);
                    float dp=activity.getResources().getDisplayMetrics().density;
                    ((LinearLayout.LayoutParams)tv_chat_content.getLayoutParams()).setMargins(0,0,0, 0);

                }

                if ("1".equals(si.getRead())) {
                    tv_read_show.setVisibility(View.VISIBLE);
                }
                else {
                    tv_read_show.setVisibility(View.INVISIBLE);
                }


                if ("text".equals(si.getKind())) {
                    tv_my_content.setText(content);
                    tv_my_date.setText(si.getTime().substring(7, si.getTime().length()));
                    tv_my_content.setVisibility(View.VISIBLE);
                    tv_my_content.setMaxWidth((screenWidth / 100) * 70);

                    tv_my_photo.setVisibility(View.GONE);
                    tv_peer_photo.setVisibility(View.GONE);


                }
                else if ("photo".equals(si.getKind())) {
                    tv_my_content.setText(content);
                    tv_my_date.setText(si.getTime().substring(7, si.getTime().length()));
                    tv_my_content.setVisibility(View.GONE);


                    int photoSize = (screenWidth / 2);
                    ViewGroup.LayoutParams lp = tv_my_photo.getLayoutParams();
                    lp.width = photoSize;
                    lp.height = photoSize;
                    tv_my_photo.setLayoutParams(lp);


                    if (TextUtils.isEmpty(si.getPhotoUrl()))
                        tv_my_photo.setImageResource(R.mipmap.ic_chat_picture);
                    else
                        Picasso.get().load(Uri.parse(si.getPhotoUrl())).fit().centerInside().placeholder(R.mipmap.ic_chat_picture).into(tv_my_photo);



                    tv_my_photo.setVisibility(View.VISIBLE);
                    tv_my_photo.setTag(position);
                    tv_my_photo.setOnClickListener(clickListener);


                }
                else if ("gift_send".equals(si.getKind()) || "balloon_send".equals(si.getKind())) {
                    Drawable icon1 = activity.getResources().getDrawable(R.mipmap.ic_chat_gift);

                    tv_my_content.setText(content + "를 보내셨습니다.");

                    icon1.setBounds(0, 0, 100, 100);
                    tv_my_content.setCompoundDrawables(icon1, null, null, null);
                    tv_my_date.setText(si.getTime().substring(7, si.getTime().length()));
                    tv_my_content.setVisibility(View.VISIBLE);
                    tv_my_content.setMaxWidth((screenWidth / 100) * 80);

                    tv_my_photo.setVisibility(View.GONE);
                    tv_peer_photo.setVisibility(View.GONE);

                }
                else {
                    tv_my_content.setText(msg);

                    if (icon != null) {
                        icon.setBounds(0, 0, 100, 100);
                        tv_my_content.setCompoundDrawables(icon, null, null, null);
                        tv_my_date.setText(si.getTime().substring(7, si.getTime().length()));
                        tv_my_content.setVisibility(View.VISIBLE);
                        tv_my_content.setMaxWidth((screenWidth / 100) * 70);

                        tv_my_photo.setVisibility(View.GONE);
                        tv_peer_photo.setVisibility(View.GONE);
                    }
                }
            }
            else {

                tv_peer_nickname.setVisibility(View.VISIBLE);

                tv_peer_date.setVisibility(View.VISIBLE);
                tv_peer_profile.setVisibility(View.VISIBLE);
                tv_my_content.setVisibility(View.GONE);
                tv_my_date.setVisibility(View.GONE);
                tv_peer_profile_layout.setVisibility(View.VISIBLE);


                tv_read_show.setVisibility(View.GONE);



                tv_peer_content.setCompoundDrawables(null, null, null, null);


                if (si.getGroupType().equals("child")) {
                    tv_peer_profile_layout.setVisibility(View.INVISIBLE);
                    tv_peer_nickname.setVisibility(View.GONE);
                    tv_peer_content.setBackgroundResource(R.drawable.bg_balloon_you);
                    float dp=activity.getResources().getDisplayMetrics().density;
                    ViewGroup.LayoutParams layoutParams=tv_peer_profile_layout.getLayoutParams();
                    layoutParams.height= (int) (dp * 10);
                }
                else {
                    tv_peer_profile_layout.setVisibility(View.VISIBLE);
                    tv_peer_nickname.setVisibility(View.VISIBLE);
                    tv_peer_content.setBackgroundResource(R.drawable.bg_balloon_you);
                    float dp=activity.getResources().getDisplayMetrics().density;
                    ViewGroup.LayoutParams layoutParams=tv_peer_profile_layout.getLayoutParams();
                    layoutParams.height= (int) (dp * 40);

                }

                if (si.getNextInfo().startsWith("yes")) {
                    tv_peer_date.setVisibility(View.VISIBLE);
                    float dp=activity.getResources().getDisplayMetrics().density;
                    ((LinearLayout.LayoutParams)tv_chat_content.getLayoutParams()).setMargins(0,0,0, (int) (dp*15));
                }
                else {
                    tv_peer_date.setVisibility(View.GONE);
                    ((LinearLayout.LayoutParams)tv_chat_content.getLayoutParams()).setMargins(0,0,0, 0);
                }




                if ("text".equals(si.getKind())) {
                    tv_peer_nickname.setText(si.getPeerNickname());
                    tv_peer_content.setText(content);
                    tv_peer_date.setText(si.getTime().substring(7, si.getTime().length()));
                    tv_peer_content.setVisibility(View.VISIBLE);
                    tv_peer_content.setMaxWidth((screenWidth / 100) * 70);

                    tv_my_photo.setVisibility(View.GONE);
                    tv_peer_photo.setVisibility(View.GONE);
                }
                else if ("photo".equals(si.getKind())) {
                    tv_peer_nickname.setText(si.getPeerNickname());
                    tv_peer_content.setText(content);
                    tv_peer_date.setText(si.getTime().substring(7, si.getTime().length()));
                    tv_peer_content.setVisibility(View.GONE);

                    int photoSize = (screenWidth / 2);
                    ViewGroup.LayoutParams lp = tv_peer_photo.getLayoutParams();
                    lp.width = photoSize;
                    lp.height = photoSize;
                    tv_peer_photo.setLayoutParams(lp);


                    if (TextUtils.isEmpty(si.getPhotoUrl()))
                        tv_peer_photo.setImageResource(R.mipmap.ic_chat_picture);
                    else
                        Picasso.get().load(Uri.parse(si.getPhotoUrl())).fit().centerInside().placeholder(R.mipmap.ic_chat_picture).into(tv_peer_photo);

                    tv_peer_photo.setVisibility(View.VISIBLE);
                    tv_peer_photo.setTag(position);
                    tv_peer_photo.setOnClickListener(clickListener);


                }
                else if ("gift_send".equals(si.getKind()) || "balloon_send".equals(si.getKind())) {
                    Drawable icon1 = activity.getResources().getDrawable(R.mipmap.ic_chat_gift);

                    tv_peer_content.setText(content + "가 도착하였습니다.");

                    icon1.setBounds(0, 0, 100, 100);
                    tv_peer_content.setCompoundDrawables(icon1, null, null, null);
                    tv_peer_date.setText(si.getTime().substring(7, si.getTime().length()));
                    tv_peer_content.setVisibility(View.VISIBLE);
                    tv_peer_content.setMaxWidth((screenWidth / 100) * 80);

                    tv_my_photo.setVisibility(View.GONE);
                    tv_peer_photo.setVisibility(View.GONE);

                }
                else {
                    tv_peer_nickname.setText(si.getPeerNickname());
                    tv_peer_content.setText(msg);

                    if (icon != null) {
                        icon.setBounds(0, 0, 100, 100);
                        tv_peer_content.setCompoundDrawables(icon, null, null, null);
                        tv_peer_date.setText(si.getTime().substring(7, si.getTime().length()));
                        tv_peer_content.setVisibility(View.VISIBLE);
                        tv_peer_content.setMaxWidth((screenWidth / 100) * 70);

                        tv_my_photo.setVisibility(View.GONE);
                        tv_peer_photo.setVisibility(View.GONE);
                    }
                }
            }



            if (si.getPeerId().equals("admin")) {
                tv_peer_profile.setImageResource(R.mipmap.ic_launcher);
                tv_peer_nickname.setText("=알림=");
            }
            else if (si.getPeerId().equals("adminchat")) {
                tv_peer_profile.setImageResource(R.mipmap.ic_launcher);
                tv_peer_nickname.setText("영자");
            }
            else {
                if (TextUtils.isEmpty(si.getPeerProfileUrl()))
                    tv_peer_profile.setImageResource(R.mipmap.ic_profile_default);
                else
                    Picasso.get().load(Uri.parse(si.getPeerProfileUrl())).fit().placeholder(R.mipmap.ic_profile_default).into(tv_peer_profile);
            }
        }






        if (tv_my_photo.getVisibility() == View.GONE) {
            v.findViewById(R.id.iv_my_zoom).setVisibility(View.GONE);
        }
        else {
            v.findViewById(R.id.iv_my_zoom).setVisibility(View.VISIBLE);
        }


        if (tv_peer_photo.getVisibility() == View.GONE) {
            v.findViewById(R.id.iv_peer_zoom).setVisibility(View.GONE);
        }
        else {
            v.findViewById(R.id.iv_peer_zoom).setVisibility(View.VISIBLE);
        }



        return v;
    }

}
