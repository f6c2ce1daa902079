// Stand-in for the Play Store's billing service, which the host binds for the app (intent action
// com.android.vending.billing.InAppBillingService.BIND, package com.android.vending). It answers details for the
// SKUs asked about, holds no purchases (the user is unpaid) and lets no purchase complete: getBuyIntent answers
// BILLING_UNAVAILABLE. Only a test's own call to setPurchased records a purchase.
package com.a.a.a;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

public final class LocalBillingService extends a.a_2 {

    private static final int RESULT_OK = 0;
    private static final int RESULT_BILLING_UNAVAILABLE = 3;
    private final Set<String> purchased = new LinkedHashSet<String>();

    public void setPurchased(String sku) {
        purchased.add(sku);
    }

    @Override
    public int a(int apiVersion, String packageName, String type) {
        return RESULT_OK;
    }

    @Override
    public Bundle a(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<String>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            try {
                // The price is made up from the SKU's hash: ¥120 times a number from 1 to 10, not
                // a price set in any store.
                details.add(new JSONObject().put("productId", sku).put("type", type)
                        .put("price", "¥" + (120 * (1 + Math.abs(sku.hashCode()) % 10)))
                        .put("title", sku).put("description", sku).toString());
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", RESULT_OK);
        result.putStringArrayList("DETAILS_LIST", details);
        return result;
    }

    @Override
    public Bundle a(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", RESULT_BILLING_UNAVAILABLE);
        return result;
    }

    /**
     * Ignores type and the continuation token: every recorded SKU comes back in a single page.
     */
    @Override
    public Bundle b(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> skus = new ArrayList<String>();
        ArrayList<String> data = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        for (String sku : purchased) {
            skus.add(sku);
            // Signatures are empty strings, where the Play Store signs each purchase's data.
            signatures.add("");
            try {
                data.add(new JSONObject().put("productId", sku).put("packageName", packageName)
                        .put("purchaseState", 0).toString());
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", RESULT_OK);
        result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return result;
    }
}
