/*
 * Dismisses the serial input dialog on cancel; the constructor takes the fragment but keeps no
 * reference to it.
 */
package jp.co.tellelio.android.timelapse.settings;

import android.content.DialogInterface;

/**
 * シリアル入力ダイアログの「キャンセル」ボタン選択時の処理を実行するクラス
 */
final class SerialInputCancelClickListener implements DialogInterface.OnClickListener {
	SerialInputCancelClickListener(SettingsFragment fragment) {
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
