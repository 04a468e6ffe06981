/*
 * Shows a popup after a call where the user rates the peer and writes a review, or reports the
 * peer instead. The call's details come from AppConfig fields, and the review text and rating are
 * written into AppConfig before ApiClient sends them. Server replies arrive through
 * ResponseCallback and are handled on the UI thread with a toast. A sent review or a call that was
 * too short closes the popup, while a report leaves it open.
 */
package com.hj.app.home;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.Toast;

import com.hj.app.api.ApiClient;
import com.hj.app.api.ResponseCallback;
import com.hj.app.base.BaseActivity;
import com.hj.app.common.CommonUtils;
import com.hj.app.dialog.ReportDialog;
import com.hj.evecams.AppConfig;
import com.kkk.buddycamp.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

public class VideoReviewDialog extends BaseActivity implements View.OnClickListener{
	/**
	 * Set in onCreate and cleared in onDestroy, so getInstance returns null once the popup is
	 * gone.
	 */
	private static VideoReviewDialog instance = null;
	
	public static VideoReviewDialog getInstance(){
		return instance;
	}

	EditText reviewInput ;
	RatingBar ratingBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		

		setContentView(R.layout.dialog_popup_review);
		instance = this;

		findViewById(R.id.fl_close).setOnClickListener(this);
		findViewById(R.id.tv_review_other_user).setOnClickListener(this);
		
		// The content area has no case in onClick, so tapping it only hides the keyboard.
		findViewById(R.id.rl_dlg_content).setOnClickListener(this);
		findViewById(R.id.ll_report).setOnClickListener(this);

		reviewInput = (EditText)findViewById(R.id.et_review);
		ratingBar = (RatingBar)findViewById(R.id.rtb_value);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		instance = null;
	}
	
	private void close() {
		finish();
	}

	@Override
	public void onClick(View v) {
		// Runs before the switch on every click, so the keyboard closes whatever was tapped.
		CommonUtils.hideKeyboard(this);
		
		switch(v.getId()) {
		case R.id.fl_close:
			close();
			break;
		case R.id.ll_report:
			showReportDialog(this);
			break;
		case R.id.tv_review_other_user:
			AppConfig.reviewContent = reviewInput.getText().toString();
			// Locale.US keeps a dot as the decimal mark; a rating of 3.5 gives "3.5" and a rating
			// of 4 gives "4.0".
			AppConfig.reviewRating = String.format(Locale.US, "%.01f",ratingBar.getRating());
			
			if(AppConfig.reviewContent ==null) {
				AppConfig.reviewContent = "";
			}
			// Reviews are only accepted for calls of at least one minute
			if( ! TextUtils.isEmpty(AppConfig.lastProgressTime) && Integer.parseInt(AppConfig.lastProgressTime)>=60) {
				// A rating under one star, such as 0, keeps the popup open and shows a message.
				if(ratingBar.getRating()<1) {
					Toast.makeText(this, R.string.evaluation_dialog_msg, Toast.LENGTH_SHORT).show();
				}else {
					submitReview(this);
				}
			}else {
				// An empty time or one under 60, such as "45", warns and closes the popup without
				// sending anything.
				Toast.makeText(this, R.string.warning_one_minute, Toast.LENGTH_SHORT).show();
				finish();
			}
			break;
		}
	}
	
	private void submitReview(Context aContext) {
		showLoading();
		// Every call detail sent comes from AppConfig fields set elsewhere, plus the review text
		// and rating stored in onClick.
		ApiClient client = new ApiClient(aContext);		

		final Context context = aContext;
		client.insertChatReview(AppConfig.lastMyUserId, AppConfig.lastMyNickName, AppConfig.lastPeerUserId, AppConfig.lastPeerNickName, AppConfig.reviewContent, AppConfig.reviewRating, AppConfig.lastRoomId, AppConfig.lastProgressTime, AppConfig.lastMode,
				new ResponseCallback() {
			
			@Override
			public void onResponseResult(final boolean isSuccess, final String body) {
				// runOnUiThread puts the toasts and finish on the main thread, whatever thread the
				// callback comes in on.
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						closeLoading();
						
						if(isSuccess) {
							try {
								JSONObject json = new JSONObject(body);
								// Any result other than "success" shows no message.
								if("success".equals(json.getString("result"))) {
									Toast.makeText(context, R.string.warning_review, Toast.LENGTH_SHORT).show();
								}
							} catch (JSONException e) {
								Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
							}
						} else {
							Toast.makeText(context, R.string.fail_to_connect, Toast.LENGTH_SHORT).show();
						}
						// Closes the popup after any outcome, including a failed connection or
						// unparsable JSON.
						finish();
					}
				});
			}
		});
	}
	
	public void showReportDialog(final Context context) {
		ReportDialog dialog = new ReportDialog(context, new ReportDialog.ReportListener() {				
			
			@Override
			public void onReport(ReportDialog dialog) {
				// The report carries the text and reason that the ReportDialog wrote.
				if(AppConfig.reportText ==null ||AppConfig.reportText.length()<1) {
					AppConfig.reportText = "";
				}
				submitReport(context);
				
				// Dismissed as soon as the request starts; the result appears later as a toast.
				dialog.dismiss();
			}
			
			@Override
			public void onCancel() {
			}
		});
		
		dialog.show();
	}
	
	/**
	 * Unlike submitReview, this does not finish, so the user can still leave a review afterwards.
	 */
	private void submitReport(final Context aContext) {
		showLoading();
		
		ApiClient client = new ApiClient(aContext);		
		
		final Context context = aContext;
		client.insertChatReport(AppConfig.lastMyUserId, AppConfig.lastMyNickName, AppConfig.lastMySex, AppConfig.lastPeerUserId, AppConfig.lastPeerNickName,
				AppConfig.lastPeerSex, AppConfig.reportText, AppConfig.reportCategory, AppConfig.lastRoomId, AppConfig.lastProgressTime, AppConfig.lastMode,
				new ResponseCallback() {
			
			@Override
			public void onResponseResult(final boolean isSuccess, final String body) {
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						closeLoading();
						
						if(isSuccess) {
							try {
								JSONObject json = new JSONObject(body);
								if("success".equals(json.getString("result"))) {
									Toast.makeText(context, R.string.report_success, Toast.LENGTH_SHORT).show();
								} else {
									// A result other than "success" shows the server's own result
									// string to the user.
									Toast.makeText(context, json.getString("result"), Toast.LENGTH_SHORT).show();
								}
							} catch (JSONException e) {
								Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
							}
						} else {
							Toast.makeText(context, R.string.fail_to_connect, Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
		});
	}

}
