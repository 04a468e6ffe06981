/*
 * Turns JSON pages of talk-board posts into TalkItem rows and binds each row to the item_talk_list
 * layout. loadItems parses one page and appends to the shared items list, and getView reads that
 * list by position. The Activity given to the constructor serves three purposes: it supplies the
 * inflater, the distance text and the app key that decides between a delete and a message button.
 * One click listener serves the row background, the avatar and the delete/message button, and it
 * tells them apart by view id and finds the row through the Integer tag.
 */
package com.hj.app.home.adapter;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.hj.app.common.CommonUtils;
import com.hj.app.model.TalkItem;
import com.hj.evecams.MyApplication;
import com.kkk.buddycamp.R;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Rows of the talk board. Each page from the server is appended; clearItems starts over. The row,
 * the avatar and the delete/message button carry the row position as tag and share one listener.
 */
public class TalkListAdapter extends BaseAdapter {
    private Activity activity;
    private LayoutInflater inflater;
    private View.OnClickListener clickListener;
    /**
     * Grows with every loadItems call and only shrinks through clearItems, so a refresh must call
     * clearItems before loading the first page again.
     */
    private List<TalkItem> items = new ArrayList<TalkItem>();

    public TalkListAdapter(Activity activity, String boardList, View.OnClickListener listener) {
        this.activity = activity;
        this.clickListener = listener;
        inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // A null boardList would throw here, while an empty string skips parsing and leaves the
        // list empty.
        if (!boardList.equals("")) {
            loadItems(boardList, "");
        }
    }

    /**
     * Appends the posts of one page. category is the scope the page was asked for.
     */
    public void loadItems(String boardList, String category) {
        // A JSONException anywhere, such as a missing key or a non-numeric latitude, ends the loop
        // silently, and rows appended before the failing entry stay in the list.
        try {
            JSONArray jsonArray = new JSONArray(boardList);

            for (int i = 0; i < jsonArray.length(); ++i) {
                JSONObject jo = jsonArray.getJSONObject(i);

                // Latitude and longitude are read twice: once as doubles for the distance text,
                // and again below as strings kept on the item.
                String distance = CommonUtils.getDistanceText(activity, jo.getDouble("latitude"), jo.getDouble("longitude"));
                items.add(new TalkItem(jo.getString("id"), jo.getString("ind"),
                        jo.getString("nickname"), jo.getString("sex"), jo.getString("age"),
                        jo.getString("profile_img_url"), jo.getString("img_confirm"),
                        jo.getString("content"), jo.getString("location"),
                        jo.getString("latitude"), jo.getString("longitude"), distance,
                        jo.getString("wtime")));
            }
        } catch (JSONException e) {

        }
    }

    public void clearItems() {
        items.clear();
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
        // The id is only the position, so it is not stable across clearItems or new pages.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled views are reused as they are, so every tag, listener, image and text below must
        // be set on each call or an old row's state would show through.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_talk_list, null);
        }

        TalkItem item = items.get(position);

        LinearLayout layout = (LinearLayout) convertView.findViewById(R.id.ll_bg);
        // The tag is the list position as an Integer, and the shared listener uses it to index
        // back into this adapter.
        layout.setTag(position);
        layout.setOnClickListener(clickListener);

        CircleImageView imageView = (CircleImageView) convertView.findViewById(R.id.iv_image);
        imageView.setTag(position);
        imageView.setOnClickListener(clickListener);

        RelativeLayout writeDelete = (RelativeLayout) convertView.findViewById(R.id.rl_write_delete);
        writeDelete.setTag(position);
        writeDelete.setOnClickListener(clickListener);

        // An empty URL shows the default avatar, and img_confirm "0" shows the review image
        // whatever the URL. Only a non-empty URL with any other confirm value goes to Picasso,
        // with the default avatar as placeholder.
        if ("".equals(item.getProfileImageUrl())) {
            imageView.setImageResource(R.mipmap.ic_profile_default);
        } else if (item.getConfirm().equals("0")) {
            imageView.setImageResource(R.mipmap.ic_review);
        } else {
            Picasso.get().load(Uri.parse(item.getProfileImageUrl()))
                    .fit()
                    .centerCrop()
                    .placeholder(R.mipmap.ic_profile_default)
                    .into(imageView);
        }

        ((TextView) convertView.findViewById(R.id.tv_nickname)).setText(item.getNickname());

        TextView ageText = (TextView) convertView.findViewById(R.id.tv_age);
        ageText.setText(item.getAge());
        ImageView genderImage = (ImageView) convertView.findViewById(R.id.iv_gender);
        // Only an exact "f" gets the women icon and colour, and every other value, including
        // empty, gets the men styling.
        if ("f".equals(item.getSex())) {
            genderImage.setImageResource(R.mipmap.ic_user_gender_w);
            ageText.setTextColor(activity.getResources().getColor(R.color.color_women));
        } else {
            genderImage.setImageResource(R.mipmap.ic_user_gender_m);
            ageText.setTextColor(activity.getResources().getColor(R.color.color_man));
        }

        ((TextView) convertView.findViewById(R.id.tv_content)).setText(item.getContent());
        ((TextView) convertView.findViewById(R.id.tv_distance)).setText(item.getDistance());
        ((TextView) convertView.findViewById(R.id.tv_time)).setText(item.getRegDate());

        // The own post offers delete, any other post a message.
        TextView writeDeleteText = (TextView) convertView.findViewById(R.id.tv_write_delete);
        // The app key is compared with the post author's id; for example, if both are the same id
        // the button reads delete, otherwise message.
        if (MyApplication.getAppKey(activity).equals(item.getPeerId())) {
            writeDeleteText.setText(R.string.delete);
        } else {
            writeDeleteText.setText(R.string.talk_message);
        }

        return convertView;
    }
}
