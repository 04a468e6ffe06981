/*
 * Shows a paged, pull-to-refresh list of talk posts filtered by one of five scope tabs, and lets
 * the user open a poster's profile, delete their own post, ask for a chat or write a new post.
 * Every load goes through loadList, which reads the user's key, sex, position and area from
 * MyApplication, asks ApiClient for one page and then, on the UI thread, clears or adds to the
 * adapter's items. Choosing another tab, a pull, the update broadcast, becoming visible after a
 * resume and a finished delete all reload from page 0; reaching the end of the list asks for the
 * next page. These paths share category, page, totalPages, loading and requests. onCreateView must
 * run before any load, since it creates the views loadList uses, and the receiver it registers is
 * removed in onDestroyView.
 */
package com.hj.app.home.fragment;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.hj.app.api.ApiClient;
import com.hj.app.api.ResponseCallback;
import com.hj.app.common.CommonUtils;
import com.hj.app.dialog.ProfileDialog;
import com.hj.app.dialog.WriteTalkDialog;
import com.hj.app.home.MainActivity;
import com.hj.app.home.adapter.TalkListAdapter;
import com.hj.app.model.SearchScope;
import com.hj.app.model.TalkItem;
import com.hj.evecams.MyApplication;
import com.kkk.buddycamp.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles clicks on the five tab rows and the write button wired in onCreateView; clicks on list
 * rows go to a separate listener given to the adapter.
 */
public class TalkListFragment extends Fragment implements View.OnClickListener {

	/**
	 * Each tab label is paired with a dot marker, and selectCategory restyles them together so
	 * only the chosen tab is bold, colored and dotted.
	 */
	private TextView tabAll, tabZone, tabTown, tabNear, tabMyTalk;
	private RelativeLayout dotAll, dotZone, dotTown, dotNear, dotMyTalk;


	private ListView talkList;
	private TalkListAdapter adapter;
	private SwipeRefreshLayout refreshLayout;
	/**
	 * Starts as none so that the first selectCategory(SearchScope.all) in onCreateView passes its
	 * same-category check and loads.
	 */
	private SearchScope category = SearchScope.none;
	/**
	 * page is the next page index to request, counted from 0 because a refresh asks for 0;
	 * totalPages comes from the server's total_page, and the starting values of 0 and 1 let the
	 * first scroll check pass.
	 */
	int page = 0, totalPages = 1;
	
	/**
	 * Set by onResume; setUserVisibleHint reloads only once this is true, by which time
	 * onCreateView has created the views that loadList uses.
	 */
	private boolean resumed = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_tab_talk, container, false);
		// Each tab row and the write button are routed to this fragment's onClick.
		v.findViewById(R.id.rl_menu_all).setOnClickListener(this);
		v.findViewById(R.id.rl_menu_zone).setOnClickListener(this);
		v.findViewById(R.id.rl_menu_town).setOnClickListener(this);
		v.findViewById(R.id.rl_menu_near).setOnClickListener(this);
		v.findViewById(R.id.rl_menu_mytalk).setOnClickListener(this);

		v.findViewById(R.id.tv_talk_write).setOnClickListener(this);

		tabAll = (TextView) v.findViewById(R.id.tv_all);
		tabZone = (TextView) v.findViewById(R.id.tv_zone);
		tabTown = (TextView) v.findViewById(R.id.tv_town);
		tabNear = (TextView) v.findViewById(R.id.tv_near);
		tabMyTalk = (TextView) v.findViewById(R.id.tv_mytalk);

		dotAll = ((RelativeLayout) v.findViewById(R.id.rl_dot_all));
		dotZone = ((RelativeLayout) v.findViewById(R.id.rl_dot_zone));
		dotTown = ((RelativeLayout) v.findViewById(R.id.rl_dot_town));
		dotNear = ((RelativeLayout) v.findViewById(R.id.rl_dot_near));
		dotMyTalk = ((RelativeLayout) v.findViewById(R.id.rl_dot_mytalk));
		refreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.pull_refresh);
		// A pull reloads the current category from page 0 as a refresh, so it is never blocked by
		// a pending scroll load.
		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				loadList(category.toString(), 0, true);
			}
		});
		refreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
				android.R.color.holo_green_light,
				android.R.color.holo_orange_light,
				android.R.color.holo_red_light);

		talkList = (ListView) v.findViewById(R.id.community_list);
		adapter = new TalkListAdapter(getActivity(), "",
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// The clicked view's tag is used as the adapter position to get the
						// TalkItem of that row.
						int tag = ((Integer) view.getTag()).intValue();
						final TalkItem pItem = ((TalkItem) adapter.getItem(tag));
						// The background or image opens the profile; the write/delete area
						// refuses, offers a delete or asks for a chat, depending on the poster's
						// sex and ownership.
						switch (view.getId()) {
							case R.id.ll_bg:
							case R.id.iv_image:
								// The dialog is filled field by field from the item and added over
								// the activity's dl_content_bg container under the tag
								// PopupProfileDialog.
								ProfileDialog sProfileDialog = new ProfileDialog();
								sProfileDialog.peerId = pItem.getPeerId();
								sProfileDialog.profileImgUrl = pItem.getProfileImageUrl();
								sProfileDialog.nickname = pItem.getNickname();
								sProfileDialog.sex = pItem.getSex();
								sProfileDialog.age = pItem.getAge();
								sProfileDialog.index = pItem.getIndex();
								sProfileDialog.confirm = pItem.getConfirm();
								sProfileDialog.distance = pItem.getDistance();
								sProfileDialog.content = pItem.getContent();
								sProfileDialog.location = pItem.getLocation();

								FragmentTransaction sTransaction = getActivity()
										.getSupportFragmentManager().beginTransaction();
								sTransaction.add(R.id.dl_content_bg,
										sProfileDialog, "PopupProfileDialog");
								sTransaction.commit();
								break;
							case R.id.rl_write_delete:
								// Refuses only when the poster has the user's sex and is someone
								// else. For example, a post under the user's own app key fails the
								// second test and reaches the delete dialog, and another user's
								// post of the other sex reaches the chat request.
								if ((MyApplication.getSex().equals(pItem.getSex()))
									&& (!MyApplication.getAppKey(getActivity()).equals(pItem.getPeerId()))) {
									Toast.makeText(getActivity(),getResources().getString(R.string.same_sex_msg_stop), Toast.LENGTH_SHORT).show();
								} else {
									if (MyApplication.getAppKey(getActivity()).equals(pItem.getPeerId())) {
										// The confirmation can't be dismissed by back or an
										// outside tap; only Delete calls deleteItem, with the
										// user's key, the post index and its registration date,
										// while Cancel does nothing.
										new AlertDialog.Builder(getActivity())
												.setTitle(getResources().getString(R.string.alarm))
												.setMessage(getResources().getString(R.string.delete_sel_item))
												.setPositiveButton(getResources().getString(R.string.delete),
														new DialogInterface.OnClickListener() {
													@Override
													public void onClick(
															DialogInterface dialog, int which) {
														deleteItem(MyApplication.getAppKey(getActivity()),
																pItem.getIndex(),
																pItem.getRegDate());
													}
												})
												.setNegativeButton(getResources().getString(R.string.cancel),
														new DialogInterface.OnClickListener() {
													@Override
													public void onClick(
															DialogInterface dialog, int which) {
													}
												})
												.setCancelable(false)
												.create().show();
									} else {
										// The distance text is built from the post's latitude and
										// longitude strings parsed as doubles, then passed with
										// the poster's details to MainActivity.requestChat, which
										// needs the host activity to be a MainActivity.
										String distance = CommonUtils
												.getDistanceText(
														getActivity(),
														Double.valueOf(pItem.getLatitude()).doubleValue(),
														Double.valueOf(pItem.getLongitude()).doubleValue());

										((MainActivity) getActivity()).requestChat(
												getActivity(),
												pItem.getPeerId(),
												pItem.getNickname(),
												pItem.getSex(),
												pItem.getAge(),
												pItem.getProfileImageUrl(),
												pItem.getConfirm(), distance);
									}
								}

								break;
						}

					}
				});
		talkList.setAdapter(adapter);
		talkList.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
								 int visibleItemCount, int totalItemCount) {

				// load the next page once the end of the list is reached
				if ((firstVisibleItem + visibleItemCount == totalItemCount) && totalItemCount != 0 && !loading && totalPages > page) {
					// Passes page, the index after the last loaded page, with no refresh so items
					// are added; the loading flag stops repeated calls while that request is out.
					loadList(category.toString(), page, false);
				}
			}
		});

		IntentFilter iF = new IntentFilter();
		// The receiver registered below listens only for this update action; the filter is passed
		// through the IntentFilter copy constructor.
		iF.addAction("google1204ACT_UPDATE_TALK_LIST");
		// The receiver is registered on the activity, so it must be unregistered on the same
		// activity, as done in onDestroyView().
		getActivity().registerReceiver(updateReceiver,  
				new IntentFilter(iF));

		// Highlights the all tab and starts the first load, as long as category still holds its
		// starting value of none.
		selectCategory(SearchScope.all);
		return v;
	}

	/**
	 * Any broadcast of the update action reloads the current category from page 0 as a refresh.
	 */
	private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("google1204ACT_UPDATE_TALK_LIST"))
				loadList(category.toString(), 0, true);
		}
	};

	@Override
	public void onResume() {
		super.onResume();

		resumed = true;
	}
	
	// reloads the list only after onResume() has run once
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);

		if (isVisibleToUser && resumed) {
			loadList(category.toString(), 0, true); 
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		getActivity().unregisterReceiver(updateReceiver);
	}

	@Override
	public void onClick(View paramView) {
		// Zone maps to SearchScope.district, town to city, near to near and mytalk to me; the
		// write button opens the write dialog instead.
		switch (paramView.getId()) {
			case R.id.rl_menu_all:
				selectCategory(SearchScope.all);
				break;
			case R.id.rl_menu_zone:
				selectCategory(SearchScope.district);
				break;
			case R.id.rl_menu_town:
				selectCategory(SearchScope.city);
				break;
			case R.id.rl_menu_near:
				selectCategory(SearchScope.near);
				break;
			case R.id.rl_menu_mytalk:
				selectCategory(SearchScope.me);
				break;
			case R.id.tv_talk_write:
				// Adds a new WriteTalkDialog over dl_content_bg under the tag TalkWriteDialog.
				FragmentTransaction sTransaction = getActivity().getSupportFragmentManager().beginTransaction();
				sTransaction.add(R.id.dl_content_bg, new WriteTalkDialog(), "TalkWriteDialog");
				sTransaction.commit();
				break;
		}
	}

	/**
	 * Choosing the category already shown returns at once, so tapping the active tab doesn't
	 * reload; otherwise the tabs are restyled and a refresh from page 0 starts.
	 */
	private void selectCategory(SearchScope pCategory) {
		if(category == pCategory) return;
		category = pCategory;
		// Each branch gives the chosen tab color_rank, a bold typeface and a visible dot, and
		// gives the other four color_text, the default typeface and an invisible dot.
		if (category == SearchScope.all) {
			tabAll.setTextColor(getActivity().getResources().getColor(R.color.color_rank));
			tabAll.setTypeface(Typeface.DEFAULT_BOLD);
			dotAll.setVisibility(View.VISIBLE);

			tabZone.setTextColor(getActivity().getResources().getColor(R.color.color_text));
			tabZone.setTypeface(Typeface.DEFAULT);
			dotZone.setVisibility(View.INVISIBLE);

			tabTown.setTextColor(getActivity().getResources().getColor(R.color.color_text));
			tabTown.setTypeface(Typeface.DEFAULT);
			dotTown.setVisibility(View.INVISIBLE);

			tabNear.setTextColor(getActivity().getResources().getColor(R.color.color_text));
			tabNear.setTypeface(Typeface.DEFAULT);
			dotNear.setVisibility(View.INVISIBLE);

			tabMyTalk.setTextColor(getActivity().getResources().getColor(R.color.color_text));
			tabMyTalk.setTypeface(Typeface.DEFAULT);
			dotMyTalk.setVisibility(View.INVISIBLE);
		} 
		else if (category == SearchScope.district) {
			tabAll.setTextColor(getActivity().getResources().getColor(R.color.color_text));
			tabAll.setTypeface(Typeface.DEFAULT);
			dotAll.setVisibility(View.INVISIBLE);

			tabZone.setTextColor(getActivity().getResources().getColor(R.color.color_rank));
			tabZone.setTypeface(Typeface.DEFAULT_BOLD);
			dotZone.setVisibility(View.VISIBLE);
			
			tabTown.setTextColor(getActivity().getResources().getColor(R.color.color_text));
			tabTown.setTypeface(Typeface.DEFAULT);
			dotTown.setVisibility(View.INVISIBLE);

			tabNear.setTextColor(getActivity().getResources().getColor(R.color.color_text));
			tabNear.setTypeface(Typeface.DEFAULT);
			dotNear.setVisibility(View.INVISIBLE);

			tabMyTalk.setTextColor(getActivity().getResources().getColor(R.color.color_text));
			tabMyTalk.setTypeface(Typeface.DEFAULT);
			dotMyTalk.setVisibility(View.INVISIBLE);
		} 
		else if (category == SearchScope.city) {
			tabAll.setTextColor(getActivity().getResources().getColor(R.color.color_text));
			tabAll.setTypeface(Typeface.DEFAULT);
			dotAll.setVisibility(View.INVISIBLE);

			tabZone.setTextColor(getActivity().getResources().getColor(R.color.color_text));
			tabZone.setTypeface(Typeface.DEFAULT);
			dotZone.setVisibility(View.INVISIBLE);

			tabTown.setTextColor(getActivity().getResources().getColor(R.color.color_rank));
			tabTown.setTypeface(Typeface.DEFAULT_BOLD);
			dotTown.setVisibility(View.VISIBLE);

			tabNear.setTextColor(getActivity().getResources().getColor(R.color.color_text));
			tabNear.setTypeface(Typeface.DEFAULT);
			dotNear.setVisibility(View.INVISIBLE);

			tabMyTalk.setTextColor(getActivity().getResources().getColor(R.color.color_text));
			tabMyTalk.setTypeface(Typeface.DEFAULT);
			dotMyTalk.setVisibility(View.INVISIBLE);
		} 
		else if (category == SearchScope.near) {
			tabAll.setTextColor(getActivity().getResources().getColor(R.color.color_text));
			tabAll.setTypeface(Typeface.DEFAULT);
			dotAll.setVisibility(View.INVISIBLE);

			tabZone.setTextColor(getActivity().getResources().getColor(R.color.color_text));
			tabZone.setTypeface(Typeface.DEFAULT);
			dotZone.setVisibility(View.INVISIBLE);

			tabTown.setTextColor(getActivity().getResources().getColor(R.color.color_text));
			tabTown.setTypeface(Typeface.DEFAULT);
			dotTown.setVisibility(View.INVISIBLE);

			tabNear.setTextColor(getActivity().getResources().getColor(R.color.color_rank));
			tabNear.setTypeface(Typeface.DEFAULT_BOLD);
			dotNear.setVisibility(View.VISIBLE);

			tabMyTalk.setTextColor(getActivity().getResources().getColor(R.color.color_text));
			tabMyTalk.setTypeface(Typeface.DEFAULT);
			dotMyTalk.setVisibility(View.INVISIBLE);
		} 
		else if (category == SearchScope.me) {
			tabAll.setTextColor(getActivity().getResources().getColor(R.color.color_text));
			tabAll.setTypeface(Typeface.DEFAULT);
			dotAll.setVisibility(View.INVISIBLE);

			tabZone.setTextColor(getActivity().getResources().getColor(R.color.color_text));
			tabZone.setTypeface(Typeface.DEFAULT);
			dotZone.setVisibility(View.INVISIBLE);

			tabTown.setTextColor(getActivity().getResources().getColor(R.color.color_text));
			tabTown.setTypeface(Typeface.DEFAULT);
			dotTown.setVisibility(View.INVISIBLE);

			tabNear.setTextColor(getActivity().getResources().getColor(R.color.color_text));
			tabNear.setTypeface(Typeface.DEFAULT);
			dotNear.setVisibility(View.INVISIBLE);

			tabMyTalk.setTextColor(getActivity().getResources().getColor(R.color.color_rank));
			tabMyTalk.setTypeface(Typeface.DEFAULT_BOLD);
			dotMyTalk.setVisibility(View.VISIBLE);
		}

		// The spinner is turned on here because only a pull shows it by itself; the reply to this
		// load turns it off.
		refreshLayout.setRefreshing(true);
		loadList(category.toString(), 0, true);
	}

	/**
	 * Sends the delete for one post. When the reply parses, it shows a toast for the result and
	 * reloads the list; when the request fails, nothing is shown.
	 */
	private void deleteItem(String pAppKey, String pBoardIndex, String pRegDate) {
		ApiClient client = new ApiClient(getActivity());
		client.deleteCommunityPost(pAppKey, pBoardIndex, pRegDate, new ResponseCallback() {
			@Override
			public void onResponseResult(final boolean success, final String body) {
				// Toasts and adapter changes must run on the UI thread, so the response is posted
				// there; not once the user has left.
				if (TalkListFragment.this.getActivity() == null) return;
				TalkListFragment.this.getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (TalkListFragment.this.getActivity() == null) return;
						if (success) {
							try {
								// A body with no result key throws JSONException, and its message
								// is shown in place of a reload.
								JSONObject json = new JSONObject(body);
								if ("success".equals(json.getString("result"))) {
									Toast.makeText(TalkListFragment.this.getActivity(),TalkListFragment.this.getResources().getString(R.string.success_del), Toast.LENGTH_SHORT).show();
								} else {
									Toast.makeText(TalkListFragment.this.getActivity(),TalkListFragment.this.getResources().getString(R.string.working_process_error), Toast.LENGTH_SHORT).show();
								}
								// Reloads from the first page, as the list is cleared: the talks
								// after the deleted one have moved up.
								loadList(category.toString(), 0, true);
							}catch (JSONException e) {
								Toast.makeText(TalkListFragment.this.getActivity(),e.getMessage(), Toast.LENGTH_SHORT).show();
							}
						}
					}
				});
			}
		});
	}

	/**
	 * True from sending a load until the UI thread handles the reply to the latest one; scroll
	 * loads wait on it, while refreshes go ahead anyway.
	 */
	private boolean loading = false;
	// Counts list loads; a reply to any but the latest is dropped.
	private int requests = 0;

	/**
	 * Loads one page of talks for pCategory. A next page asked for while another request is in
	 * flight is dropped, not queued; a refresh goes, and the reply to the older request is
	 * dropped. With pRefresh the list is cleared on success and paging restarts after pPage.
	 */
	private void loadList(final String pCategory, final int pPage, final Boolean pRefresh) {
		// A scroll load that arrives while another load is pending returns here; refreshes always
		// go on, which is why replies are matched by request number.
		if (loading && !pRefresh)
			return;

		loading = true;
		// request is this call's number, and the reply compares it with requests, which any later
		// load has raised. For example, a scroll load gets 4, a pull then gets 5, and the reply to
		// 4 is dropped.
		final int request = ++requests;
		// Scrolls to the top before the request; the scroll listener asks for no page while it is
		// in flight.
		if (pRefresh) {
			talkList.setSelection(0);
		}

		// The query carries the user's key, sex, position and area from MyApplication, along with
		// the category and the page as a string.
		String appKey = MyApplication.getAppKey(getActivity());
		String sex = MyApplication.getSex();
		String lon = MyApplication.getLongitude();
		String lat = MyApplication.getLatitude();
		String nation = MyApplication.getLocation();
		String area1 = MyApplication.getCity1();
		String area2 = MyApplication.getCity2();

		ApiClient client = new ApiClient(getActivity());
		client.getCommunityBoardList(appKey, sex, lon, lat, nation, area1, area2, pCategory,
				Integer.toString(pPage), new ResponseCallback() {
					@Override
					public void onResponseResult(final boolean success, final String body) {
						// A callback that arrives after the fragment has been detached does
						// nothing.
						if (TalkListFragment.this.getActivity() == null) return;
						TalkListFragment.this.getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// Left, or a newer load has been sent since: its reply is shown instead.
								if (TalkListFragment.this.getActivity() == null || request != requests) return;
								// Stopped on every reply to the latest load, success or not.
								refreshLayout.setRefreshing(false);

								if (success) {
									try {
										JSONObject json = new JSONObject(body);
										String value = json.getString("result");
										// A result other than success changes nothing in the list
										// but still stops the spinner and ends loading.
										if ("success".equals(value)) {
											// Clearing only at this point keeps the old list on
											// screen until the new items have arrived.
											if (pRefresh)
												adapter.clearItems();

											// total_page limits the scroll loads, because the next
											// page is asked for only while totalPages is greater
											// than page.
											totalPages = Integer.parseInt(json.getString("total_page"));

											// Items are added from the boardList JSON string
											// together with the category.
											adapter.loadItems(json.getString("boardList"), pCategory);
											adapter.notifyDataSetChanged();

											// page moves past pPage only after a successful page,
											// so a failed refresh leaves it with the list kept. For
											// example, a refresh leaves page at 1, and two scroll
											// loads with total_page 3 bring it to 3, which ends
											// paging.
											page = pPage + 1;
										}
									} catch (JSONException e) {
										Toast.makeText(TalkListFragment.this.getActivity(),e.getMessage(), Toast.LENGTH_SHORT).show();
									}
								}

								// Reset outside the try block, so a JSON error still lets the next
								// load through.
								loading = false;
							}
						});
					}
				});
	}
}
