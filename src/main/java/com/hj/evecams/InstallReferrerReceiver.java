/*
 * Handles the Play Store install-referrer broadcast and decides which referrer value to report. A
 * few fixed tags, or any value containing cb_param1, are kept as they are. Anything else is run
 * through XorCipher.decrypt, and the decrypted form is kept only when it starts with one of three
 * known prefixes. A non-empty result goes to ApiClient.logInstallReferrer, and it is stored with
 * MyApplication.setPid only when the server replies with "result" equal to "success".
 */
package com.hj.evecams;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.hj.app.api.ApiClient;
import com.hj.app.api.ResponseCallback;
import com.hj.app.common.XorCipher;

import org.json.JSONException;
import org.json.JSONObject;

public class InstallReferrerReceiver extends BroadcastReceiver {

    /**
     * A field rather than a local, because it is reassigned across the branches and also read
     * inside the anonymous callback, which a reassigned local could not be.
     */
    private String referrer = "";

    @Override
    public void onReceive(Context context, Intent intent) {

        // Any other broadcast reaching this receiver is ignored.
        if (intent.getAction().equals("com.android.vending.INSTALL_REFERRER")) {
            Bundle mExtras = intent.getExtras();
            if (mExtras == null)
                return;

            String rRef = mExtras.getString("referrer");

            if (rRef.equals("kktlink") || rRef.equals("gads") || rRef.equals("avgbn")) {
                referrer = rRef;
            } else if (!TextUtils.isEmpty(rRef) && rRef.contains("cb_param1")) {
                referrer = rRef;
            } else {
                // Try to decode the referrer; keep the raw value if decoding fails or the prefix is unknown
                try {
                    referrer = XorCipher.decrypt(rRef);
                } catch (Exception e) {
                    referrer = null;
                }

                // && binds tighter than ||, so the raw value is restored when decryption threw or
                // when none of the three prefixes match. For example, a decrypted "evecam_x" is
                // kept, while a decrypted "abc" falls back to rRef.
                if (referrer == null || !referrer.startsWith("berrycam") && !referrer.startsWith("newevecam") && !referrer.startsWith("evecam"))
                    referrer = rRef;
            }

            if (!TextUtils.isEmpty(referrer)) {
                ApiClient apiClient = new ApiClient(context);
                apiClient.logInstallReferrer(referrer, new ResponseCallback() {
                    @Override
                    public void onResponseResult(boolean result, String output) {
                        try {
                            // A failed request, or a reply that is not valid JSON, leaves the pid
                            // unset without any message.
                            if (!result) return;
                            JSONObject json = new JSONObject(output);
                            if ("success".equals(json.getString("result")))
                                MyApplication.setPid(referrer);
                        } catch (JSONException e) {
                        }
                    }

                });
            }
        }
    }
}
