/*
 * Bound-service callbacks for the splash screen. On connect, they store what a.a_2.a returns for
 * the binder in the activity's helper field and post a details query for every product SKU to the
 * activity's handler. On disconnect, they set helper back to null.
 */
package jp.co.tellelio.android.timelapse;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import com.a.a.a.a;

import java.util.ArrayList;

import jp.co.tellelio.android.timelapse.inAppBilling.BillingProducts;
import jp.co.tellelio.android.timelapse.util.Logger;

final class BillingServiceConnection implements ServiceConnection {

    final SplashActivity activity;

    BillingServiceConnection(SplashActivity parent) {
        this.activity = parent;
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        activity.helper = null;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        Logger.debug("onServiceConnected");
        activity.helper = a.a_2.a(service);
        ArrayList<String> skusToQuery = new ArrayList<String>();
        for (String sku: BillingProducts.getAllSkus()) {
            skusToQuery.add(sku);
        }
        Bundle skuDetailsQuery = new Bundle();
        skuDetailsQuery.putStringArrayList("ITEM_ID_LIST", skusToQuery);
        // The query runs later on the handler's thread, not inside this callback.
        // PurchaseQueryRunnable reads helper, which is why helper is assigned first.
        activity.handler.post(new PurchaseQueryRunnable(this, skuDetailsQuery));
    }
}
