/*
 * Feeds a RecyclerView with RankingEntry records as compact cards. Each card shows a nickname cut
 * to three characters, a badge for ranks 1 to 3, an age colored by sex, a profile image and a
 * live-video background. The RecyclerView calls onCreateViewHolder and onBindViewHolder, which
 * delegate to createItemHolder and bindItem. Attach and detach callbacks start and clear a looping
 * animation on the GIF view. Card clicks go through the holder to an optional OnItemClickListener
 * with the adapter position.
 */
package com.hj.app.home.adapter;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.hj.app.model.RankingEntry;
import com.kkk.buddycamp.R;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

public class RecommendAdapter extends RecyclerView.Adapter<RecommendAdapter.RecommendViewHolder> {

    /**
     * Optional; clicks are ignored until setItemClickListener supplies one.
     */
    private OnItemClickListener itemClickListener;

    private ArrayList<RankingEntry> items;
    private Context context;

    public RecommendAdapter(Context context, ArrayList<RankingEntry> data) {
        this.context = context;
        this.items = data;
    }

    @Override
    public RecommendViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecommendViewHolder v, int position) {
        bindItem(v, position);
    }

    /**
     * Starting the animation on attach and clearing it on detach limits running animations to
     * cards that are on screen.
     */
    @Override
    public void onViewAttachedToWindow(RecommendViewHolder holder) {
        startAnimation(holder);
    }

    @Override
    public void onViewDetachedFromWindow(RecommendViewHolder holder) {
        stopAnimation(holder);
    }

    public void setItemClickListener(OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    /**
     * Inner, not static, so each holder reads the adapter's current itemClickListener at click
     * time and not at creation.
     */
    public class RecommendViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView nicknameText;
        TextView ageText;
        CircleImageView profileImage;
        ImageView rankBadge;
        ImageView genderImage;
        ImageView gifImage;
        RelativeLayout gifBackground;

        RecommendViewHolder(View v) {
            super(v);

            nicknameText = (TextView) v.findViewById(R.id.tv_nickname);
            ageText = (TextView) v.findViewById(R.id.tv_age);
            profileImage = (CircleImageView) v.findViewById(R.id.iv_profile);
            rankBadge = (ImageView) v.findViewById(R.id.iv_rank);
            genderImage = (ImageView) v.findViewById(R.id.iv_gender);
            gifImage = (ImageView) v.findViewById(R.id.iv_gif);
            gifBackground = (RelativeLayout) v.findViewById(R.id.rl_gif_bg);

            // The whole card is the click target; child views have no listeners of their own.
            v.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while an update is pending,
            // and that value is passed on unchanged.
            if (itemClickListener != null) itemClickListener.onItemClick(v, getAdapterPosition());
        }
    }

    public RecommendViewHolder createItemHolder(ViewGroup parent, int viewType) {
        // Inflating against the parent with attachToRoot false keeps the item's layout parameters
        // and leaves adding the view to RecyclerView.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_recommend, parent, false);
        return new RecommendViewHolder(v);
    }

    /**
     * Every view is set on each bind, because recycled holders keep the previous entry's content.
     */
    public void bindItem(RecommendViewHolder holder, int position) {
        RankingEntry user = items.get(position);

        // Nicknames longer than three characters are cut, so "abcdef" shows as "abc"; shorter
        // names show whole.
        if (user.nickname.length() > 3) {
            holder.nicknameText.setText(user.nickname.substring(0, 3));
        } else {
            holder.nicknameText.setText(user.nickname);
        }

        // Only ranks 1, 2 and 3 get a badge; any other rank, including 0, hides it while keeping
        // its space.
        if (user.rank == 1) {
            holder.rankBadge.setVisibility(View.VISIBLE);
            holder.rankBadge.setImageResource(R.mipmap.ic_rank_01);
        } else if (user.rank == 2) {
            holder.rankBadge.setVisibility(View.VISIBLE);
            holder.rankBadge.setImageResource(R.mipmap.ic_rank_02);
        } else if (user.rank == 3) {
            holder.rankBadge.setVisibility(View.VISIBLE);
            holder.rankBadge.setImageResource(R.mipmap.ic_rank_03);
        } else {
            holder.rankBadge.setVisibility(View.INVISIBLE);
        }

        holder.ageText.setText(user.age);

        // Any value other than "f" gets the male icon and color.
        if (user.sex.equals("f")) {
            holder.genderImage.setImageResource(R.mipmap.ic_user_gender_w);
            holder.ageText.setTextColor(context.getResources().getColor(R.color.color_women));
        } else {
            holder.genderImage.setImageResource(R.mipmap.ic_user_gender_m);
            holder.ageText.setTextColor(context.getResources().getColor(R.color.color_man));
        }

        // An empty URL shows the default avatar and an unconfirmed image ("0") the review icon.
        // Otherwise the image loads with the default avatar as placeholder and on error.
        if (!"".equals(user.profileImgUrl)) {
            if (user.imgConfirm.equals("0")) {
                holder.profileImage.setImageResource(R.mipmap.ic_review);
            } else {
                Picasso.get().load(Uri.parse(user.profileImgUrl))
                        .fit()
                        .centerCrop()
                        .placeholder(R.mipmap.ic_profile_default)
                        .error(R.mipmap.ic_profile_default)
                        .into(holder.profileImage);
            }
        } else {
            holder.profileImage.setImageResource(R.mipmap.ic_profile_default);
        }

        // Only the background visibility depends on video state. The GIF view's animation runs
        // from attach regardless.
        if (user.videoState.equals("1")) {
            holder.gifBackground.setVisibility(View.VISIBLE);
        } else {
            holder.gifBackground.setVisibility(View.INVISIBLE);
        }
    }

    public void stopAnimation(RecommendViewHolder holder) {
        holder.gifImage.clearAnimation();
    }

    /**
     * Clearing first keeps a rebind or reattach from stacking a second animation on the same view.
     */
    public void startAnimation(RecommendViewHolder holder) {
        holder.gifImage.clearAnimation();

        Animation animation = AnimationUtils.loadAnimation(context, R.anim.videoing_gif);
        holder.gifImage.startAnimation(animation);
    }

    /**
     * Receives the clicked card view and its adapter position, which getItem can turn back into
     * the entry.
     */
    public interface OnItemClickListener {
        public void onItemClick(View view, int position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Indexes the same list the adapter displays, so a position from onItemClick maps to the entry
     * shown, provided the list has not changed since.
     */
    public RankingEntry getItem(int position) {
        return items.get(position);
    }
}
