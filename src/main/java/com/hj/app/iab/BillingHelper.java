package com.hj.app.iab;

/**
 * In-app billing through the Play billing service.
 */
public class BillingHelper {

  private static final String[] RESPONSE_TEXTS = ("0:OK/1:User Canceled/2:Unknown/3:Billing Unavailable/"
          + "4:Item unavailable/5:Developer Error/6:Error/7:Item Already Owned/8:Item not owned").split("/");

  public static String getResponseDescription(int code) {
    if (code < 0 || code >= RESPONSE_TEXTS.length) {
      return code + ":Unknown";
    }
    return RESPONSE_TEXTS[code];
  }
}
