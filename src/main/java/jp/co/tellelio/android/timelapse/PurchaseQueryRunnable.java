/*
 * Sends the SKU bundle built by BillingServiceConnection through the splash activity's helper and
 * passes each returned product to SplashActivity.addProduct. DETAILS_LIST is read only when
 * RESPONSE_CODE is 0. Each entry is a JSON object whose productId, price, title and description
 * are taken; an entry missing any of them is skipped with a printed stack trace.
 */
package jp.co.tellelio.android.timelapse;

import android.os.Bundle;
import android.os.RemoteException;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

final class PurchaseQueryRunnable implements Runnable {

    final BillingServiceConnection owner;
    final Bundle bundle;

    PurchaseQueryRunnable(BillingServiceConnection parent, Bundle bundle) {
        this.owner = parent;
        this.bundle = bundle;
    }

    @Override
    public void run() {
        Bundle skuDetails = null;
        try {
            // Arguments are 3, the app's package name, "inapp" and the SKU bundle; a
            // RemoteException ends the run with only a printed trace.
            skuDetails = owner.activity.helper.a(3,
                    owner.activity.getPackageName(), "inapp", bundle);
            int response = skuDetails.getInt("RESPONSE_CODE");
            if (response == 0) {
                ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
                for (String thisResponse : responseList) {
                    try {
                        JSONObject object = new JSONObject(thisResponse);
                        String sku = object.getString("productId");
                        String price = object.getString("price");
                        String title = object.getString("title");
                        String desc = object.getString("description");
                        // addProduct takes title and description before price, unlike the read
                        // order above.
                        SplashActivity.addProduct(owner.activity, sku, title, desc, price);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
}
