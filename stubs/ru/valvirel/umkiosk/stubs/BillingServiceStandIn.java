package ru.valvirel.umkiosk.stubs;

import android.os.Bundle;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stands in for Google Play's in-app billing service (what the kiosk binds with the action
 * com.android.vending.billing.InAppBillingService.BIND in package com.android.vending).
 * It answers unpaid: billing is supported, nothing is purchased, SKU details come only for the prices it
 * was given, and every buy intent is refused with response code 3 (BILLING_UNAVAILABLE), which the kiosk
 * shows as "Error code: 3". Only a test's own call gives it a price (setPrice) or a purchase (addPurchase).
 * Nothing in the app binds it: on a device the store does; under Robolectric the start and the tests
 * register it with shadowOf(application).setComponentNameAndServiceForBindService(name, standIn).
 */
public class BillingServiceStandIn extends IInAppBillingService.Stub {

    /** The response code of every buy intent. */
    public static final int BUY_REFUSED = 3;

    /** type/sku -> price */
    private final Map<String, String> prices = new LinkedHashMap<>();
    /** type/sku -> purchase time (ms) */
    private final Map<String, Long> purchases = new LinkedHashMap<>();

    public void setPrice(String type, String sku, String price) {
        prices.put(type + "/" + sku, price);
    }

    public void addPurchase(String type, String sku, long purchaseTimeMillis) {
        purchases.put(type + "/" + sku, purchaseTimeMillis);
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException {
        return 0;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
            throws RemoteException {
        ArrayList<String> details = new ArrayList<>();
        ArrayList<String> skus = skusBundle.getStringArrayList("ITEM_ID_LIST");
        if (skus != null) {
            for (String sku : skus) {
                String price = prices.get(type + "/" + sku);
                if (price != null) {
                    details.add("{\"productId\":" + JSONObject.quote(sku)
                            + ",\"price\":" + JSONObject.quote(price) + "}");
                }
            }
        }
        Bundle response = new Bundle();
        response.putInt("RESPONSE_CODE", 0);
        response.putStringArrayList("DETAILS_LIST", details);
        return response;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
            throws RemoteException {
        Bundle response = new Bundle();
        response.putInt("RESPONSE_CODE", BUY_REFUSED);
        return response;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
            throws RemoteException {
        ArrayList<String> items = new ArrayList<>();
        ArrayList<String> data = new ArrayList<>();
        for (Map.Entry<String, Long> purchase : purchases.entrySet()) {
            if (purchase.getKey().startsWith(type + "/")) {
                String sku = purchase.getKey().substring(type.length() + 1);
                items.add(sku);
                data.add("{\"productId\":" + JSONObject.quote(sku)
                        + ",\"purchaseToken\":" + JSONObject.quote("standin." + sku)
                        + ",\"purchaseTime\":" + purchase.getValue() + "}");
            }
        }
        Bundle response = new Bundle();
        response.putInt("RESPONSE_CODE", 0);
        response.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
        response.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        return response;
    }
}
