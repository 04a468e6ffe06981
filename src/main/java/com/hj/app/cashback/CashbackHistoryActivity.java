/*
 * Shows the cashback requests for the app key from MyApplication in a list. onCreate inflates the
 * layout, wires the views, then starts one network load. The reply comes back through a callback
 * and is moved onto the UI thread. There it is parsed into CashbackRecord objects in cashbackList,
 * and the adapter, which holds that same list object, is told to redraw. An empty-state view is
 * shown whenever the parsed list is empty, and the back control closes the screen.
 */
package com.hj.app.cashback;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.hj.app.api.ApiClient;
import com.hj.app.api.ResponseCallback;
import com.hj.app.base.BaseActivity;
import com.hj.app.common.CommonUtils;
import com.hj.app.model.CashbackRecord;
import com.hj.evecams.MyApplication;
import com.kkk.buddycamp.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CashbackHistoryActivity extends BaseActivity implements View.OnClickListener	{
	
	private ListView listView;
	private RelativeLayout emptyView;
	private HistoryAdapter adapter;
	/**
	 * Shared by reference with HistoryAdapter. The callback only clears and adds, never reassigns,
	 * so the adapter always sees the list it was given.
	 */
	private ArrayList<CashbackRecord> cashbackList = new ArrayList<CashbackRecord>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cashback_history);
		initViews();
		// initViews must run first, because the load callback touches emptyView and adapter.
		loadHistory();
	}
	
	private void initViews()	{
		findViewById(R.id.rl_back).setOnClickListener(this);
		emptyView = (RelativeLayout)findViewById(R.id.rl_req_content_empty);
		listView = (ListView)findViewById(R.id.lsv_content);
		// Replaces the field's initial list before the adapter is built, so the adapter and the
		// callback share this instance.
		cashbackList = new ArrayList<CashbackRecord>();
		adapter = new HistoryAdapter(this, cashbackList);
		listView.setAdapter(adapter);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_back:
			finish();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Takes characters 5-6, 8-9, 11-12 and 14-15. A value laid out as yyyy-MM-dd HH:mm becomes
	 * "MM:dd", a newline, then "HH:mm". Input shorter than 16 characters throws
	 * StringIndexOutOfBoundsException.
	 */
	private String formatDateTime(String dateTime) {

		return dateTime.substring(5, 7) + ":"
				+ dateTime.substring(8, 10) + "\n"
				+ dateTime.substring(11, 13) + ":"
				+ dateTime.substring(14, 16);
	}
	
	private void loadHistory() {
		// Closed again inside the UI-thread runnable on every outcome, success or failure.
		showLoading();
		ApiClient apiClient = new ApiClient(CashbackHistoryActivity.this);
		apiClient.getRefundList(MyApplication.getAppKey(this), new ResponseCallback() {
			
			@Override
			public void onResponseResult(final boolean success, final String responseString) {
				// The callback may arrive off the main thread, so views and the shared list are
				// only touched inside this runnable.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						closeLoading();
						if (success) {
							try {
								JSONObject response_object = new JSONObject(responseString);
								// Cleared before the result check, so a reply whose result is not
								// "success" leaves the list empty and the empty view shown.
								cashbackList.clear();
								if ("success".equals(response_object.getString("result"))) {
									JSONArray data_array = response_object.getJSONArray("data");
									for (int i=0; i<data_array.length(); i++) {
										JSONObject object = data_array.getJSONObject(i);
										CashbackRecord cashbackRecord = new CashbackRecord();
										cashbackRecord.id = object.getInt("ind");
										cashbackRecord.bankAccount = object.getString("value_bank_account");
										cashbackRecord.point = object.getString("point");
										cashbackRecord.refundPoint = object.getString("refund_point");
										cashbackRecord.eventTime = object.getString("event_time");
										cashbackRecord.refundTime = object.getString("refund_time");
										cashbackRecord.status = object.getString("status");
										cashbackList.add(cashbackRecord);
									}									
								}
							} catch (JSONException e) {
								// If a field is missing partway through the array, records parsed
								// before it stay in the list and are still shown after this toast.
								Toast.makeText(CashbackHistoryActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
							}
							
							if (cashbackList.size() == 0) {
								emptyView.setVisibility(View.VISIBLE);
							}
							else	{
								emptyView.setVisibility(View.INVISIBLE);
							}
							
							adapter.notifyDataSetChanged();
						}						
						else {
							// On a failed request the previous list and empty-view state are left
							// untouched.
							Toast.makeText(CashbackHistoryActivity.this, getResources().getString(R.string.fail_to_connect), Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
		});
	}
	
	/**
	 * Reads straight from the activity's list. getItemId is just the position, so ids shift
	 * whenever the list is reloaded.
	 */
	class HistoryAdapter extends BaseAdapter {

		Context context;
		LayoutInflater inflater;
		ArrayList<CashbackRecord> records;

		public HistoryAdapter(Context context, ArrayList<CashbackRecord> records) {
			this.context = context;
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.records = records;
		}
		
		@Override
		public int getCount() {
			return records.size();
		}

		@Override
		public Object getItem(int position) {
			return records.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			CashbackRecord record = records.get(position);
			View view = convertView;
			// convertView is a recycled row, so every field below is set on each call to overwrite
			// the previous record's text.
			if (view == null)
				view = inflater.inflate(R.layout.item_cash_history,
						parent, false);
			
			TextView tv_req_account = (TextView)view.findViewById(R.id.tv_req_account);
			tv_req_account.setText(record.bankAccount);
			
			TextView tv_req_money = (TextView)view.findViewById(R.id.tv_req_money);
			// point and refundPoint arrive as strings. Integer.valueOf throws
			// NumberFormatException on non-numeric text. Valid values are shown with thousands
			// separators, e.g. "12500" gives "12,500".
			tv_req_money.setText(CommonUtils.formatNumber(Integer.valueOf(record.point)));
			
			TextView tv_deposit_money = (TextView)view.findViewById(R.id.tv_deposit_money);
			tv_deposit_money.setText(CommonUtils.formatNumber(Integer.valueOf(record.refundPoint)));
			
			TextView tv_req_date = (TextView)view.findViewById(R.id.tv_req_date);
			tv_req_date.setText(formatDateTime(record.eventTime));
			
			TextView tv_deposit_date = (TextView)view.findViewById(R.id.tv_deposit_date);
			
			TextView tv_status = (TextView)view.findViewById(R.id.tv_status);
			// Only the exact status "wait" counts as pending. Any other value is shown as
			// finished, with refundTime as the deposit date, so refundTime must then be a full
			// date-time string.
			if (record.status.equals("wait"))	{
				tv_status.setText(getResources().getString(R.string.req_wait));
				tv_status.setTextColor(getResources().getColor(R.color.color_title));
				tv_deposit_date.setText(getResources().getString(R.string.deposit_before));
			}
			else	{
				tv_status.setText(getResources().getString(R.string.req_finish));
				tv_status.setTextColor(getResources().getColor(R.color.color_red));
				tv_deposit_date.setText(formatDateTime(record.refundTime));
			}
			
			return view;
		}
	}
}
