/*
 * Reads the serial code typed into the dialog's EditText and passes it on to the fragment's
 * premium object.
 */
package jp.co.tellelio.android.timelapse.settings;

import android.content.DialogInterface;
import android.widget.EditText;

/**
 * シリアル入力ダイアログの「OK」ボタン選択時の処理を実行するクラス
 */
final class SerialInputOkClickListener implements DialogInterface.OnClickListener {
	final SettingsFragment fragment;
	final EditText editText;

	SerialInputOkClickListener(SettingsFragment fragment, EditText editText) {
		this.fragment = fragment;
		this.editText = editText;
	}

	/**
	 * The typed code is checked and stored by LicenseManager, which writes the new status under
	 * key_upgrade; the fragment's preference listener shows it as the Upgrade summary.
	 */
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// Leading and trailing spaces are trimmed first, so a pasted code with surrounding blanks
		// is checked as the bare code.
		fragment.premium.validateCode(editText.getText().toString().trim());
	}
}
