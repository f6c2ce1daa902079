package jp.co.tellelio.android.timelapse;

import android.text.TextUtils;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import jp.co.tellelio.android.timelapse.util.Logger;
import jp.co.tellelio.android.timelapse.util.Preferences;

/**
 * Handles a Firebase Remote Config fetch and stores launch_ad_interval as an integer preference.
 */
final class RemoteConfigHandler implements OnCompleteListener<Void> {
	
	final MainActivity activity;
	
	RemoteConfigHandler(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onComplete(Task<Void> task) {
		
		// Fetched values are activated only on success; otherwise getString reads previously
		// activated or default values.
		if (task.isSuccessful()) {
			activity.remoteConfig.activateFetched();
		}
		
		// Reads launch_ad_interval from the firebase namespace.
		String val = activity.remoteConfig.getString("launch_ad_interval", "configns:firebase");
	
		// 値が設定されていなければ、デフォルト値を使用する.
		if (TextUtils.isEmpty(val)) {
			Logger.debug("Remote Config(" + "launch_ad_interval" + ")=isEmpty");
			// An empty value stores the fallback interval of 60.
			Preferences.putInt(activity.context, "launch_ad_interval", 60);
		}
		else {
			try {
				Logger.debug("Remote Config(launch_ad_interval)=" + val);
				// Non-numeric text throws here and is ignored, leaving the stored interval
				// unchanged. For example "abc" writes nothing, while "120" stores 120.
				int sec = Integer.parseInt(val);
				Preferences.putInt(activity.context, "launch_ad_interval", sec);
			}
			catch(NumberFormatException e) {/* NOP */}
		}
	}
	
}
