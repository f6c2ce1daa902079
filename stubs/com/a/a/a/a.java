// Stand-in for the Play Store's in-app billing service interface (IInAppBillingService) under the name the
// code uses. a_2.a(IBinder) turns a binder into the service, as the service's Stub.asInterface does.
// a(version, package, type) is isBillingSupported, a(version, package, type, skus) getSkuDetails,
// a(version, package, sku, type, payload) getBuyIntent and b(version, package, type, token) getPurchases.
package com.a.a.a;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface a extends IInterface {

    abstract class a_2 extends Binder implements a {

        public static a a(IBinder binder) {
            if (binder == null) {
                return null;
            }
            // A binder from another process gives null here; the real Stub.asInterface wraps it in
            // a proxy.
            return (a) binder.queryLocalInterface("com.android.vending.billing.IInAppBillingService");
        }

        protected a_2() {
            attachInterface(this, "com.android.vending.billing.IInAppBillingService");
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }

    int a(int apiVersion, String packageName, String type) throws RemoteException;

    Bundle a(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

    Bundle a(int apiVersion, String packageName, String sku, String type, String developerPayload)
            throws RemoteException;

    Bundle b(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;
}
