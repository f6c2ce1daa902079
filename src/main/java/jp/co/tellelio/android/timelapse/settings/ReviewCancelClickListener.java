/*
 * Dismisses the review request dialog; the fragment passed to the constructor is not kept.
 */
package jp.co.tellelio.android.timelapse.settings;

import android.content.DialogInterface;

/**
 * レビュー依頼ダイアログの「キャンセル」ボタン選択時の処理を実行するクラス
 */
final class ReviewCancelClickListener implements DialogInterface.OnClickListener {
	ReviewCancelClickListener(SettingsFragment fragment) {
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
