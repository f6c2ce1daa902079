/*
 * Parses an error body handed to a UserUpdater.StringCallback as JSON and writes its two fields to
 * the debug log.
 */
package jp.co.tellelio.android.timelapse;

import jp.co.tellelio.android.timelapse.api.UserUpdater;
import jp.co.tellelio.android.timelapse.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Logs the error_code and message fields of an error response.
 */
final class TokenResendErrorCallback
        implements UserUpdater.StringCallback
{
    final MainActivity activity;

    TokenResendErrorCallback(MainActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final void onResult(String result)
    {
        try
        {
            // Both keys are required; if either is missing, or the text is not JSON, the catch
            // runs and nothing is logged.
            JSONObject json = new JSONObject(result);
            String errorCode = json.getString("error_code");
            String message = json.getString("message");
            Logger.debug("GCM error_code : " + errorCode);
            Logger.debug("GCM message    : " + message);
        }
        catch (JSONException e)
        {
            // The failure is only printed. When UserUpdater passes "" for an error with no body,
            // new JSONObject throws and this branch runs, and nothing is reported back to the
            // activity.
            e.printStackTrace();
        }
    }
}
