/*
 * Fills a list view with gift-group rows parsed from a JSON array string, each showing a title and
 * an image that Picasso loads. The constructor, or setData after clearing, fills the row list
 * through loadItems. getView then binds one row per position and tags its clickable container with
 * that position, so the one shared listener can look the row up with getItem.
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

import com.hj.app.model.GroupItem;
import com.kkk.buddycamp.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Same layout as GiftGroupAdapter, but it holds GroupItem rows and loads each image from a path
 * joined onto the API base address.
 */
public class ApiGiftGroupAdapter extends BaseAdapter {

	private LayoutInflater inflater = null;

	public int selectedPosition = 0;
	private Activity activity;
	private List<GroupItem> items = new ArrayList<GroupItem>();
	private View.OnClickListener clickListener;

	public ApiGiftGroupAdapter(Activity activity, String result,
			View.OnClickListener listener) {
		this.activity = activity;
		this.clickListener = listener;

		// An empty string skips parsing and the adapter starts with no rows.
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
	 * Appends rather than replaces, so a caller wanting a fresh list goes through setData. Each
	 * element needs idx, code, title and img. A missing or mistyped key makes getInt or getString
	 * throw JSONException, which ends the loop quietly, and rows added before the bad element
	 * stay.
	 */
	public void loadItems(String content) {
		try {
			JSONArray ja = new JSONArray(content);
			for (int i = 0; i < ja.length(); i++) {

				JSONObject item = ja.getJSONObject(i);
				GroupItem info = new GroupItem();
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

		// The tag is set on every bind because a recycled view still carries the position it
		// showed last.
		item.setTag(pos);
		item.setOnClickListener(clickListener);

		GroupItem item_data = items.get(pos);
		// The image address below is plain string joining: with the default base, which ends in a
		// slash, an img of gift/a.png is appended straight after that slash. There is no empty-img
		// branch here, so an empty img still starts a load of the bare base address.
		title.setText(item_data.title);

		// image path is relative to the API base address
		Picasso.get().load(Uri.parse(System.getProperty("api.base.url", "https://site.example/api/") + item_data.img))
				.fit().placeholder(R.mipmap.ic_chatroom_gift)
				.into(img);

		return v;
	}

}
