/*
 * Parses a server reply as JSON and logs its error_code and message fields at debug level.
 */
package jp.co.tellelio.android.timelapse;

import jp.co.tellelio.android.timelapse.api.UserUpdater;
import jp.co.tellelio.android.timelapse.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

final class GcmErrorCallback implements UserUpdater.StringCallback {

    final MainActivity activity;

    GcmErrorCallback(MainActivity mainActivity) {
        activity = mainActivity;
    }

    @Override
    public final void onResult(String result) {
        // getString throws JSONException when either key is missing or the text is not JSON; the
        // stack trace is printed and nothing else happens.
        try {
            JSONObject json = new JSONObject(result);
            String errorCode = json.getString("error_code");
            String message = json.getString("message");
            Logger.debug("GCM error_code : " + errorCode);
            Logger.debug("GCM message    : " + message);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
