/*
 * Shows a ranking list built from a JSON array of users. loadItems appends one RankUser per
 * element, and outside debuggable builds it marks users who disallow video as busy. getView
 * inflates a new row on every call and sets the medal, rank number, rank change, profile image,
 * score visibility and busy GIF. Clickable views carry their position as a tag, so the single
 * listener from the constructor can tell which row and which button was pressed. clearItems
 * empties the list and refreshes the view. loadItems does not refresh, so the caller must notify
 * after it.
 */
package com.hj.app.home.adapter;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.hj.app.common.CommonUtils;
import com.hj.app.model.RankUser;
import com.hj.evecams.MyApplication;
import com.kkk.buddycamp.R;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class RankListAdapter extends BaseAdapter {
    private Activity activity;
    private LayoutInflater inflater = null;
    private View.OnClickListener clickListener;
    /**
     * Public and mutated in place, so outside code sees and can change the same list that getView
     * indexes by position.
     */
    public List<RankUser> items = new ArrayList<RankUser>();

    /**
     * An empty payload skips parsing, leaving an empty list. The inflater is assigned after
     * loading, which works because loadItems never inflates.
     */
    public RankListAdapter(Activity activity, String payload, View.OnClickListener listener) {
        this.activity = activity;
        this.clickListener = listener;

        if (!payload.equals("")) {
            loadItems(payload);
        }

        inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Appends to the existing list without clearing it; call clearItems first to replace the
     * ranking rather than extend it.
     */
    public void loadItems(String payload) {
        try {
            JSONArray jsonArray = new JSONArray(payload);

            for (int i = 0; i < jsonArray.length(); ++i) {
                JSONObject item = jsonArray.getJSONObject(i);

                // This local value, not the raw JSON field, becomes the record's video state, so
                // later checks see the override.
                String stateVideo = item.getString("statevideo");

                // Outside debuggable builds, users who disallow video are shown as busy
                if (!CommonUtils.isDebuggable(activity)) {
                    String allowVideo = item.getString("allow_video");
                    if (!TextUtils.isEmpty(allowVideo) && allowVideo.equals("n")) {
                        stateVideo = "1";
                    }
                }

                // "profile_img_url" fills two slots and several slots are fixed empty strings. The
                // order must match the RankUser constructor exactly, since all values are
                // positional strings.
                RankUser record = new RankUser(
                        item.getString("ind"),
                        item.getString("id"),
                        item.getString("nickname"),
                        item.getString("sex"),
                        item.getString("age"),
                        item.getString("location"),
                        item.getString("profile_msg"),
                        item.getString("profile_img_url"),
                        "",
                        "",
                        "",
                        "",
                        "",
                        "",
                        item.getString("profile_img_url"),
                        item.getString("ulike"),
                        item.getString("img_confirm"),
                        "",
                        stateVideo,
                        item.getString("point"),
                        item.getString("prev_rank"),
                        item.getString("latitude"),
                        item.getString("longitude")
                );

                items.add(record);
            }

        } catch (JSONException e) {
            // The entries read so far stay; the error is shown.
            Toast.makeText(activity, e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Clears the shared list and refreshes the list view at once, so an empty ranking is shown
     * immediately.
     */
    public void clearItems() {
        items.removeAll(items);
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }


    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A fresh row for every position means listeners and visibility set below never leak from
        // another row.
        convertView = inflater.inflate(R.layout.item_rank_list, null);
        CircleImageView imageView = (CircleImageView) convertView.findViewById(R.id.iv_image);
        GifImageView gifImage = (GifImageView) convertView.findViewById(R.id.iv_gif);

        TextView text_nickname = (TextView) convertView.findViewById(R.id.tv_nickname);
        TextView text_rank_change = (TextView) convertView.findViewById(R.id.tv_chage_rank);

        ImageView rank_bg = (ImageView) convertView.findViewById(R.id.iv_rank_bg);
        ImageView change_image = (ImageView) convertView.findViewById(R.id.iv_change);
        ImageView medal_image = (ImageView) convertView.findViewById(R.id.iv_medal);

        TextView text_score = (TextView) convertView.findViewById(R.id.tv_score);
        TextView text_rank = (TextView) convertView.findViewById(R.id.tv_rank);

        RelativeLayout rl_msg_write = (RelativeLayout) convertView.findViewById(R.id.rl_msg_write);
        RelativeLayout rl_video_req = (RelativeLayout) convertView.findViewById(R.id.rl_video_req);

        LinearLayout layout = (LinearLayout) convertView.findViewById(R.id.ll_bg);
        // The row, the photo, the message button and the video button all carry the position as a
        // tag, so the shared listener reads getTag() and checks the view id to decide what to do.
        layout.setTag(position);
        layout.setOnClickListener(clickListener);
        imageView.setTag(position);
        imageView.setOnClickListener(clickListener);

        RankUser item = items.get(position);

        // The first three positions get gold badge and medal images and all others gray. This
        // follows list order, not any rank field.
        if (position < 3) {
            rank_bg.setImageResource(R.mipmap.ic_rank_badge_gold);
            medal_image.setImageResource(R.mipmap.ic_rank_medal_gold);
        } else {
            rank_bg.setImageResource(R.mipmap.ic_rank_badge_gray);
            medal_image.setImageResource(R.mipmap.ic_rank_medal_gray);
        }

        boolean isWoman = "f".equals(item.getSex());

        text_nickname.setText(item.getNickname());

        // The displayed rank is the 1-based position, so the list must already be sorted by rank.
        text_rank.setText("" + (position + 1));
        // The score is shown only when the viewer and this user are both "f" or both "m" and the
        // viewer's level is at least 5. Debuggable builds also show it. getLevel must return a
        // decimal string or Integer.parseInt throws NumberFormatException.
        text_score.setText(item.getPoint());

        //내 레벨이 5이상이면서 같은 성별이면 출력
        if ((MyApplication.getSex().equals("f") && item.getSex().equals("f") && Integer.parseInt(MyApplication.getLevel()) >= 5) || CommonUtils.isDebuggable(activity)) {
            text_score.setVisibility(View.VISIBLE);
        } else if ((MyApplication.getSex().equals("m") && item.getSex().equals("m") && Integer.parseInt(MyApplication.getLevel()) >= 5)) {
            text_score.setVisibility(View.VISIBLE);
        } else {
            text_score.setVisibility(View.INVISIBLE);
        }

        imageView.setVisibility(View.VISIBLE);

        // An empty URL gives the default avatar. An unconfirmed image ("0") gives the review icon.
        // Otherwise the image is loaded with the default avatar as placeholder.
        if (TextUtils.isEmpty(item.getProfileImgUrl())) {
            imageView.setImageResource(R.mipmap.ic_profile_default);
        } else {
            if (item.getConfirm().equals("0")) {
                imageView.setImageResource(R.mipmap.ic_review);
            } else {
                Picasso.get().load(Uri.parse(item.getProfileImgUrl()))
                        .fit()
                        .centerCrop()
                        .placeholder(R.mipmap.ic_profile_default)
                        .into(imageView);
            }
        }

        rl_msg_write.setTag(position);
        rl_msg_write.setOnClickListener(clickListener);

        // A previous rank of "0" is read as a newcomer and gets "NEW" with no arrow.
        if (item.getPrevRank().equals("0")) {
            text_rank_change.setText("NEW");
            text_rank_change.setTextColor(activity.getResources().getColor(R.color.color_new));
            change_image.setVisibility(View.GONE);

        } else {
            change_image.setVisibility(View.VISIBLE);
            // prevRank is compared with the 0-based position. For prevRank 5 at position 1, the
            // row shows 3 with the up arrow. For prevRank 4 at position 3, it shows 0 with the up
            // arrow.
            if (Integer.parseInt(item.getPrevRank()) > position) {
                text_rank_change.setText("" + ((Integer.parseInt(item.getPrevRank()) - position) - 1));
                change_image.setImageResource(R.mipmap.ic_rank_up);
                text_rank_change.setTextColor(activity.getResources().getColor(R.color.color_women));
            } else {
                // For prevRank 3 at position 4 (rank 5), the row shows 2 with the down arrow. For
                // prevRank 3 at position 3, it shows 1.
                text_rank_change.setText("" + (position + 1 - Integer.parseInt(item.getPrevRank())));
                change_image.setImageResource(R.mipmap.ic_rank_down);
                text_rank_change.setTextColor(activity.getResources().getColor(R.color.color_text));
            }
        }

        // The current user's own row hides the message and video buttons.
        if (MyApplication.getAppKey(activity).equals(item.getPeerId())) {
            rl_msg_write.setVisibility(View.GONE);
            rl_video_req.setVisibility(View.GONE);
        } else {
            rl_msg_write.setVisibility(View.VISIBLE);
            rl_video_req.setVisibility(View.VISIBLE);
        }


        // Busy users (state "1", including those forced busy in loadItems) get the GIF and no
        // video-request listener. Because rows are never reused, the video button on such a row
        // does nothing when tapped.
        if (item.getStateVideo().equals("1")) {
            gifImage.setVisibility(View.VISIBLE);
            try {
                // A new GifDrawable is decoded from assets on every getView call. If the asset
                // cannot be opened, the trace is printed and the GIF view stays visible but empty.
                GifDrawable gifDrawable = new GifDrawable( activity.getAssets(), "gif01.gif");

                gifDrawable.start();
                gifImage.setImageDrawable(gifDrawable);

            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            gifImage.setVisibility(View.INVISIBLE);
            //video call
            rl_video_req.setTag(position);
            rl_video_req.setOnClickListener(clickListener);
        }

        return convertView;
    }
}
