/*
 * Purchases live in static lists shared by every Stub instance, so a purchase putPurchase adds
 * stays owned until consumePurchase removes it.
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Stand-in for Google Play's in-app billing service interface (AIDL, API 3), for hosts without the
 * Play Store. Stub is the service side, what binding the billing service would hand over. It takes
 * no payment: it owns no purchase except those a test puts with putPurchase, and a buy request
 * answers BILLING_UNAVAILABLE.
 */
public interface IInAppBillingService extends IInterface {

  Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
          throws RemoteException;

  Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
          throws RemoteException;

  int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

  class Stub extends Binder implements IInAppBillingService {
    private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";
    private static final int BILLING_UNAVAILABLE = 3;
    private static final int ITEM_ALREADY_OWNED = 7;
    private static final int ITEM_NOT_OWNED = 8;

    /** Owned, unconsumed purchases: INAPP_PURCHASE_DATA JSON texts, with their signatures. */
    private static final ArrayList<String> purchases = new ArrayList<String>();
    private static final ArrayList<String> signatures = new ArrayList<String>();

    public Stub() {
      attachInterface(this, DESCRIPTOR);
    }

    public static IInAppBillingService asInterface(IBinder binder) {
      if (binder == null) {
        return null;
      }
      // A binder with no local interface gives null here, unlike the real generated stub, which
      // wraps it in a proxy.
      return (IInAppBillingService) binder.queryLocalInterface(DESCRIPTOR);
    }

    /**
     * For tests: makes the account own a purchase. purchaseData is the INAPP_PURCHASE_DATA JSON
     * (packageName, productId, purchaseToken, ...), signature its INAPP_DATA_SIGNATURE.
     */
    public static synchronized void putPurchase(String purchaseData, String signature) {
      purchases.add(purchaseData);
      signatures.add(signature);
    }

    @Override
    public IBinder asBinder() {
      return this;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
      Bundle result = new Bundle();
      result.putInt("RESPONSE_CODE", find(packageName, "productId", sku) >= 0 ? ITEM_ALREADY_OWNED : BILLING_UNAVAILABLE);
      return result;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
      ArrayList<String> dataList = new ArrayList<String>();
      ArrayList<String> signatureList = new ArrayList<String>();
      for (int i = 0; i < purchases.size(); i++) {
        if (packageName.equals(field(purchases.get(i), "packageName"))) {
          dataList.add(purchases.get(i));
          signatureList.add(signatures.get(i));
        }
      }
      Bundle result = new Bundle();
      result.putInt("RESPONSE_CODE", 0);
      result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", dataList);
      result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatureList);
      return result;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
      int i = find(packageName, "purchaseToken", purchaseToken);
      if (i < 0) {
        return ITEM_NOT_OWNED;
      }
      purchases.remove(i);
      signatures.remove(i);
      return 0;
    }

    private static synchronized int find(String packageName, String key, String value) {
      for (int i = 0; i < purchases.size(); i++) {
        String data = purchases.get(i);
        if (packageName.equals(field(data, "packageName")) && value.equals(field(data, key))) {
          return i;
        }
      }
      return -1;
    }

    private static String field(String purchaseData, String key) {
      try {
        return new JSONObject(purchaseData).getString(key);
      } catch (JSONException e) {
        return null;
      }
    }
  }
}
