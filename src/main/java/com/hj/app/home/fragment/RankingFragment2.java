/*
 * Shows a ranking list filtered by gender and period, with pull-to-refresh. Rows can open a
 * profile, request a video chat or start a message. The selected gender and period are kept as the
 * label texts themselves and sent as they are to ApiClient.getVideoRankingList. Tapping an
 * unselected label moves the highlight, shows the refresh spinner and reloads. loadRanking numbers
 * its requests so only the newest reply is applied on the UI thread. That reply clears and refills
 * the list, and sets the date range label.
 */
package com.hj.app.home.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.hj.app.api.ApiClient;
import com.hj.app.api.ResponseCallback;
import com.hj.app.home.MainActivity;
import com.hj.app.home.ProfileActivity;
import com.hj.app.home.adapter.RankListAdapter;
import com.hj.app.model.RankUser;
import com.hj.evecams.MyApplication;
import com.kkk.buddycamp.R;

import org.json.JSONException;
import org.json.JSONObject;

public class RankingFragment2 extends Fragment {

	private TextView manView, womanView;
	private TextView todayView, thisWeekView, lastWeekView;
	private TextView durationView;
	
	private LinearLayout genderBg, sortBg;
	private ListView listView;
	private SwipeRefreshLayout refreshLayout;
	
	/**
	 * True from the start of a load until the reply to the latest request is handled.
	 */
	private boolean loading = false;
	// Counts loads; a reply to any but the latest is dropped.
	private int requests = 0;
	private RankListAdapter adapter;
	
	/**
	 * These must equal the label texts exactly, because both the highlight checks and the server
	 * query use them.
	 */
	private String selectedGender, selectedPeriod;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_tab_ranking, container, false);

		TextView marquee = (TextView) view.findViewById(R.id.tv_marquee);
		// A TextView only scrolls as a marquee while it is selected.
		marquee.setSelected(true);
		marquee.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				MainActivity.getInstance().showRankingRewardDialog();
			}
		});

		manView = (TextView) view.findViewById(R.id.tv_man);
		womanView = (TextView) view.findViewById(R.id.tv_women);
		todayView = (TextView) view.findViewById(R.id.tv_today);
		thisWeekView = (TextView) view.findViewById(R.id.tv_this_week);
		lastWeekView = (TextView) view.findViewById(R.id.tv_last_week);
		durationView = (TextView) view.findViewById(R.id.tv_duration);
		genderBg = (LinearLayout) view.findViewById(R.id.ll_gender_bg);
		sortBg = (LinearLayout) view.findViewById(R.id.ll_sort_bg);

		// The period starts at this week. An "f" user sees men first, and any other value,
		// including null, sees women; "f".equals avoids a null dereference.
		selectedPeriod = thisWeekView.getText().toString();
		if ("f".equals(MyApplication.getSex())) {
			selectedGender = manView.getText().toString();
		} else {
			selectedGender = womanView.getText().toString();
		}
		view.findViewById(R.id.ll_guide).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				MainActivity.getInstance().showRankingRewardDialog();
			}
		});
		todayView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Tapping the period already selected does nothing, so there is no needless
				// reload. The same guard is used on every filter label.
				if (!selectedPeriod.equals(todayView.getText().toString())) {
					selectedPeriod = todayView.getText().toString();
					updateSortButtons();
					refreshLayout.setRefreshing(true);
					loadRanking(true);
				}
			}
		});
		thisWeekView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (!selectedPeriod.equals(thisWeekView.getText().toString())) {
					selectedPeriod = thisWeekView.getText().toString();
					updateSortButtons();
					refreshLayout.setRefreshing(true);
					loadRanking(true);
				}
			}
		});
		lastWeekView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!selectedPeriod.equals(lastWeekView.getText().toString())) {
					selectedPeriod = lastWeekView.getText().toString();
					updateSortButtons();
					refreshLayout.setRefreshing(true);
					loadRanking(true);
				}
			}
		});
		manView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (!selectedGender.equals(manView.getText().toString())) {
					selectedGender = manView.getText().toString();
					updateGenderButtons();
					refreshLayout.setRefreshing(true);
					loadRanking(true);
				}
			}
		});
		womanView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!selectedGender.equals(womanView.getText().toString())) {
					selectedGender = womanView.getText().toString();
					updateGenderButtons();
					refreshLayout.setRefreshing(true);
					loadRanking(true);
				}
			}
		});
		// This must run after both selected values are set above, since the highlight compares
		// against them.
		updateGenderButtons();
		updateSortButtons();
		listView = (ListView) view.findViewById(R.id.lv_ranking);

		adapter = new RankListAdapter(getActivity(), "", new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The clicked view's tag is read as the row's index into the adapter.
				int index = (Integer) v.getTag();
				RankUser user = (RankUser) adapter.getItem(index);
				switch (v.getId()) {
					case R.id.iv_image:
					case R.id.ll_bg: {
						// A user of the same sex is blocked unless the row is the user's own
						// entry, matched by app key. The user's own row and opposite-sex rows open
						// the profile.
						if (MyApplication.getSex().equals(user.getSex()) &&
								!MyApplication.getAppKey(getActivity()).equals(user.getPeerId())) {
							Toast.makeText(getActivity(), R.string.not_show_gender, Toast.LENGTH_SHORT).show();
						} else {
							Intent i = new Intent(getActivity(), ProfileActivity.class);
							i.putExtra("peer_id", user.getPeerId());
							i.putExtra("index", user.getIndex());
							i.putExtra("profile_img_url", user.getProfileImgUrl());
							i.putExtra("nickname", user.getNickname());
							i.putExtra("sex", user.getSex());
							i.putExtra("age", user.getAge());
							i.putExtra("index", user.getIndex());
							i.putExtra("ulike", user.getUlike());
							i.putExtra("confirm", user.getConfirm());
							i.putExtra("distance", user.getDistance());
							i.putExtra("content", user.getContent());
							i.putExtra("location", user.getLocation());
							startActivity(i);
						}
						break;
					}
					case R.id.rl_video_req: {
						// a status of "1" skips the video request
						if (!user.getStateVideo().equals("1")) {
							((MainActivity)getActivity()).requestVideoChat(user.getPeerId(),
										user.getProfileImgUrl(), user.getNickname(), user.getAge(), user.getSex(), user.getUlike(), user.getConfirm(), getActivity());
						}
						break;
					}
					case R.id.rl_msg_write: {
						// Same-sex messaging is refused with a toast; otherwise MainActivity opens
						// the chat with an empty last argument.
						if (MyApplication.getSex().equals(user.getSex())) {
							Toast.makeText(getActivity(), getResources().getString(R.string.same_sex_msg_stop), Toast.LENGTH_SHORT).show();
						} else {
							((MainActivity) getActivity()).requestChat(getActivity(), user.getPeerId(), user.getNickname(), user.getSex(),
									user.getAge(), user.getProfileImgUrl(), user.getConfirm(), "");
						}

						break;
					}
				}
			}
		});
		listView.setAdapter(adapter);

		// The filter handlers above use refreshLayout only when tapped, which happens after this
		// assignment.
		refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.pull_refresh);
		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

			@Override
			public void onRefresh() {
				// A pull reloads with a reset, so the list is cleared and scrolled to the top.
				loadRanking(true);
			}
		});
		refreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light,
				android.R.color.holo_orange_light, android.R.color.holo_red_light);

		// The first load does not turn the spinner on, but its reply still turns it off.
		loadRanking(true);

		return view;
	}

	private void updateGenderButtons() {
		// A two-state background: btn04_r when the man label is selected, btn04_l otherwise, with
		// the selected label in the rank colour.
		if (selectedGender.equals(manView.getText().toString())) {
			genderBg.setBackgroundResource(R.mipmap.btn04_r);
			manView.setTextColor(getResources().getColor(R.color.color_rank));
			womanView.setTextColor(getResources().getColor(R.color.color_text));
		} else {
			genderBg.setBackgroundResource(R.mipmap.btn04_l);
			manView.setTextColor(getResources().getColor(R.color.color_text));
			womanView.setTextColor(getResources().getColor(R.color.color_rank));
		}
	}

	private void updateSortButtons() {
		// A three-way highlight: today, this week, and otherwise last week, so any unmatched value
		// highlights last week.
		if (selectedPeriod.equals(todayView.getText().toString())) {
			sortBg.setBackgroundResource(R.mipmap.btn05_l);
			todayView.setTextColor(getResources().getColor(R.color.color_rank));
			thisWeekView.setTextColor(getResources().getColor(R.color.color_text));
			lastWeekView.setTextColor(getResources().getColor(R.color.color_text));
		} else if (selectedPeriod.equals(thisWeekView.getText().toString())) {
			sortBg.setBackgroundResource(R.mipmap.btn05_c);
			todayView.setTextColor(getResources().getColor(R.color.color_text));
			thisWeekView.setTextColor(getResources().getColor(R.color.color_rank));
			lastWeekView.setTextColor(getResources().getColor(R.color.color_text));
		} else {
			sortBg.setBackgroundResource(R.mipmap.btn05_r);
			todayView.setTextColor(getResources().getColor(R.color.color_text));
			thisWeekView.setTextColor(getResources().getColor(R.color.color_text));
			lastWeekView.setTextColor(getResources().getColor(R.color.color_rank));
		}
	}

	/**
	 * While a request is in flight, a call without resetScroll returns at once. A call with it (a
	 * filter change or a refresh) goes, and the reply to the older request is dropped.
	 */
	private void loadRanking(final Boolean resetScroll) {
		// For example, with a load pending, loadRanking(false) returns at once, while
		// loadRanking(true) goes ahead and sends a new request.
		if (loading && !resetScroll) {
			return;
		} else {
			loading = true;
		}
		// The number is captured for the reply check. For example, tapping today sends request 1
		// and then tapping man sends request 2. The reply to 1 fails the 1 != 2 check and is
		// dropped, leaving the spinner on, and only reply 2 updates the list.
		final int request = ++requests;
		
		if (resetScroll) {
			// Scrolls to the top as soon as the request is sent, before any reply.
			listView.setSelection(0);
		}
		
		String myKey = MyApplication.getAppKey(getActivity());
		ApiClient api = new ApiClient(getActivity());
		api.getVideoRankingList(myKey, selectedGender, selectedPeriod, new ResponseCallback() {

			@Override
			public void onResponseResult(boolean success, final String response) {
				if (getActivity() == null) return;
				getActivity().runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// Left, or a newer load has been sent since: its reply is shown instead.
						if (getActivity() == null || request != requests) return;
						// Only the latest reply stops the spinner.
						refreshLayout.setRefreshing(false);
						if (success) {
							try {
								JSONObject json = new JSONObject(response);
								String result = json.getString("result");
								if ("success".equals(result)) {
									
									// The list is cleared only on a reset; otherwise the new items
									// are loaded into the adapter without clearing it first.
									if (resetScroll) {
										adapter.clearItems();
									}
									
									String startDate = json.getString("start_date");
									String endDate = json.getString("end_date");
									// Equal dates show a single date; different dates show "start
									// ~ end".
									if (startDate.equals(endDate)) {
										durationView.setText(startDate);
									} else {
										durationView.setText(startDate+" ~ "+endDate);
									}

									adapter.loadItems(json.getString("user_list"));
									adapter.notifyDataSetChanged();
								}
								
							} catch (JSONException e) {
								// A malformed reply shows the parser's message as a toast.
								Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
							}
						}
						// The flag is cleared after every reply to the latest load, including
						// failure, a non-success result and a JSON error, so later loads are not
						// blocked. A non-success result leaves the list and dates as they were,
						// without a message.
						loading = false;
					}
				});
			}
		});
	}
}
