/*
 * Parses a JSON array of point events into PointHistoryItem objects and shows each one as a row
 * with event time, title and signed amount. getView builds the title from the event kind, the in
 * or out state and the memo. The same state sets the amount's colour and sign.
 */
package com.hj.app.more.adapter;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.hj.app.model.PointHistoryItem;
import com.kkk.buddycamp.R;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PointHistoryAdapter extends BaseAdapter {
	public int checkedCount = 0;
	private Activity activity;
	private LayoutInflater inflater = null;
	private List<PointHistoryItem> items = new ArrayList<PointHistoryItem>();
	/**
	 * Groups thousands and always shows at least one digit: 1234567 becomes "1,234,567" and 0
	 * becomes "0".
	 */
	DecimalFormat pointFormat = new DecimalFormat("#,##0");

	/**
	 * An empty string skips parsing. The inflater is set afterwards because loadItems does not use
	 * it.
	 */
	public PointHistoryAdapter(Activity activity, String stringItems) {
		this.activity = activity;
		if (!stringItems.equals("")) {
			loadItems(stringItems);
		}
		inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Appends to any existing items. A JSONException, such as a missing key, is swallowed without
	 * a log; the entries before it stay in the list and the rest are dropped.
	 */
	public void loadItems(String stringItems) {
		try {
			JSONArray jar = new JSONArray(stringItems);
			for (int i = 0; i < jar.length(); i++) {
				// Logs once for each entry parsed.
				Log.e("load222", "ok");
				JSONObject job = jar.getJSONObject(i);
				PointHistoryItem item;

				// Every value, points included, is kept as a string; amounts are parsed only when
				// a row is drawn.
				item = new PointHistoryItem(job.getString("ind"),
						job.getString("kind"), job.getString("states"),
						job.getString("points"), job.getString("after_points"),
						job.getString("event_time"), job.getString("memo"));

				items.add(item);
			}

		} catch (JSONException jse) {

		}
	}

	public void clearItems() {
		// Empties the list without notifying, so the caller must call notifyDataSetChanged.
		items.removeAll(items);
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

	/**
	 * Time, title, amount and colour are all set on each bind, so a recycled row never keeps the
	 * previous item's text.
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		if (convertView == null)
			convertView = inflater.inflate(R.layout.item_point_history, null);

		TextView eventTimeTV = (TextView) convertView
				.findViewById(R.id.tv_event_time);
		TextView titleTV = (TextView) convertView.findViewById(R.id.tv_title);
		TextView pointTV = (TextView) convertView.findViewById(R.id.tv_point);

		PointHistoryItem item = items.get(position);

		eventTimeTV.setText(item.getEventTime());

		// Stays empty for any kind not matched below, so such rows show a blank title.
		String title = "";

		// The title depends on the kind of the event; the memo's first comma-separated part is prefixed for some kinds
		if (item.getKind().equals("msg")) {
			if (item.getStates().equals("in")) {

				// Only the memo before the first comma is kept. A memo "abc,12" gives "abc", a
				// memo without a comma is kept whole, and an empty memo adds nothing.
				title = (item.getMemo().split(","))[0]
						+ activity.getResources().getString(
								R.string.reward_recv_msg);
			} else {
				title = (item.getMemo().split(","))[0]
						+ activity.getResources().getString(
								R.string.cost_send_msg);
			}
		} else if (item.getKind().equals("msg_new")) {
			if (item.getStates().equals("in")) {

				title = activity.getResources().getString(
						R.string.recv_new_message);
			} else {

				title = activity.getResources().getString(
						R.string.sned_new_message);
			}
		} else if (item.getKind().equals("chatphoto")) {
			if (item.getStates().equals("in")) {

				title = (item.getMemo().split(","))[0]
						+ activity.getResources().getString(
								R.string.reward_send_photo);
			} else {
				title = (item.getMemo().split(","))[0]
						+ activity.getResources().getString(
								R.string.cost_recv_photo);
			}
		} else if (item.getKind().equals("first_write_community")) {
			// For this kind and the four that follow, both states select the same string, so the
			// state does not change the title.
			if (item.getStates().equals("in")) {

				title = activity.getResources().getString(
						R.string.reward_alarm_talk);
			} else {
				title = activity.getResources().getString(
						R.string.reward_alarm_talk);
			}
		} else if (item.getKind().equals("attendance")) {
			if (item.getStates().equals("in")) {

				title = activity.getResources().getString(
						R.string.reward_attend);
			} else {
				title = activity.getResources().getString(
						R.string.reward_attend);
			}
		} else if (item.getKind().equals("refund")) {
			if (item.getStates().equals("in")) {

				title = activity.getResources().getString(R.string.cash_back);
			} else {
				title = activity.getResources().getString(R.string.cash_back);
			}
		} else if (item.getKind().equals("freepoint")) {
			if (item.getStates().equals("in")) {

				title = activity.getResources().getString(
						R.string.reward_free_charge);
			} else {
				title = activity.getResources().getString(
						R.string.reward_free_charge);
			}
		}

		else if (item.getKind().equals("group_message")) {
			if (item.getStates().equals("in")) {

				title = activity.getResources().getString(
						R.string.reward_all_message);
			} else {
				title = activity.getResources().getString(
						R.string.reward_all_message);
			}
		} else if (item.getKind().equals("video")) {
			if (item.getStates().equals("in")) {

				title = (item.getMemo().split(","))[0]
						+ activity.getResources().getString(
								R.string.reward_video_talk);
			} else {
				title = (item.getMemo().split(","))[0]
						+ activity.getResources().getString(
								R.string.cost_video_talk);
			}
		} else if (item.getKind().equals("audio")) {
			if (item.getStates().equals("in")) {

				title = (item.getMemo().split(","))[0]
						+ activity.getResources().getString(
								R.string.reward_sound_talk);
			} else {
				title = (item.getMemo().split(","))[0]
						+ activity.getResources().getString(
								R.string.cost_sound_talk);
			}
		} else if (item.getKind().equals("gift")) {
			if (item.getStates().equals("in")) {

				title = (item.getMemo().split(","))[0]
						+ activity.getResources().getString(
								R.string.recv_point_persent);
			} else {
				title = (item.getMemo().split(","))[0]
						+ activity.getResources().getString(
								R.string.send_point_persent);
			}
		} else if (item.getKind().equals("balloon")) {
			if (item.getStates().equals("in")) {

				title = (item.getMemo().split(","))[0]
						+ activity.getResources().getString(
								R.string.recv_star_persent);
			} else {
				title = (item.getMemo().split(","))[0]
						+ activity.getResources().getString(
								R.string.send_star_persent);
			}
		} else if (item.getKind().equals("signup")) {
			// Signup rows ignore the state: an empty or null memo picks one string, and any other
			// memo picks the other.
			if (TextUtils.isEmpty(item.getMemo())) {

				title = activity.getResources().getString(
						R.string.login_point);
			} else {

				title = activity.getResources().getString(
						R.string.rec_reg_point);
			}
		} else if (item.getKind().equals("reward_nas")) {

			// The whole memo is appended after a dash, with no comma split.
			title = activity.getResources().getString(R.string.free_charge)
					+ "-" + item.getMemo();

		} else if (item.getKind().equals("purchase")) {

			title = activity.getResources().getString(R.string.point_charging);
		} else if (item.getKind().equals("chat")) {
			if (item.getStates().equals("in")) {

				title = (item.getMemo().split(","))[0]
						+ activity.getResources().getString(
								R.string.reward_chatting);
			} else {
				title = (item.getMemo().split(","))[0]
						+ activity.getResources().getString(
								R.string.cost_chatting);
			}
		} else if (item.getKind().equals("photo")) {
			if (item.getStates().equals("in")) {

				title = activity.getResources().getString(
						R.string.reward_recv_photo);
			} else {
				title = activity.getResources().getString(
						R.string.cost_send_photo);
			}
		} else if (item.getKind().equals("ranking")) {

			// Ranking, deposit and MMS rows use the memo as the title unchanged.
			title = item.getMemo();
		} else if (item.getKind().equals("deposite")) {
			title = item.getMemo();

		} else if (item.getKind().equals("MMS")) {

			title = item.getMemo();
		}

		titleTV.setText(title);

		// Any state other than exactly "in" counts as spending: the amount gets the other colour
		// and a minus sign, so points "1500" show as "-1,500". Points must parse as a long, or
		// Long.parseLong throws NumberFormatException from getView.
		if (item.getStates().equals("in")) {
			pointTV.setTextColor(activity.getResources().getColor(R.color.color_man));
			pointTV.setText(pointFormat.format(Long.parseLong(item.getPoints())));
		}
		else {
			pointTV.setTextColor(activity.getResources().getColor(R.color.color_women));
			pointTV.setText("-"
					+ pointFormat.format(Long.parseLong(item.getPoints())));
		}

		return convertView;
	}
}
