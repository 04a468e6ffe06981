/*
 * Sells point packs through the Play in-app billing service and credits them via the app server.
 * onCreate binds the billing service and starts BillingHelper setup; once setup succeeds,
 * queryPurchases caches purchases already owned and loadItems fetches the product list into
 * PointChargeAdapter. A purchase started by launchPurchaseFlow returns to onActivityResult under
 * request code 1001. That result is sent to the server in verifyPurchase, which retries on network
 * failure. After the server accepts it, the purchase is consumed and the shown point total is
 * raised.
 */
package com.hj.app.more;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.hj.app.api.ApiClient;
import com.hj.app.api.ResponseCallback;
import com.hj.app.common.CommonUtils;
import com.hj.app.common.XorCipher;
import com.hj.app.dialog.ServiceCenterDialog;
import com.hj.app.iab.BillingHelper;
import com.hj.app.iab.IabResult;
import com.hj.app.base.BaseActivity;
import com.hj.app.more.adapter.PointChargeAdapter;
import com.hj.evecams.MyApplication;
import com.kkk.buddycamp.R;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * Point charging through in-app billing
 */
public class PointChargeActivity extends BaseActivity implements View.OnClickListener {

	private TextView pointsText;
	private ListView productList;
	private PointChargeAdapter pointListAdapter;
	/**
	 * Server verification tries for the current purchase; it is reset to 0 whenever a purchase
	 * result arrives and is checked in verifyPurchase.
	 */
	private int purchaseAttempts = 0;
	private String userId = "";
	/**
	 * Points added to the displayed total after a verified purchase; this class only reads it.
	 */
	public int pendingPoints = 0;
	
	IInAppBillingService billingService;
	BillingHelper billingHelper;

	/**
	 * billingService is null until the binding connects and again after a disconnect; every
	 * billing call below goes through it.
	 */
	ServiceConnection billingConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			billingService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			billingService = IInAppBillingService.Stub.asInterface(binder);
		}
	};

	// in app item
	public ArrayList purchasedItems = null;
	/**
	 * Parallel to purchasedItems: the signature at index i belongs to the purchase JSON at index
	 * i. Both stay null when the owned-purchase query fails.
	 */
	public ArrayList purchasedSignatures = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_point_charge);
		userId = MyApplication.getAppKey(this);

		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        bindService(intent, billingConnection, Context.BIND_AUTO_CREATE);

        initBilling("", false);
		
		initViews();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(billingHelper != null) billingHelper.dispose();
		unbindService(billingConnection);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 1001 is the request code launchPurchaseFlow passes to startIntentSenderForResult. Each
		// new result starts a fresh round of up to three verification attempts.
		if (requestCode == 1001) {
			purchaseAttempts = 0;
			// result
			int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");

			// RESULT_OK together with a response code of 0 is a completed purchase. A cancel that
			// carries code 0 falls through both branches and shows nothing.
			if (resultCode == RESULT_OK && responseCode == 0) {
				showLoading();
				verifyPurchase(purchaseData, signature);
				
			} else if (responseCode != 0) {
				Toast.makeText(this, "결제오류는 고객센터로 문의해주세요.", Toast.LENGTH_LONG).show();
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_back:
			finish();
			break;
		case R.id.tv_earn_consume_history:
			startActivity(new Intent(this, PointHistoryActivity.class));
			break;
		case R.id.rl_admin:
			// The service-center dialog is added as a fragment over the content view, not shown as
			// a separate window.
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			ServiceCenterDialog dialog = new ServiceCenterDialog();
			transaction.add(R.id.rl_content_bg, dialog, "ServiceCenterDialog");
			transaction.commit();
			break;
		}
	}

	private void initViews() {
		findViewById(R.id.rl_back).setOnClickListener(this);
		findViewById(R.id.tv_earn_consume_history).setOnClickListener(this);
		findViewById(R.id.rl_admin).setOnClickListener(this);
		pointsText = (TextView) findViewById(R.id.tv_point);
		// MyApplication keeps the point total as a string, which must parse as a long here.
		long point = Long.parseLong(MyApplication.getPoint());
        pointsText.setText(CommonUtils.formatNumber(point));
		pointListAdapter = new PointChargeAdapter(this);
		productList = (ListView) findViewById(R.id.lv_points);
		productList.setAdapter(pointListAdapter);
	}

	/**
	 * Called from queryPurchases once billing setup succeeds. A network failure or malformed JSON
	 * closes the screen, and a reply whose result is not "success" leaves the list empty.
	 */
	private void loadItems() {
		showLoading();
		ApiClient client = new ApiClient(this);
		client.getInappItemClone(new ResponseCallback() {
			@Override
			public void onResponseResult(final boolean success, final String response) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						closeLoading();
						if (success) {
							try {
								JSONObject body = new JSONObject(response);
								if ("success".equals(body.getString("result"))) {
									pointListAdapter.loadItems(body.getString("items"));
									adjustListViewHeight(productList);
									pointListAdapter.notifyDataSetChanged();
								}
							} catch (JSONException e) {
								finish();
							}
						} else {
							finish();
						}
					}
				});
			}
		});
	}

	/**
	 * Sets the list's height to the sum of its rows so every row shows at once. Each row is
	 * measured at most as wide as the list, then the dividers between rows are added. For example,
	 * three rows of 100 px with a 2 px divider give 300 + 2 × 2 = 304 px.
	 */
	private void adjustListViewHeight(ListView listView) {
		ListAdapter listAdapter = listView.getAdapter();
		if (listAdapter == null) {
			return;
		}
		int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.AT_MOST);
		int totalHeight = 0;
		View view = null;
		for (int i = 0; i < listAdapter.getCount(); i++) {
			view = listAdapter.getView(i, null, listView);
			view.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
			totalHeight += view.getMeasuredHeight();
		}
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
		listView.setLayoutParams(params);
		listView.requestLayout();
	}
	
	private void initBilling(String key, boolean debug) {

		String base64EncodedPublicKey = key;
		billingHelper = new BillingHelper(this, base64EncodedPublicKey);

		if (debug) {
			billingHelper.setDebug(debug, "IAB");
		}

		// Setup runs asynchronously. Failure shows a toast and closes the screen; success
		// continues with queryPurchases and then the product list.
		billingHelper.startSetup(new BillingHelper.BillingSetupListener() {
			@Override
			public void onSetupFinished(IabResult result) {
				if (!result.isSuccess()) {
					Toast.makeText(PointChargeActivity.this,
							getResources().getString(R.string.purchase_fail), Toast.LENGTH_SHORT)
							.show();
					finish();
				} else {
					queryPurchases();
				}
			}
		});
	}

	
	public void launchPurchaseFlow(String sku) {
		// The developer payload is the current time as yyyyMMddHHmmss followed by userId and the
		// app key, passed through XorCipher before it goes to the billing service.
		String payload = CommonUtils.getFormattedDate("yyyyMMddHHmmss") + userId + MyApplication.getAppKey(this);
		payload = XorCipher.encrypt(payload);
		try {
			// Billing API version 3 with item type "inapp". Any failure here, including a billing
			// service not yet bound, is only printed, and no purchase screen opens.
			Bundle buyIntentBundle = billingService.getBuyIntent(3, getPackageName(), sku, "inapp",
					payload);
			PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
			if (pendingIntent != null) {
				startIntentSenderForResult(pendingIntent.getIntentSender(), 1001, new Intent(), Integer.valueOf(0)
	                    .intValue(), Integer.valueOf(0).intValue(), Integer.valueOf(0).intValue());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void queryPurchases() {
		try {
			// A null continuation token asks for the first batch of owned items. loadItems runs
			// afterwards whether or not this query worked.
			Bundle purchases = billingService.getPurchases(3, getPackageName(), "inapp", null);
			int response = purchases.getInt("RESPONSE_CODE");
			if (response == 0) {
				purchasedItems = purchases.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
				purchasedSignatures = purchases.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		loadItems();
	}
	
	/**
	 * Returns the first owned purchase JSON whose productId equals id. It returns null when there
	 * is no match or no owned list, and skips entries that fail to parse.
	 */
	public String findPurchase(String id) {
		if (purchasedItems == null) {
			return null;
		}
		for (int i = 0; i < purchasedItems.size(); i++) {
			String purchaseData = (String) purchasedItems.get(i);
			JSONObject jo;
			try {
				jo = new JSONObject(purchaseData);
				if (id.equals(jo.getString("productId"))) return purchaseData;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	public String findPurchaseSignature(String id) {
		if (purchasedItems == null) {
			return null;
		}
		for (int i = 0; i < purchasedItems.size(); i++) {
			String purchaseData = (String) purchasedItems.get(i);
			JSONObject jo;
			try {
				jo = new JSONObject(purchaseData);
				// Uses the same index as the matching purchase, relying on the two lists being
				// parallel.
				if (id.equals(jo.getString("productId"))) return (String) purchasedSignatures.get(i);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return null;
	}
	
	private void consumePurchase(String itemId) {
		try {
			// Consumes by purchase token; a return code of 0 means success, and any other code is
			// shown in a toast.
			int request = billingService.consumePurchase(3, getPackageName(), itemId);
			if (request != 0) {
				Toast.makeText(this, "consume:" + request, Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(this, getResources().getString(R.string.purchase_complete), Toast.LENGTH_SHORT).show();
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
	
	public void verifyPurchase(final String purchaseData, final String signature) {
		// The counter rises on every call, including retries after a network failure, so at most
		// three server requests are made. The fourth call shows the dialog instead, and dismissing
		// it closes the screen.
		purchaseAttempts += 1;
		if (purchaseAttempts > 3) {
			closeLoading();
			new AlertDialog.Builder(this)
					.setTitle(getResources().getString(R.string.alarm))
					.setMessage(getResources().getString(R.string.fail_point_charge))
					.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					}).setCancelable(false).show();
			return;
		}

		ApiClient client = new ApiClient(this);
		client.purchaseItem(signature, purchaseData, new ResponseCallback() {
			@Override
			public void onResponseResult(final boolean success, final String response) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (!success) {
							// A failed request retries at once with the same data and counts
							// toward the limit.
							verifyPurchase(purchaseData, signature);
							return;
						}

						try {
							JSONObject body = new JSONObject(response);
							if ("success".equals(body.getString("result"))) {
								try {
									JSONObject jo = new JSONObject(purchaseData);
									String itemId = jo.getString("purchaseToken");
									consumePurchase(itemId);
									
									// Removing the consumed purchase and its signature together
									// keeps the two lists parallel and stops findPurchase from
									// returning it again.
									if (purchasedItems != null) {
										purchasedItems.remove(purchaseData);
										purchasedSignatures.remove(signature);
										pointListAdapter.notifyDataSetChanged();
									}
									
								} catch (JSONException e) {
									e.printStackTrace();
									Toast.makeText(PointChargeActivity.this, "JSON "+ e.getMessage(), Toast.LENGTH_LONG).show();
								}
								
								// Only the label changes: pendingPoints is added to
								// MyApplication's stored total for display, and this code leaves
								// that stored value as it was. The broadcast is limited to
								// registered receivers.
								int current_point = Integer.parseInt(MyApplication.getPoint());
								current_point = current_point + pendingPoints;
								
								pointsText.setText(CommonUtils.formatNumber(current_point)); 
								Intent i = new Intent("google1204ACT_UPDATE_MORE");
								i.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
								sendBroadcast(i);
							} else {
								Toast.makeText(PointChargeActivity.this, getResources().getString(R.string.purchase_fail), Toast.LENGTH_SHORT).show();
							}
						} catch (JSONException e) {
							Toast.makeText(PointChargeActivity.this, e.getMessage(),
									Toast.LENGTH_SHORT).show();
						}
						closeLoading();
					}
				});
			}
		});
	}
}
