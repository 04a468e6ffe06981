/*
 * Implements press-back-twice-to-exit. The first press shows a short toast and stamps the time,
 * and a second press within 2000 ms calls the listener and cancels the toast. Presses further
 * apart simply restart the window.
 */
package com.hj.app.common;

import android.app.Activity;
import android.widget.Toast;

public class BackPressExitHelper {
    private long lastBackPressTime = 0;
    private Toast toast;

    private Activity activity;
    private OnBackPressCloseListener listener;
    public String message;


    public BackPressExitHelper(Activity activity, String message, OnBackPressCloseListener listener) {
        this.activity = activity;
        this.message = message;
        this.listener = listener;
    }

    public interface OnBackPressCloseListener {
        public void onBackPressClose();
    }

    public void handleBackPress() {
        // lastBackPressTime starts at 0, so the first call always lands here and creates the toast
        // before the second branch can cancel it.
        if (System.currentTimeMillis() > lastBackPressTime + 2000) {
            lastBackPressTime = System.currentTimeMillis();
            showToast();
            return;
        }
        if (System.currentTimeMillis() <= lastBackPressTime + 2000) {
            listener.onBackPressClose();
            toast.cancel();
        }
    }

	private void showToast() {
        toast = Toast.makeText(activity, message, Toast.LENGTH_SHORT);
        toast.show();
    }
}
