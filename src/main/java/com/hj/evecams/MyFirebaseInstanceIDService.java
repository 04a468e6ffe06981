/*
 * Receives Firebase token refreshes, saves each non-empty token through MyApplication.setPushKey,
 * and posts to a main-looper handler that sends the token with ApiClient.sendFcmKey, ignoring the
 * result.
 */
package com.hj.evecams;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.hj.app.api.ApiClient;
import com.hj.app.api.ResponseCallback;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {

	/**
	 * Set in onTokenRefresh and read later by the handler, so the handler sends whatever token is
	 * current when the message is processed.
	 */
	String token;
	Handler handler = new Handler(Looper.getMainLooper()) {

		@Override
		public void handleMessage(Message msg) {
			ApiClient client = new ApiClient(MyFirebaseInstanceIDService.this);
			client.sendFcmKey(token, new ResponseCallback() {

				@Override
				public void onResponseResult(boolean isSuccess, String msg) {

				}
			});
		}
	};

	@Override
	public void onTokenRefresh() {

		String refreshedToken = FirebaseInstanceId.getInstance().getToken();
		if(!TextUtils.isEmpty(refreshedToken)) {
			MyApplication.setPushKey(refreshedToken);
			token = refreshedToken;
			handler.sendEmptyMessage(0);
		}
	}
}
