/*
 * Shows notices or events in one ListView through a shared NoticeEventAdapter, with tabIndex
 * choosing which. onClick sets tabIndex and calls updateTabs, which restyles the two tab titles
 * and starts the matching request. Each request's callback runs its work on the UI thread. It
 * hides the loading indicator, takes the list string out of the JSON body, passes it to the
 * adapter with the tab index and refreshes the list. A reply is discarded if its tab is no longer
 * selected when it arrives.
 */
package com.hj.app.home;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.hj.app.base.BaseActivity;
import com.hj.app.api.ApiClient;
import com.hj.app.api.ResponseCallback;
import com.hj.app.home.adapter.NoticeEventAdapter;
import com.hj.app.model.NoticeItem;
import com.hj.evecams.MyApplication;
import com.kkk.buddycamp.R;

import org.json.JSONException;
import org.json.JSONObject;

public class NoticeActivity extends BaseActivity implements View.OnClickListener {
	private ListView noticeList;
	private NoticeEventAdapter adapter;
	/**
	 * updateTabs handles only 0 and 1. Any other value restyles nothing and loads nothing.
	 */
	private int tabIndex = 0;		// 0.notice, 1.event
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notice);

		findViewById(R.id.rl_back).setOnClickListener(this);
		findViewById(R.id.tv_title_notice).setOnClickListener(this);
		findViewById(R.id.tv_title_event).setOnClickListener(this);

		noticeList = (ListView) findViewById(R.id.lv_notice);
		// Starts with an empty string, so the list is empty until a load callback fills it.
		adapter = new NoticeEventAdapter(this, "", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int pos = (Integer) v.getTag();
				NoticeItem item = (NoticeItem) adapter.getItem(pos);
			}
		});
		noticeList.setAdapter(adapter);

		// tabIndex starts at 0, so the first load is the notice list.
		updateTabs();
	}
	
	private void updateTabs(){
		TextView tv_title_notice = (TextView)findViewById(R.id.tv_title_notice);
		TextView tv_title_event = (TextView)findViewById(R.id.tv_title_event);
		// The selected tab gets xml_round_wb with color_main2 and the other gets xml_round_wg with
		// color_line. The second branch swaps them.
		if(tabIndex == 0){
			tv_title_notice.setBackgroundResource(R.drawable.xml_round_wb);
			tv_title_event.setBackgroundResource(R.drawable.xml_round_wg);

			tv_title_notice.setTextColor( getResources().getColor( R.color.color_main2 ) );
			tv_title_event.setTextColor( getResources().getColor( R.color.color_line ) );
			
			loadNotices();
		}else if(tabIndex == 1){
			tv_title_notice.setBackgroundResource(R.drawable.xml_round_wg);
			tv_title_event.setBackgroundResource(R.drawable.xml_round_wb);
			
			tv_title_notice.setTextColor( getResources().getColor( R.color.color_line ) );
			tv_title_event.setTextColor( getResources().getColor( R.color.color_main2 ) );

			loadEvents();
		}
	}
	
	private void loadNotices(){
		// Paired with the closeLoading call that runs first in the callback, whether or not the
		// request succeeded.
		showLoading();
		
		ApiClient client = new ApiClient(this);
		client.getNoticeList(MyApplication.getAppKey(NoticeActivity.this), MyApplication.getSex(), MyApplication.getLevel(), 20, new ResponseCallback() {
			@Override
			public void onResponseResult(final boolean success, final String body) {
				// All view and adapter work is posted through runOnUiThread, which runs it at once
				// when the callback already is on the UI thread.
				NoticeActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						closeLoading();
						if(success){
							// Set on any successful reply before parsing, so it stays set even if
							// the body fails to parse or the tab has changed.
							MyApplication.setReadNotice(true);
							try {
								JSONObject json = new JSONObject(body);
								// A reply that lands after the user switched to the event tab is dropped.
								if (tabIndex != 0) return;
								adapter.loadItems(json.getString("noticeList"), tabIndex);
								adapter.notifyDataSetChanged();
							} catch (JSONException e) {
								Toast.makeText(NoticeActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
								}
							
						}
					}
				});
			}
		});
	}
	
	private void loadEvents(){
		showLoading();
		
		ApiClient client = new ApiClient(this);
		client.requestEvent(MyApplication.getAppKey(this), MyApplication.getSex(), MyApplication.getLevel(), new ResponseCallback() {
			@Override
			public void onResponseResult(final boolean success, final String body) {
				NoticeActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						closeLoading();
						if(success){
							try {
								JSONObject json = new JSONObject(body);
								// A reply that lands after the user switched to the notice tab is dropped.
								if (tabIndex != 1) return;
								// Same flow as loadNotices, but it reads eventList and does not
								// touch the read flag.
								adapter.loadItems(json.getString("eventList"), tabIndex);
								adapter.notifyDataSetChanged();
							} catch (JSONException e) {
								Toast.makeText(NoticeActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
								}
							
						}
					}
				});
			}
		});
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.rl_back:		
			finish();
			break;
		case R.id.tv_title_notice:
			// Tapping the tab that is already selected sets the same index and reloads it.
			tabIndex = 0;
			updateTabs();
			break;
		case R.id.tv_title_event:
			tabIndex = 1;
			updateTabs();
			break;
		}
	}
}
