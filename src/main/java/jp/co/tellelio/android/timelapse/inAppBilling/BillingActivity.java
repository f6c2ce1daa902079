/*
 * Binds the billing service in onCreate and unbinds it in onDestroy. Once connected, it fills the
 * list with product details and then saves every purchase the service reports as owned. Tapping a
 * row starts a purchase; the result comes back through onActivityResult and is saved the same way.
 * The skus list and the adapter's items share indices, which is how a tapped row finds its SKU.
 */
package jp.co.tellelio.android.timelapse.inAppBilling;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.a.a.a.a;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import jp.co.tellelio.android.timelapse.R;
import jp.co.tellelio.android.timelapse.dialog.LicenseManager;
import jp.co.tellelio.android.timelapse.inAppBilling.util.BillingHelper;
import jp.co.tellelio.android.timelapse.util.Analytics;
import jp.co.tellelio.android.timelapse.util.Logger;

/**
 * アプリ内アイテムの購入画面
 * Lists BillingProducts' items with the details the billing service gives, starts a purchase
 * through the service and stores the purchase state that LicenseManager reads: the SKU's boolean
 * and its "_purchase_State" (0 = purchased).
 */
public class BillingActivity extends AppCompatActivity {

    /**
     * Used as the screen name and as the event category for analytics.
     */
    static final String logTag = BillingActivity.class.getSimpleName();
    /**
     * Request code checked in onActivityResult to pick out the purchase flow's result.
     */
    static final int REQUEST_PURCHASE = 1001;

    /**
     * Null until the connection callback sets it, and null again after a disconnect.
     */
    a service;
    /**
     * Entry i is the SKU of list row i; loadProducts adds to both lists together.
     */
    final ArrayList<String> skus = new ArrayList<>();
    private final ArrayList<Map<String, String>> items = new ArrayList<>();
    private SimpleAdapter adapter;
    private ServiceConnection connection;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.debug();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(getString(R.string.billing_title));
        }
        setContentView(R.layout.activity_billing);

        ListView listView = (ListView) findViewById(R.id.billingList);
        listView.setEmptyView(findViewById(R.id.billingEmpty));
        adapter = new SimpleAdapter(this, items, android.R.layout.simple_list_item_2,
                new String[]{"title", "detail"}, new int[]{android.R.id.text1, android.R.id.text2});
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new ProductClickListener());

        connection = new BillingConnection();
        Intent serviceIntent = new Intent(BillingHelper.BIND_ACTION);
        serviceIntent.setPackage(BillingHelper.BIND_PACKAGE);
        if (!bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE)) {
            // A failed bind gets no callback and must not be unbound, so onDestroy skips it when
            // connection is null.
            connection = null;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Analytics.sendScreenView(this, logTag);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (connection != null) {
            unbindService(connection);
            connection = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** 商品情報を問い合わせて一覧に表示する */
    void loadProducts() throws RemoteException {
        Bundle query = new Bundle();
        // Sends a new list built from the SKU array rather than the shared array itself.
        query.putStringArrayList("ITEM_ID_LIST", new ArrayList<>(Arrays.asList(BillingProducts.getAllSkus())));
        Bundle details = service.a(3, getPackageName(), "inapp", query);
        // A non-zero code leaves the list empty, so the billingEmpty view stays shown.
        if (details.getInt("RESPONSE_CODE") != 0) {
            return;
        }
        for (String json : details.getStringArrayList("DETAILS_LIST")) {
            try {
                // Every field is read before anything is added, so an entry missing one throws, is
                // skipped, and leaves skus and items still aligned.
                JSONObject object = new JSONObject(json);
                Map<String, String> item = new HashMap<>();
                item.put("title", object.getString("title"));
                // The second line joins description and price with two spaces.
                item.put("detail", object.getString("description") + "  " + object.getString("price"));
                skus.add(object.getString("productId"));
                items.add(item);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Refreshes the list once, after all entries are added.
        adapter.notifyDataSetChanged();
    }

    /** 購入済みのアイテムを記録する */
    void restorePurchases() throws RemoteException {
        Bundle owned = service.b(3, getPackageName(), "inapp", null);
        if (owned.getInt("RESPONSE_CODE") != 0) {
            return;
        }
        for (String json : owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST")) {
            // Each owned item is stored exactly like a new purchase, rewriting its flags on every
            // connection.
            savePurchase(json);
        }
    }

    /** 購入を開始する。サービスが購入画面を返さない場合は何も記録しない */
    void purchase(String sku) {
        try {
            Bundle buy = service.a(3, getPackageName(), sku, "inapp", "");
            int response = buy.getInt("RESPONSE_CODE");
            PendingIntent pendingIntent = buy.getParcelable("BUY_INTENT");
            // Both a zero response and a pending intent are needed; otherwise the code falls
            // through to the failure toast.
            if (response == 0 && pendingIntent != null) {
                // The store's result arrives in onActivityResult with REQUEST_PURCHASE.
                startIntentSenderForResult(pendingIntent.getIntentSender(), REQUEST_PURCHASE, new Intent(), 0, 0, 0);
                return;
            }
            Logger.debug("purchase not started: response=" + response);
        } catch (RemoteException | IntentSender.SendIntentException e) {
            e.printStackTrace();
        }
        // Reached whenever the purchase did not start, whether by response code, a missing intent
        // or an exception.
        Toast.makeText(this, R.string.billing_purchase_failed, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_PURCHASE) {
            return;
        }
        // A missing RESPONSE_CODE extra reads as 0 and counts as success; the purchase data must
        // still be present.
        if (resultCode == RESULT_OK && data != null && data.getIntExtra("RESPONSE_CODE", 0) == 0
                && data.getStringExtra("INAPP_PURCHASE_DATA") != null) {
            savePurchase(data.getStringExtra("INAPP_PURCHASE_DATA"));
        } else {
            Toast.makeText(this, R.string.billing_purchase_failed, Toast.LENGTH_SHORT).show();
        }
    }

    private void savePurchase(String purchaseData) {
        try {
            JSONObject purchase = new JSONObject(purchaseData);
            String sku = purchase.getString("productId");
            // A missing purchaseState counts as 0; for example, state 1 stores false under the SKU
            // and 1 under sku + "_purchase_State".
            int state = purchase.optInt("purchaseState", 0);
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            prefs.edit().putBoolean(sku, state == 0).putInt(sku + "_purchase_State", state).apply();
            Logger.debug("purchase sku=" + sku + " state=" + state);
            // 購入状態からライセンスを判定し直す(設定画面の表示も更新される)
            new LicenseManager(this);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private final class BillingConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The service is set before loading, because loadProducts and restorePurchases both
            // call it.
            service = a.a_2.a(binder);
            try {
                loadProducts();
                // Runs after loadProducts, so a RemoteException there skips restoring as well.
                restorePurchases();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
        }
    }

    private final class ProductClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The row position indexes skus, which matches the row because both lists grow
            // together.
            Analytics.sendEvent(BillingActivity.this, logTag, "Click", skus.get(position));
            purchase(skus.get(position));
        }
    }
}
