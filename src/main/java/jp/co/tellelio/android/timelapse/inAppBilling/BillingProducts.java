/*
 * Fixed list of in-app SKUs sent to the billing service. getAllSkus returns the shared array
 * itself, not a copy, so callers must not change it; BillingActivity copies it into a new list.
 */
package jp.co.tellelio.android.timelapse.inAppBilling;

/**
 * アプリ内課金アイテムの一覧
 * The unlimited SKUs are time-limited (LicenseManager reads them with their "_purchase_State");
 * the PRO version is the only non-consumable one.
 */
public final class BillingProducts {

    public static final String SKU_PRO_VERSION = "pro_version";
    public static final String SKU_UNLIMITED_30 = "unlimited30";
    public static final String SKU_UNLIMITED_365 = "unlimited365";

    private static final String[] ALL_SKUS = {SKU_PRO_VERSION, SKU_UNLIMITED_30, SKU_UNLIMITED_365};

    public static String[] getAllSkus() {
        return ALL_SKUS;
    }

    public static boolean isNonConsumable(String sku) {
        return SKU_PRO_VERSION.equals(sku);
    }
}
