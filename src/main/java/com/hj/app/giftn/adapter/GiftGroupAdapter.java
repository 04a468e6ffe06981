/*
 * Turns a JSON array string into BrandItem rows for a list view, each showing its title and an
 * image that Picasso loads from the row's img value used as a full URI. loadItems fills the list,
 * called from the constructor or from setData after it clears. getView binds a recycled or freshly
 * inflated row and tags its clickable container with the position, so one shared listener can
 * fetch the row through getItem.
 */
package com.hj.app.giftn.adapter;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.hj.app.model.BrandItem;
import com.kkk.buddycamp.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GiftGroupAdapter extends BaseAdapter {
	private LayoutInflater inflater = null;

	public int selectedPosition = 0;
	private Activity activity;
	private List<BrandItem> items = new ArrayList<BrandItem>();
	private View.OnClickListener clickListener;

	public GiftGroupAdapter(Activity activity, String result,
			View.OnClickListener listener) {
		this.activity = activity;
		this.clickListener = listener;

		// An empty string skips parsing and leaves the list empty.
		if (!result.equals("")) {
			loadItems(result);
		}

		inflater = (LayoutInflater) this.activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Replaces the current items with the parsed content.
	 */
	public void setData(String content) {
		items.clear();
		loadItems(content);
	}

	/**
	 * Appends to the current rows. Any element missing idx, code, title or img throws
	 * JSONException, which the catch swallows, stopping the loop and keeping the rows parsed so
	 * far.
	 */
	public void loadItems(String content) {
		try {
			JSONArray ja = new JSONArray(content);
			for (int i = 0; i < ja.length(); i++) {

				JSONObject item = ja.getJSONObject(i);
				BrandItem info = new BrandItem();
				info.index = item.getInt("idx");
				info.code = item.getString("code");
				info.title = item.getString("title");
				info.img = item.getString("img");

				items.add(info);
			}
		} catch (JSONException e) {
		}
	}

	public int getCount() {
		return items.size();
	}

	public Object getItem(int pos) {
		return items.get(pos);
	}

	public long getItemId(int pos) {
		return pos;
	}

	@Override
	public View getView(int pos, View v, ViewGroup group) {

		if (v == null) {

			v = inflater.inflate(R.layout.item_gift_group_list, null);
		}

		LinearLayout item = (LinearLayout) v.findViewById(R.id.ll_item_main);
		ImageView img = (ImageView) v.findViewById(R.id.img_item_img);
		TextView title = (TextView) v.findViewById(R.id.tv_item_title);

		// Reset on each bind, since a recycled view still holds the tag of the row it last showed.
		item.setTag(pos);
		item.setOnClickListener(clickListener);

		BrandItem item_data = items.get(pos);
		title.setText(item_data.title);

		// A null or empty img skips Picasso and sets the placeholder directly, which replaces any
		// picture a recycled view still holds.
		if (item_data.img != null && item_data.img.length() > 0) {
			Picasso.get()
					.load(Uri.parse(item_data.img))
					.fit().placeholder(R.mipmap.ic_chatroom_gift)
					.into(img);
		} else {
			img.setImageResource(R.mipmap.ic_chatroom_gift);
		}

		return v;
	}

}
