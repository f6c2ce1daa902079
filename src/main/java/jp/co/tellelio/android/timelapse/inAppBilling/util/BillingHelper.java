/*
 * Binds the store's billing service through an explicit package and reports through
 * OnSetupFinishedListener whether in-app items can be used, wrapping the response code in a
 * BillingResult. startSetup stores the connection so that dispose can unbind it later; dispose
 * does nothing when binding failed or never started.
 */
package jp.co.tellelio.android.timelapse.inAppBilling.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.a.a.a.a;

import jp.co.tellelio.android.timelapse.util.Logger;

/**
 * 課金サービスに接続し、アプリ内課金(API 3, "inapp")が使えるかを調べるクラス
 */
public final class BillingHelper {

    public static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    public static final String BIND_PACKAGE = "com.android.vending";
    static final int BILLING_RESPONSE_RESULT_OK = 0;
    static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    public interface OnSetupFinishedListener {
        void onSetupFinished(BillingResult result);
    }

    private final Context context;
    private ServiceConnection connection;

    public BillingHelper(Context context) {
        // The application context keeps the binding from holding on to a caller's activity.
        this.context = context.getApplicationContext();
    }

    /**
     * Binds the billing service and reports once: success when it supports in-app items, a
     * failure when it cannot be bound, does not answer or does not support them.
     */
    public void startSetup(final OnSetupFinishedListener listener) {
        connection = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                Logger.debug("Billing service disconnected.");
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                a service = a.a_2.a(binder);
                // Stays 3 (billing unavailable) when the binder gives no service or the call
                // throws, so the listener still gets a result.
                int response = BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
                try {
                    if (service != null) {
                        response = service.a(3, context.getPackageName(), "inapp");
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                listener.onSetupFinished(new BillingResult(response));
            }
        };
        Intent serviceIntent = new Intent(BIND_ACTION);
        serviceIntent.setPackage(BIND_PACKAGE);
        // When bindService refuses, no connection callback will come, so the failure is reported
        // here at once and connection is cleared for dispose.
        if (!context.bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE)) {
            connection = null;
            listener.onSetupFinished(new BillingResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE));
        }
    }

    /**
     * A second call does nothing, since connection is cleared after unbinding.
     */
    public void dispose() {
        if (connection != null) {
            context.unbindService(connection);
            connection = null;
        }
    }
}
