/*
 * Binds the Play billing service and reports setup through a one-method listener, and dispose
 * releases the binding. serviceConnection is the only state: it is non-null exactly while a bind
 * request is outstanding, which is what lets dispose unbind only when it is needed. Result codes
 * map to text through a fixed table indexed by code.
 */
package com.hj.app.iab;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

/**
 * In-app billing through the Play billing service.
 */
public class BillingHelper {

  public interface BillingSetupListener {
    void onSetupFinished(IabResult result);
  }

  private Context context;
  private ServiceConnection serviceConnection;
  private boolean debug = false;
  /**
   * The tag is used only when debug is on.
   */
  private String debugTag = "BillingHelper";

  /**
   * The table's index equals the code, so getResponseDescription(7) returns "7:Item Already
   * Owned". A code outside 0 to 8, such as 9 or -1, becomes "9:Unknown" or "-1:Unknown".
   */
  private static final String[] RESPONSE_TEXTS = ("0:OK/1:User Canceled/2:Unknown/3:Billing Unavailable/"
          + "4:Item unavailable/5:Developer Error/6:Error/7:Item Already Owned/8:Item not owned").split("/");

  public static String getResponseDescription(int code) {
    if (code < 0 || code >= RESPONSE_TEXTS.length) {
      return code + ":Unknown";
    }
    return RESPONSE_TEXTS[code];
  }

  /**
   * The public key is for checking purchase signatures, which the server does here, so it is not
   * kept.
   */
  public BillingHelper(Context context, String base64PublicKey) {
    // The key argument is ignored, so no signature check happens on the device.
    this.context = context;
  }

  public void setDebug(boolean debug, String tag) {
    this.debug = debug;
    this.debugTag = tag;
  }

  /**
   * Binds the Play billing service. The listener hears success once the service is connected, or
   * BILLING_UNAVAILABLE at once when the bind is refused.
   */
  public void startSetup(final BillingSetupListener listener) {
    logDebug("Starting in-app billing setup.");
    // The listener hears success in onServiceConnected, which the system may call again after a
    // disconnect; each such call reports setup finished again. A disconnect itself is only logged.
    serviceConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName name, IBinder service) {
        logDebug("Billing service connected.");
        listener.onSetupFinished(new IabResult(0, "Setup successful."));
      }

      @Override
      public void onServiceDisconnected(ComponentName name) {
        logDebug("Billing service disconnected.");
      }
    };

    Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
    // The explicit package makes the service intent explicit, which Android requires for
    // bindService on current versions.
    intent.setPackage("com.android.vending");
    if (!context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)) {
      // Cleared so that a later dispose does not try to unbind a connection that was never bound.
      serviceConnection = null;
      listener.onSetupFinished(new IabResult(3, "Billing service unavailable on device."));
    }
  }

  public void dispose() {
    logDebug("Disposing.");
    if (serviceConnection != null) {
      // Clearing the field after unbinding makes a second dispose call do nothing.
      context.unbindService(serviceConnection);
      serviceConnection = null;
    }
  }

  private void logDebug(String msg) {
    if (debug) {
      Log.d(debugTag, msg);
    }
  }
}
