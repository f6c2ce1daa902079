/*
 * Tests BillingActivity against a billing service bound through StartApp.bindBillingStandIn, or
 * against no bindable service at all. After the activity opens, the main looper is drained so the
 * binding and the product query finish before the test reads the list, toasts, stored preferences
 * or LicenseManager. A held purchase is expected to end up as a per-SKU flag in default shared
 * preferences, where LicenseManager picks it up.
 */
package jp.co.tellelio.android.timelapse.inAppBilling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.view.View;

import com.a.a.a.LocalBillingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import jp.co.tellelio.android.timelapse.R;
import jp.co.tellelio.android.timelapse.StartApp;
import jp.co.tellelio.android.timelapse.dialog.LicenseManager;
import jp.co.tellelio.android.timelapse.inAppBilling.util.BillingHelper;

@RunWith(RobolectricTestRunner.class)
public class BillingActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private BillingActivity open() {
        BillingActivity activity = Robolectric.buildActivity(BillingActivity.class).setup().get();
        // Drains queued main-thread work so the binding result has reached the activity before the
        // test looks at it.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void listsProductsAndAPurchaseStaysUnpaid() {
        StartApp.bindBillingStandIn(app);
        BillingActivity billing = open();
        ListView list = billing.findViewById(R.id.billingList);
        // There is one list row per SKU, and each row's text includes its SKU.
        assertEquals(BillingProducts.getAllSkus().length, list.getAdapter().getCount());
        assertTrue(list.getAdapter().getItem(0).toString().contains(BillingProducts.getAllSkus()[0]));

        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Every row is clicked; none may start a purchase activity, and the latest toast must
            // report failure.
            list.performItemClick(null, i, i);
        }
        assertNull(shadowOf(billing).getNextStartedActivityForResult());
        assertEquals(app.getString(R.string.billing_purchase_failed), ShadowToast.getTextOfLatestToast());
        for (String sku : BillingProducts.getAllSkus()) {
            // No SKU flag is written, and the license stays FREE.
            assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean(sku, false));
        }
        assertEquals(LicenseManager.LicenseType.FREE, new LicenseManager(app).licenseType);
    }

    @Test
    public void purchaseHeldByTheServiceIsStoredForLicenseManager() {
        LocalBillingService service = StartApp.bindBillingStandIn(app);
        // Marking the SKU as owned in the service before opening makes the activity store it, so a
        // LicenseManager built afterwards sees the unlimited license.
        service.setPurchased(BillingProducts.SKU_UNLIMITED_365);
        open();
        LicenseManager license = new LicenseManager(app);
        assertTrue(license.isUnlimited365());
        assertEquals(LicenseManager.LicenseType.UNLIMITED, license.licenseType);
    }

    @Test
    public void withoutBillingServiceShowsUnavailable() {
        // Declaring the bind action unbindable makes binding fail, and the activity then shows its
        // empty view.
        shadowOf(app).declareActionUnbindable(BillingHelper.BIND_ACTION);
        BillingActivity billing = open();
        assertEquals(View.VISIBLE, billing.findViewById(R.id.billingEmpty).getVisibility());
    }
}
