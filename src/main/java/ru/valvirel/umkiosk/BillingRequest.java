package ru.valvirel.umkiosk;

import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

// A billing query that the kiosk hands to UMApplication.uiHandler: the service to ask and, for SKU details,
// the batches of product ids (each bundle's ITEM_ID_LIST holds at most SKU_BATCH_SIZE ids).
public class BillingRequest {
	public IInAppBillingService service;
	public Bundle[] bundles;
}
