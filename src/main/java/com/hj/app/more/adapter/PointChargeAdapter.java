/*
 * Lists in-app point products parsed from JSON and passes their clicks to the hosting
 * PointChargeActivity. The activity passed in must be that class, because every call casts to it.
 * Each row shows base points, bonus points, and either a price or a restore label, depending on
 * whether findPurchase already knows the product.
 */
package com.hj.app.more.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.hj.app.common.CommonUtils;
import com.hj.app.model.PointProduct;
import com.hj.app.more.PointChargeActivity;
import com.kkk.buddycamp.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PointChargeAdapter extends BaseAdapter {
	public int checkedCount = 0;
	private Activity activity;
	private LayoutInflater inflater = null;
	private List<PointProduct> items = new ArrayList<PointProduct>();

	public PointChargeAdapter(Activity activity) {
		this.activity = activity;

		inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Passes JSONException on to the caller, and products parsed before the bad entry stay in the
	 * list. Items are appended, not replaced.
	 */
	public void loadItems(String jsonString) throws JSONException {
		JSONArray array = new JSONArray(jsonString);

		for (int ind = 0; ind < array.length(); ind++) {
			JSONObject jobj = array.getJSONObject(ind);

			items.add(new PointProduct(jobj.getString("inappId"), jobj
					.getInt("point"), jobj.getInt("bonus"), jobj
					.getInt("price")));
		}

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

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null)
			convertView = inflater.inflate(R.layout.item_point_charge, null);

		final PointProduct product = items.get(position);

		((TextView) convertView.findViewById(R.id.tv_item_point))
				.setText(CommonUtils.formatNumber(product.point) + "P");
		((TextView) convertView.findViewById(R.id.tv_item_point_extra))
				.setText("+ " + CommonUtils.formatNumber(product.bonus) + "P");
		
		// An already owned purchase is offered for restoring instead of a new payment
		if( ((PointChargeActivity) activity).findPurchase(product.inappId) != null )
			((TextView) convertView.findViewById(R.id.tv_item_money)).setText("결제 복구");
		else
			((TextView) convertView.findViewById(R.id.tv_item_money)).setText("₩ " + CommonUtils.formatNumber(product.price));

		// pendingPoints is set to point plus bonus before either branch, so a product with 1000
		// points and a 100 bonus stores 1100. Whether to restore or buy is decided again at click
		// time, so a purchase found after the row was drawn still goes to verifyPurchase.
		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				((PointChargeActivity) activity).pendingPoints = product.point
						+ product.bonus;
				
				// On restore, the loading view is shown before verifyPurchase receives the stored
				// purchase and its signature.
				if( ((PointChargeActivity) activity).findPurchase(product.inappId) != null ) {
					((PointChargeActivity) activity).showLoading();
					((PointChargeActivity) activity).verifyPurchase(((PointChargeActivity) activity).findPurchase(product.inappId), ((PointChargeActivity) activity).findPurchaseSignature(product.inappId));
				}
				else
					((PointChargeActivity) activity)
					.launchPurchaseFlow(product.inappId);
			}
		});

		return convertView;
	}
}
