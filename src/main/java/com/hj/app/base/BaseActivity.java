/*
 * Base activity that sets up screen-capture blocking and one shared loading spinner for its
 * subclasses. When AppConfig disallows capture, the window gets FLAG_SECURE. showLoading and
 * closeLoading share the loadingDlg field: the dialog is built lazily on the first show and reused
 * while it exists. After a dismiss the field is dropped, so the next show builds a fresh one.
 * Subclasses wrap their network calls in this show/close pair, and onDestroy closes any dialog
 * still up.
 */
package com.hj.app.base;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.WindowManager;
import android.widget.ProgressBar;

import com.hj.evecams.AppConfig;
import com.hj.evecams.IntroActivity;
import com.kkk.buddycamp.R;

public class BaseActivity extends AppCompatActivity {

    private ProgressDialog loadingDlg = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE keeps the window contents out of screenshots and off non-secure displays. It
        // is set right after super.onCreate, before any content is shown.
        if (!AppConfig.allowScreenCapture) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    @Override
    protected void onDestroy() {
        // A loading dialog still showing would leak its window.
        closeLoading();
        super.onDestroy();
    }

    public void showLoading() {

        if ( null == loadingDlg ) {

            // The class is compared exactly, so only IntroActivity itself gets the separate dialog
            // style. Its subclasses and every other screen get the default style.
            if ( getClass().equals(IntroActivity.class) ) {
                loadingDlg = new ProgressDialog(this, R.style.LoadingDialogThemeBottom);
            } else {
                loadingDlg = new ProgressDialog(this, R.style.LoadingDialogTheme);
            }
            loadingDlg.setTitle(null);
            loadingDlg.setIndeterminate(true);
            loadingDlg.setCancelable(false);

            // mutate() gives this drawable its own state, so the accent tint does not spread to
            // other progress bars sharing the same drawable resource.
            Drawable draw = new ProgressBar(this).getIndeterminateDrawable().mutate();
            draw.setColorFilter(ContextCompat.getColor(this,R.color.colorAccent), PorterDuff.Mode.SRC_IN);
            loadingDlg.setIndeterminateDrawable(draw);

            loadingDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        }

        loadingDlg.show();
    }

    public void closeLoading() {

        if ( null != loadingDlg ) {

            // The field is cleared only when the dialog was showing. A dialog that exists but is
            // hidden is kept and reused by the next showLoading.
            if ( loadingDlg.isShowing() ) {

                loadingDlg.dismiss();
                loadingDlg = null;
            }
        }
    }

    /**
     * Returns true only when every permission is granted, and stops at the first denied one. An
     * empty argument list returns true.
     */
    public boolean checkPermission(Context context, String... permissions) {

        boolean hasPermission = true;

        for (int i = 0; i < permissions.length; i++ ) {

            // From API 23 (M) the Context check is called directly. Below that, ContextCompat
            // answers from the install-time grants.
            if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
                hasPermission = context.checkSelfPermission(permissions[i]) == PackageManager.PERMISSION_GRANTED;
            } else {
                hasPermission = ContextCompat.checkSelfPermission(context, permissions[i]) == PackageManager.PERMISSION_GRANTED;
            }

            if ( !hasPermission )
                break;
        }

        return hasPermission;
    }
}
