package jp.co.tellelio.android.timelapse.settings;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/**
 * レビュー依頼ダイアログの「レビューする」ボタン選択時にストアのアプリページを開くクラス
 */
final class GoReviewClickListener implements DialogInterface.OnClickListener {
	final SettingsFragment fragment;

	GoReviewClickListener(SettingsFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// Google Playのアプリページを開く
		try {
			// The package name comes from the fragment's activity field, which must be set when
			// the button is pressed.
			fragment.startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse("market://details?id=" + fragment.activity.getPackageName())));
		} catch (ActivityNotFoundException e) {
			// ストアアプリが無い場合は何もしない
		}
	}
}
