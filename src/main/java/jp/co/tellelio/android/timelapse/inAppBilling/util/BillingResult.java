package jp.co.tellelio.android.timelapse.inAppBilling.util;

/**
 * 課金サービスの応答コード(0 = BILLING_RESPONSE_RESULT_OK)とメッセージ
 */
public final class BillingResult {

    private final int response;
    private final String message;

    public BillingResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public boolean isSuccess() {
        return response == BillingHelper.BILLING_RESPONSE_RESULT_OK;
    }

    @Override
    public String toString() {
        return "BillingResult: " + message + " (response: " + response + ")";
    }
}
