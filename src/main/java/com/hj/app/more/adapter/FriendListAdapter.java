/*
 * Turns a JSON array of friend records into FriendInfo objects and binds each one to a list row
 * with nickname, age, gender styling, profile image, and chat and video buttons. Rows store their
 * position as a view tag and share one click listener from the caller, which uses that tag to find
 * the friend. The display mode hides the chat and video buttons when it is "block". A video state
 * of "1" swaps their handlers for an animation.
 */
package com.hj.app.more.adapter;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.hj.app.model.FriendInfo;
import com.kkk.buddycamp.R;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class FriendListAdapter extends BaseAdapter {
	public int checkedCount = 0;
	private Activity activity;
	private LayoutInflater inflater;
	private View.OnClickListener clickListener;
	private String displayMode;

	private List<FriendInfo> items = new ArrayList<FriendInfo>();

	/**
	 * An empty string skips parsing and leaves the list empty. The inflater is needed only later
	 * in getView, so setting it after parsing does no harm.
	 */
	public FriendListAdapter(Activity activity,  String items, String dispMode,
			View.OnClickListener listener) {
		this.activity = activity;
		clickListener = listener;
		if (!items.equals("")) {
			loadItems(items);
		}
		inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		displayMode = dispMode;
	}

	/**
	 * Appends to the current items instead of replacing them, so call clearItems first to reload.
	 * Every listed key is required. A missing key or a non-object entry throws; the exception is
	 * logged, the entries parsed before it stay in the list, and the rest are dropped.
	 */
	public void loadItems(String loadedItems) {
		try {
			JSONArray jar = new JSONArray(loadedItems);
			for (int i = 0; i < jar.length(); i++) {
				JSONObject job = jar.getJSONObject(i);
				FriendInfo item;

				item = new FriendInfo(job.getString("ind"),
						job.getString("id"), job.getString("nickname"),
						job.getString("age"), job.getString("sex"),
						job.getString("location"),
						job.getString("profile_msg"),
						job.getString("profile_img_url"),
						job.getString("statevideo"),
						job.getString("img_confirm"),
						job.getString("latitude"), job.getString("longitude"));

				items.add(item);
			}
			Log.d("BKY", "mItems.size : " + items.size());
		} catch (JSONException jse) {
			Log.d("BKY", "Err : " + jse.toString());
		}
	}

	public void clearItems() {
		// Removing the list from itself empties it. No notifyDataSetChanged is sent, so the caller
		// must refresh the view.
		items.removeAll(items);
	}

	/**
	 * Shifts later rows down by one, so the position tags set in getView are out of date until the
	 * list is redrawn. The caller must notify the adapter.
	 */
	public void removeItem(int position) {
		items.remove(position);
	}

	public void setAllChecked(boolean isChecked) {
		int ind;

		for (ind = 0; ind < items.size(); ind++) {
			items.get(ind).checked = isChecked;
		}

		notifyDataSetChanged();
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
		// Ids are positions, so they change after removeItem.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Reuses the recycled row when there is one. Its views keep the previous friend's values
		// until they are overwritten below.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_friend_list, null);
		}

		pl.droidsonroids.gif.GifImageView gifImageView = (GifImageView) convertView
				.findViewById(R.id.iv_gif);

		TextView nicknameTV = (TextView) convertView
				.findViewById(R.id.tv_nickname);
		ImageView profileImage = (ImageView) convertView
				.findViewById(R.id.profile_image);
		TextView ageTV = (TextView) convertView.findViewById(R.id.text_usersexage);
		ImageView genderIV = (ImageView) convertView
				.findViewById(R.id.iv_gender);
		RelativeLayout chatLayout = (RelativeLayout) convertView
				.findViewById(R.id.rl_msg_write);
		RelativeLayout videoLayout = (RelativeLayout) convertView
				.findViewById(R.id.rl_video_req);
		ImageView deleteBtn = (ImageView) convertView
				.findViewById(R.id.iv_delete);

		
		// The tag is the row position, which the shared listener reads to find the friend. It is
		// set again on every bind because recycled rows move to new positions.
		profileImage.setTag(position);
		profileImage.setOnClickListener(clickListener);
		
		deleteBtn.setTag(position);
		deleteBtn.setOnClickListener(clickListener);

		FriendInfo item = items.get(position);

		nicknameTV.setText(item.getNickname());

		ageTV.setText(item.getAge());

		if( "f".equals( item.getSex() ) ) {
			ageTV.setTextColor(activity.getResources().getColor(R.color.color_women));	
			genderIV.setImageResource(R.mipmap.ic_user_gender_w);
		}
		else {
			ageTV.setTextColor(activity.getResources().getColor(R.color.color_man));
			genderIV.setImageResource(R.mipmap.ic_user_gender_m);
		}

		// An empty or null URL gives the default picture without looking at the confirm value.
		if (TextUtils.isEmpty(item.getProfileImgUrl()))
			profileImage.setImageResource(R.mipmap.ic_profile_default);
		else {
			// Unconfirmed profile images show the review placeholder
			if(item.getConfirm().equals("0")) {
				profileImage.setImageResource(R.mipmap.ic_review);
			} else {
				// fit() scales the image to the view's measured size, and the default picture is
				// shown until the download finishes.
				Picasso.get()
				.load(Uri.parse(item.getProfileImgUrl()))
				.fit().placeholder(R.mipmap.ic_profile_default)
				.into(profileImage);
			}
		}
		if (displayMode.equals("block")) {
			chatLayout.setVisibility(View.GONE);
			videoLayout.setVisibility(View.GONE);
		} else {
			chatLayout.setVisibility(View.VISIBLE);
			videoLayout.setVisibility(View.VISIBLE);
			// While the video state is "1" an animation is shown and the buttons get no click handlers
			// (a recycled row drops the ones it was given for another friend)
			if (item.getStateVideo().equals("1")) {
				chatLayout.setOnClickListener(null);
				videoLayout.setOnClickListener(null);
				gifImageView.setVisibility(View.VISIBLE);
				// The animation is decoded from the asset on every bind. If that fails, the stack
				// trace is printed and the row is still shown without it.
				try {
					GifDrawable gifDrawable = new GifDrawable(activity
							.getAssets(), "gif01.gif");
					gifDrawable.start();
					gifImageView.setImageDrawable(gifDrawable);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			else {
				gifImageView.setVisibility(View.INVISIBLE);

				chatLayout.setTag(position);
				chatLayout.setOnClickListener(clickListener);

				
				videoLayout.setTag(position);
				videoLayout.setOnClickListener(clickListener);
				
				
			}

		}

		return convertView;
	}

}
