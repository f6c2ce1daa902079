/*
 * Wraps a billing response code; only code 0 counts as success, and every other code counts as
 * failure.
 */
package jp.co.tellelio.android.timelapse.inAppBilling.util;

/**
 * 課金サービスの応答コード(0 = BILLING_RESPONSE_RESULT_OK)
 */
public final class BillingResult {

    private final int response;

    public BillingResult(int response) {
        this.response = response;
    }

    public boolean isSuccess() {
        return response == BillingHelper.BILLING_RESPONSE_RESULT_OK;
    }
}
