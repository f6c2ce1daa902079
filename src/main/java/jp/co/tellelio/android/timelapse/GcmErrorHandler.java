/*
 * Handles the GCM registration error response by parsing its JSON body and logging error_code and
 * message. It only logs and changes no activity state.
 */
package jp.co.tellelio.android.timelapse;

import jp.co.tellelio.android.timelapse.api.UserUpdater;
import jp.co.tellelio.android.timelapse.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

final class GcmErrorHandler implements UserUpdater.StringCallback {
	
	final MainActivity activity;
	
	GcmErrorHandler(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onResult(String responseBody) {
        try {
            // Both keys must be present strings; otherwise JSONException skips the logging.
            JSONObject object = new JSONObject(responseBody);
            String error_code = object.getString("error_code");
            String message = object.getString("message");
            Logger.debug("GCM error_code : " + error_code);
            Logger.debug("GCM message    : " + message);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
	}

}
