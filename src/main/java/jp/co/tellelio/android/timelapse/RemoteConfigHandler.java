package jp.co.tellelio.android.timelapse;

import android.text.TextUtils;

import com.google.android.gms.d.a;
import com.google.android.gms.d.b;

import jp.co.tellelio.android.timelapse.util.Logger;
import jp.co.tellelio.android.timelapse.util.Preferences;

final class RemoteConfigHandler implements a<Void> {
	
	final MainActivity activity;
	
	RemoteConfigHandler(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void a(b<Void> task) {
		
		if (task.a()) {
			activity.remoteConfig.b();
		}
		
		// The value is read whatever the task result was.
		String val = activity.remoteConfig.a("launch_ad_interval", "configns:firebase");
	
		// 値が設定されていなければ、デフォルト値を使用する.
		if (TextUtils.isEmpty(val)) {
			Logger.debug(new StringBuilder("Remote Config(")
					.append("launch_ad_interval")
					.append(")=isEmpty").toString());
			// An empty value overwrites any stored interval with 60.
			Preferences.putInt2(activity.context, "launch_ad_interval", 60);
		}
		else {
			// A non-numeric value is ignored and the previously stored interval is kept. Negative
			// numbers are stored as they are.
			try {
				Logger.debug("Remote Config(launch_ad_interval)=" + val);
				int sec = Integer.parseInt(val);
				Preferences.putInt2(activity.context, "launch_ad_interval", sec);
			}
			catch(NumberFormatException e) {/* NOP */}
		}
	}
	
}
