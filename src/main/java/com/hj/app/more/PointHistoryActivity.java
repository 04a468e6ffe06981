/*
 * Lists the member's point earn and use history one server page at a time. It appends the next
 * page when the list is scrolled to its end and reloads from page 0 on a pull-to-refresh.
 * loadHistory sends every request with currentPage. Its reply handler clears the list for page 0,
 * appends the rows, stores total_page and advances currentPage.
 */
package com.hj.app.more;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.hj.app.api.ApiClient;
import com.hj.app.api.ResponseCallback;
import com.hj.app.base.BaseActivity;
import com.hj.app.common.CommonUtils;
import com.hj.app.more.adapter.PointHistoryAdapter;
import com.hj.evecams.MyApplication;
import com.kkk.buddycamp.R;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * 
 * point used / earned history
 * 
 * */
public class PointHistoryActivity extends BaseActivity implements View.OnClickListener{
	
	private ListView historyList;
	private PointHistoryAdapter historyAdapter;
	/**
	 * Set while a page request is in flight. It blocks further requests (but a refresh) and back
	 * navigation until the response is handled.
	 */
	private boolean loading = false;
	private SwipeRefreshLayout refreshLayout;
	/**
	 * Page count from the latest reply; more pages are fetched while it exceeds currentPage.
	 */
	private int totalPages;
	/**
	 * Zero-based index of the next page to request; it advances only when a reply parses.
	 */
	private int currentPage;
	/**
	 * Counts the page requests sent. A reply to an earlier one than the last (a page a refresh
	 * overtook) is dropped.
	 */
	private int requestCount;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_point_history);
        
        initViews();
        loadHistory();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_back:
			if(!loading){
				finish();
			}
			break;
		}
	}
	
	@Override
	public void onBackPressed() {
		if(!loading) {
			super.onBackPressed();
		}
	}

	private void initViews(){
		findViewById(R.id.rl_back).setOnClickListener(this);
		TextView pointsText = (TextView)findViewById(R.id.tv_point);
		long point = Long.parseLong(MyApplication.getPoint());
        pointsText.setText(CommonUtils.formatNumber(point));
		
		historyList = (ListView)findViewById(R.id.lv_history);
		registerForContextMenu(historyList);
		historyAdapter = new PointHistoryAdapter(this, "");
		historyList.setAdapter(historyAdapter);
		historyList.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// True when the last row is on screen. An empty list is skipped, so the first page
				// comes only from onCreate or a refresh. For example, with totalPages 3 after page
				// 0 has loaded, currentPage is 1 and page 1 is requested.
				if(firstVisibleItem + visibleItemCount == totalItemCount) {
					if(totalItemCount == 0 || loading){
						return;
					}
					
					if(totalPages > currentPage) {
						loadHistory();
					}
				}
			}
		});
		
		refreshLayout = (SwipeRefreshLayout) findViewById(R.id.pull_refresh);
		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Old rows stay visible until the response arrives; page 0 clears them then. A
				// page still in flight does not hold the refresh back: its reply is dropped.
				currentPage = 0;
				loading = false;
				loadHistory();
			}
		});
		
		refreshLayout.setColorSchemeResources(
			android.R.color.holo_blue_bright, 
			android.R.color.holo_green_light, 
			android.R.color.holo_orange_light, 
			android.R.color.holo_red_light);
	}
	
	private void loadHistory(){
		if(loading){
			return;
		}
		loading = true;
		final int request = ++requestCount;
		ApiClient client = new ApiClient(this);
		client.getPointHistory(MyApplication.getAppKey(this), currentPage, new ResponseCallback() {
			@Override
			public void onResponseResult(final boolean success, final String response) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if(request != requestCount){
							return;
						}
						refreshLayout.setRefreshing(false);
						if(success){
							// The list is cleared before parsing, so a page-0 reply that then
							// fails to parse still leaves it empty.
							if(currentPage == 0)
								historyAdapter.clearItems();
							
							try{
								JSONObject body = new JSONObject(response);
								totalPages = body.getInt("total_page");
								if("success".equals(body.getString("result"))){
									historyAdapter.loadItems(body.getString("data"));
									historyAdapter.notifyDataSetChanged();
								}
								// On a JSON error currentPage is not advanced, so the next scroll
								// to the end asks for the same page again. A failed request
								// changes nothing but the loading flag and the refresh spinner.
								currentPage ++;
							} catch(JSONException e){
								Toast.makeText(PointHistoryActivity.this, 
										e.getMessage(), Toast.LENGTH_SHORT).show();
							}
						}
						loading = false;		
					}
				});
	
			}
		});
	}
}
