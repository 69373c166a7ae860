package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Stands in for Google Play's in-app billing AIDL interface (billing API v3), which no registry serves:
 * only the four calls the kiosk makes. The store's service answers over a binder; here the service is
 * in-process (ru.valvirel.umkiosk.stubs.BillingServiceStandIn), so there is no proxy.
 */
public interface IInAppBillingService extends IInterface {

    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
            throws RemoteException;

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
            throws RemoteException;

    abstract class Stub extends Binder implements IInAppBillingService {

        /** The service behind the binder: null for null, and for a binder that is not a local Stub. */
        public static IInAppBillingService asInterface(IBinder obj) {
            if (obj instanceof IInAppBillingService) {
                return (IInAppBillingService) obj;
            }
            return null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
