/*
 * Binds a list of BoardEntry records to rows inflated from item_live_list. getView reuses a
 * recycled row through a ViewHolder stored in the view's tag. It then fills the profile image,
 * nickname, age, gender icon and a status message. While a user's video state is "1", an animated
 * GIF is also played. The list passed in is the same one the base ArrayAdapter holds, so the
 * caller changes it and then notifies the adapter.
 */
package com.hj.app.home.adapter;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.hj.app.model.BoardEntry;
import com.kkk.buddycamp.R;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.ArrayList;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

/**
 * Resource id 0 goes to the superclass because getView is overridden and inflates its own layout,
 * so the base class never uses that id.
 */
public class LiveListAdapter extends ArrayAdapter<BoardEntry> {

    private ArrayList<BoardEntry> items;
    private Context context;

    public LiveListAdapter(Context context, ArrayList<BoardEntry> data) {

        super(context, 0, data);

        this.context = context;
        this.items = data;
    }

    @Override
    public int getCount() {
        // A null list gives an empty adapter instead of throwing; getView still calls items.size()
        // and expects a non-null list.
        return items != null ? items.size() : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled convertView already carries its ViewHolder in its tag, so findViewById runs
        // only once per inflated row.
        ViewHolder holder = null;

        if (convertView == null) {
            holder = new ViewHolder();
            holder.context = context;
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflating with a null parent means the item layout's own root layout parameters are
            // not applied inside the list.
            convertView = inflater.inflate(R.layout.item_live_list, null);
            holder.profileImage = (ImageView) convertView.findViewById(R.id.iv_profile);
            holder.genderImage = (ImageView) convertView.findViewById(R.id.iv_gender);
            holder.nicknameText = (TextView) convertView.findViewById(R.id.tv_nickname);
            holder.ageText = (TextView) convertView.findViewById(R.id.tv_age);
            holder.messageText = (TextView) convertView.findViewById(R.id.tv_msg);
            holder.gifImage = (GifImageView) convertView.findViewById(R.id.iv_gif);
            holder.gifBackground = (RelativeLayout) convertView.findViewById(R.id.rl_gif_bg);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Every field below is rewritten on each bind, because a recycled row still shows whatever
        // the previous entry set.
        if (items.size() > 0) {
            final BoardEntry entry = items.get(position);

            //프로필 이미지
            if (!"".equals(entry.profileImgUrl)) {
                // An imgConfirm of "0" shows the review icon instead of loading the URL. An empty
                // URL shows the default avatar.
                if (entry.imgConfirm.equals("0")) {
                    holder.profileImage.setImageResource(R.mipmap.ic_review);
                } else {
                    Picasso.get().load(Uri.parse(entry.profileImgUrl)).fit().centerCrop()
                            .placeholder(R.mipmap.ic_profile_default)
                            .error(R.mipmap.ic_profile_default)
                            .into(holder.profileImage);
                }
            } else {
                holder.profileImage.setImageResource(R.mipmap.ic_profile_default);
            }

            //닉네임
            holder.nicknameText.setText(entry.nickname);

            //나이
            holder.ageText.setText(entry.age);

            //성별
            if (entry.sex.equals("f")) {
                // Any sex other than "f" is treated as male, and the age text color follows the
                // same choice.
                holder.genderImage.setImageResource(R.mipmap.ic_user_gender_w);
                holder.ageText.setTextColor(context.getResources().getColor(R.color.color_women));
            } else {
                holder.genderImage.setImageResource(R.mipmap.ic_user_gender_m);
                holder.ageText.setTextColor(context.getResources().getColor(R.color.color_man));
            }

            // The GIF drawable is built again from assets on every bind of a row in state "1". If
            // the asset cannot be opened, the stack trace is printed and the row stays visible
            // without the animation.
            if (entry.videoState.equals("1")) {
                holder.messageText.setText(R.string.state_msg_videoing);
                holder.gifBackground.setVisibility(View.VISIBLE);
                holder.gifImage.setVisibility(View.VISIBLE);
                try {
                    GifDrawable gifDrawable = new GifDrawable(context.getAssets(), "gif03.gif");

                    gifDrawable.start();
                    holder.gifImage.setImageDrawable(gifDrawable);

                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                holder.messageText.setText(R.string.state_msg_possible);
                // INVISIBLE rather than GONE keeps the GIF area's space, so rows keep the same
                // layout whatever their state.
                holder.gifBackground.setVisibility(View.INVISIBLE);
                holder.gifImage.setVisibility(View.INVISIBLE);
            }

        }

        return convertView;
    }


    class ViewHolder {
        ImageView profileImage;
        ImageView genderImage;
        TextView nicknameText;
        TextView ageText;
        TextView messageText;
        GifImageView gifImage;
        RelativeLayout gifBackground;
        Context context;
    }
}
