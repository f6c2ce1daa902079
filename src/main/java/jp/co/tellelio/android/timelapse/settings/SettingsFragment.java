/*
 * Builds the app's settings screen from a preferences resource and keeps what it shows in step
 * with the stored values. onCreate needs the activity that onAttach stores. It fills list entries
 * that depend on the device (save locations with free space, resolutions flagged in shared
 * preferences), sets summaries and registers this object as listener, then removes or freezes paid
 * items depending on the license state. Clicks go through onPreferenceClick by key, and stored
 * changes come back through onSharedPreferenceChanged. Choosing external storage on Lollipop or
 * later opens a folder-tree picker, whose result onActivityResult handles under request code 1000.
 */
package jp.co.tellelio.android.timelapse.settings;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v4.provider.DocumentFile;
import android.support.v7.app.AlertDialog;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.tellelio.android.timelapse.IntroduceActivity;
import jp.co.tellelio.android.timelapse.R;
import jp.co.tellelio.android.timelapse.SettingsActivity;
import jp.co.tellelio.android.timelapse.VideoGridActivity;
import jp.co.tellelio.android.timelapse.WebViewActivity;
import jp.co.tellelio.android.timelapse.dialog.DialogUtils;
import jp.co.tellelio.android.timelapse.dialog.LicenseManager;
import jp.co.tellelio.android.timelapse.config.Config;
import jp.co.tellelio.android.timelapse.util.Analytics;
import jp.co.tellelio.android.timelapse.util.AppUtils;
import jp.co.tellelio.android.timelapse.util.FilePathResolver;
import jp.co.tellelio.android.timelapse.util.Logger;
import jp.co.tellelio.android.timelapse.util.Preferences;
import jp.co.tellelio.android.timelapse.inAppBilling.BillingActivity;

/**
 * Implements both listener interfaces so that one instance can be registered with the
 * SharedPreferences and passed to each clickable Preference; all routing then happens by comparing
 * keys to string resources.
 */
public class SettingsFragment extends PreferenceFragment implements
		SharedPreferences.OnSharedPreferenceChangeListener,
		Preference.OnPreferenceClickListener {

	/**
	 * Used as the event category in the analytics call that every preference click sends.
	 */
	private static final String TAG = SettingsFragment.class.getSimpleName();

	/** 設定値を保持するSharedPreferences */
	SharedPreferences prefs;

	/** アタッチされたactivity */
	Activity activity;

	/** 表示用のリスト */
	private ArrayList<String> resolutionLabels = new ArrayList<String>();

	/** entryValuesのリスト */
	private ArrayList<String> resolutionValues = new ArrayList<String>();

	/** 有料機能のチェック用 */
	LicenseManager premium;

	/** バージョン情報用のカウンタ */
	private int tapCount = 0;

	/** フォルダ選択画面のrequestCode */
	private final int requestCode = 1000;

	/**
	 * Runs after onAttach, so the activity field is already set. The list entries are built before
	 * summaries are read, because each summary is looked up by the stored index in those same
	 * arrays. Paid items are removed at the very end, after their click listeners have already
	 * been attached.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.debug();

		// Comes from the activity stored by onAttach; the same object is later unregistered in
		// onDestroy.
		prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		premium = new LicenseManager(activity);

		// リソースからメニューを読み込み
		addPreferencesFromResource(R.xml.prefs);

		// 対応している解像度のラベルを作成
		if (prefs.getBoolean("resolution_1080P", false)) {
			// Labels are appended in the fixed order 1080p, 720p, 480p, 320p, and unflagged ones
			// are skipped. For example, if only the 720P and 480P flags are true, the labels are
			// [720p, 480p].
			resolutionLabels.add(getString(R.string.resolution_1080p));
		}
		if (prefs.getBoolean("resolution_720P", false)) {
			resolutionLabels.add(getString(R.string.resolution_720p));
		}
		if (prefs.getBoolean("resolution_480P", false)) {
			resolutionLabels.add(getString(R.string.resolution_480p));
		}
		if (prefs.getBoolean("resolution_320P", false)) {
			resolutionLabels.add(getString(R.string.resolution_320p));
		}
		// Entry values are list positions, not resolutions. With the labels [720p, 480p] the
		// values are ["0", "1"], so a stored "0" means whichever resolution comes first on this
		// device.
		for (int i = 0; i < resolutionLabels.size(); i++) {
			resolutionValues.add(String.valueOf(i));
		}

		// 登録内容にリスナー設定
		prefs.registerOnSharedPreferenceChangeListener(this);

		// >保存場所
		ListPreference saveLocationPref = (ListPreference) findPreference(getString(R.string.key_save_location));

		// The number of save locations is 1 for internal storage only, or 2 when an external SD
		// path is found.
		int objSavelocationLabel;

		// 保存先の数を取得
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			// KitKat and later detect the SD card through a context-based lookup; older releases
			// use the legacy path lookup.
			objSavelocationLabel = AppUtils.getExternalSdPath(activity) != null ? 2 : 1;
		} else {
			objSavelocationLabel = AppUtils.getLegacyExternalSdPath() != null ? 2 : 1;
		}

		// Labels and values share one length, so an entry's index is also its stored value.
		String[] savelocationLabel = new String[objSavelocationLabel];
		String[] savelocationValues = new String[objSavelocationLabel];

		// 保存先のラベルの作成
		List<String> paths = Config.getStoragePaths();

		// 保存先ラベルの指定
		if (!paths.isEmpty()) {
			// Index 0 is always internal storage and uses the first configured storage path to
			// show its free space.
			double spaceAvailable = AppUtils.getFreeSpaceGb(paths.get(0));
			savelocationLabel[0] = getString(R.string.pref_savelocation_internal_strage) + " (" + spaceAvailable + "GB)";
			savelocationValues[0] = "0";

			// Each external entry reads paths.get(i), so Config.getStoragePaths must list at least
			// as many paths as there are entries. The label comes out like "<external label>
			// (12.5GB)".
			for (int i = 1; i < objSavelocationLabel; i++) {
				if (objSavelocationLabel > 2) {
					savelocationLabel[i] = getString(R.string.pref_savelocation_external_strage) + " " + i;
				} else {
					savelocationLabel[i] = getString(R.string.pref_savelocation_external_strage);
				}
				spaceAvailable = AppUtils.getFreeSpaceGb(paths.get(i));
				savelocationLabel[i] = savelocationLabel[i] + " (" + spaceAvailable + "GB)";
				savelocationValues[i] = String.valueOf(i);
			}
		}

		// saveLocationの設定ダイアログを作成
		saveLocationPref.setEntries(savelocationLabel);
		saveLocationPref.setEntryValues(savelocationValues);

		// 設定内容の更新
		int label = Integer.parseInt(prefs.getString(saveLocationPref.getKey(), "0"));
		// The SD card chosen before is gone: saving goes back to internal storage.
		if (label >= savelocationLabel.length) { label = 0; saveLocationPref.setValue("0"); }
		// After the clamp above, the label index always lies within the entries just built.
		saveLocationPref.setSummary(savelocationLabel[label]);

		// 保存先情報を更新
		String folder = label == 0 ? prefs.getString(getString(R.string.key_movie_folder_MEM), Config.defaultMovieFolder)
				: prefs.getString(getString(R.string.key_movie_folder_SD_files), "");

		// Enablement of the folder item changes only when external storage is selected. With
		// internal storage it keeps the state set by the preferences resource.
		if (label != 0) {
			// KitKatの場合はExtSDカードの設定を許可
			if (Build.VERSION.SDK_INT == 19) {
				// On API 19 the folder can be edited directly; on Lollipop and later it is chosen
				// only through the tree picker started from onSharedPreferenceChanged.
				findPreference(getString(R.string.key_movie_folder)).setEnabled(true);
			} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				// Lollipop以降は設定を許可しない
				findPreference(getString(R.string.key_movie_folder)).setEnabled(false);
			} else {
				// JB以下の場合は最初から設定を許可
				findPreference(getString(R.string.key_movie_folder)).setEnabled(true);
			}
		}

		// 保存先リストにfolder名を設定
		findPreference(getString(R.string.key_movie_folder)).setSummary(folder);

		// 購入サイトへ移動
		Preference upgrade = findPreference(getString(R.string.key_upgrade));
		// Every item registered this way ends up in onPreferenceClick, which tells them apart by
		// key.
		upgrade.setOnPreferenceClickListener(this);

		// 紹介
		Preference introduce = findPreference(getString(R.string.key_introduce));
		introduce.setOnPreferenceClickListener(this);

		// レビュー依頼
		Preference review = findPreference(getString(R.string.key_review));
		review.setOnPreferenceClickListener(this);

		// フィードバック
		Preference feedback = findPreference(getString(R.string.key_evaluation_impressions));
		feedback.setOnPreferenceClickListener(this);

		// バージョン情報
		String version = "Version: " + AppUtils.getVersionName(activity) + "(" + AppUtils.getVersionCode(activity) + ")";
		// Shown as, for example, "Version: 1.2.3(205)". The same item also counts taps for the
		// serial-input dialog.
		findPreference(getString(R.string.key_version_information)).setSummary(version);
		findPreference(getString(R.string.key_version_information)).setOnPreferenceClickListener(this);

		// 企業情報
		findPreference(getString(R.string.key_company_information)).setOnPreferenceClickListener(this);

		// オープンソースライセンス
		findPreference(getString(R.string.key_licence_information)).setOnPreferenceClickListener(this);

		// 動画一覧
		findPreference(getString(R.string.key_video_list)).setOnPreferenceClickListener(this);

		// アプリのアップデート
		findPreference(getString(R.string.key_app_update)).setOnPreferenceClickListener(this);

		// アプリの使い方
		findPreference(getString(R.string.key_app_start_guide)).setOnPreferenceClickListener(this);

		// アプリのおすすめ
		findPreference(getString(R.string.key_recommend_app)).setOnPreferenceClickListener(this);

		// 動画の画質
		findPreference(getString(R.string.key_video_quality)).setOnPreferenceClickListener(this);

		// 写真を元データを保存
		findPreference(getString(R.string.key_save_original_data)).setOnPreferenceClickListener(this);

		// 手ぶれ補正
		findPreference(getString(R.string.key_image_stabilization)).setOnPreferenceClickListener(this);

		// 解像度
		findPreference(getString(R.string.key_capture_setting_resolution2))
				.setOnPreferenceClickListener(this);

		// The Shutter sound
		findPreference(getString(R.string.key_shutter_sound)).setOnPreferenceClickListener(this);

		// The Off-timer
		findPreference(getString(R.string.key_use_offtimer)).setOnPreferenceClickListener(this);

		// サポータへ移動
		findPreference(getString(R.string.key_supporters)).setOnPreferenceClickListener(this);

		// 解像度選択ボックスのセクションを生成
		ListPreference resolutionList = (ListPreference) findPreference(getString(R.string.key_capture_setting_resolution2));

		// リストにエントリを追加

		CharSequence[] labels = resolutionLabels.toArray(new CharSequence[resolutionLabels.size()]);
		// Entries and entry values have the same length because values were generated from the
		// label count.
		CharSequence[] values = resolutionValues.toArray(new CharSequence[resolutionValues.size()]);

		// The entries cover only the resolutions flagged for this device, so stored indexes refer
		// to this filtered list.
		resolutionList.setEntries(labels);
		resolutionList.setEntryValues(values);

		// 設定内容の更新
		// SharedPreferencesでデータがある（アプリがアップデートで消されていなければ）
		// 指定されたキーの値が返る。無ければ0番目。
		label = Integer.parseInt(prefs.getString(resolutionList.getKey(), "0"));

		// 選択内容と端末変更後の処理
		if (label >= resolutionLabels.size()) {
			// 端末変更後の処理
			label = resolutionValues.size() - 1;
		}
		// No resolution flag stored (label -1): no summary.
		resolutionList.setSummary(label >= 0 ? resolutionLabels.get(label) : null);

		// >Ontimer
		CheckBoxPreference checkBoxPreference = (CheckBoxPreference) findPreference(getString(R.string.key_use_ontimer));
		// The on-timer value item is enabled only while its checkbox is checked;
		// onSharedPreferenceChanged keeps this link when the box changes.
		Boolean isOnTimer = prefs.getBoolean(checkBoxPreference.getKey(), false);
		checkBoxPreference.setChecked(isOnTimer);
		findPreference(getString(R.string.key_capture_setting_ontimer)).setEnabled(isOnTimer);

		Preference ontimer = findPreference(getString(R.string.key_capture_setting_ontimer));
		// Shows the stored time string, or "00:00:05" when none is stored.
		ontimer.setSummary(prefs.getString(ontimer.getKey(), "00:00:05"));

		// >Offtimer
		checkBoxPreference = (CheckBoxPreference) findPreference(getString(R.string.key_use_offtimer));
		// With paid features the stored checkbox state is restored. Without them the box is forced
		// off and the off-timer value item is disabled.
		if (hasPaidFeatures()) {
			isOnTimer = prefs.getBoolean(checkBoxPreference.getKey(), false);
			checkBoxPreference.setChecked(isOnTimer);

			checkBoxPreference = (CheckBoxPreference) findPreference(getString(R.string.key_use_offtimer));
			checkBoxPreference.setChecked(isOnTimer);

			findPreference(getString(R.string.key_capture_setting_offtimer)).setEnabled(
					isOnTimer);

		} else {
			// setChecked also persists the value, so for a free user the stored off-timer flag
			// becomes false as well.
			checkBoxPreference.setChecked(false);

			checkBoxPreference = (CheckBoxPreference) findPreference(getString(R.string.key_use_offtimer));
			checkBoxPreference.setChecked(false);

			findPreference(getString(R.string.key_capture_setting_offtimer)).setEnabled(
					false);
		}

		Preference offtimer = findPreference(getString(R.string.key_capture_setting_offtimer));
		// Shows the stored time string, or "00:05:00" when none is stored.
		offtimer.setSummary(prefs.getString(offtimer.getKey(), "00:05:00"));

		// >Save a copy of original image
		checkBoxPreference = (CheckBoxPreference) findPreference(getString(R.string.key_save_original_data));
		if (hasPaidFeatures()) {
			// Defaults to true here when no value is stored, unlike the other paid checkboxes,
			// which default to false.
			Boolean isSaveOriginalData = prefs.getBoolean(
					checkBoxPreference.getKey(), true);
			checkBoxPreference.setChecked(isSaveOriginalData);

			checkBoxPreference = (CheckBoxPreference) findPreference(getString(R.string.key_save_original_data));
			checkBoxPreference.setChecked(isSaveOriginalData);

		} else {
			checkBoxPreference.setChecked(false);

			checkBoxPreference = (CheckBoxPreference) findPreference(getString(R.string.key_save_original_data));
			checkBoxPreference.setChecked(false);
		}

		// 企業名
		findPreference(getString(R.string.key_company_information)).setSummary(getString(R.string.corporate_name));

		// >購入状態
		Preference purchase = findPreference(getString(R.string.key_upgrade));
		// The purchase status text is stored under the upgrade key itself; a free-status string is
		// shown when nothing is stored.
		purchase.setSummary(prefs.getString(purchase.getKey(),
				getString(R.string.pro_version_status_free)));

		// >アプリ情報
		Preference apppref = findPreference(getString(R.string.key_app_update));

		// 203 is used when no latest version code is stored. The summary says an update exists
		// only when this code is greater than the installed one: for example, stored 210 against
		// installed 205 shows the update message, and 205 against 205 shows the latest-version
		// message.
		int availableCOde = prefs.getInt("app_version_code", 203);
		Logger.debug("availableCOde:" + availableCOde);

		int nowCode = AppUtils.getVersionCode(activity);

		// 現在のバージョンと最新バージョンの比較
		if (availableCOde > nowCode) {
			apppref.setSummary(R.string.pref_app_update_msg_available_version);
		} else {
			apppref.setSummary(R.string.pref_app_update_msg_latest_version);
		}
		Logger.debug("availableCode:" + availableCOde + " nowCode:" + nowCode);

		// >Ischutter sound
		checkBoxPreference = (CheckBoxPreference) findPreference(getString(R.string.key_shutter_sound));
		// Same pattern as the off-timer: stored state for paid users, forced and persisted
		// unchecked for others.
		if (hasPaidFeatures()) {
			Boolean isPlaySound = prefs
					.getBoolean(checkBoxPreference.getKey(), false);
			checkBoxPreference.setChecked(isPlaySound);

			checkBoxPreference = (CheckBoxPreference) findPreference(getString(R.string.key_shutter_sound));
			checkBoxPreference.setChecked(isPlaySound);

		} else {
			checkBoxPreference.setChecked(false);

			checkBoxPreference = (CheckBoxPreference) findPreference(getString(R.string.key_shutter_sound));
			checkBoxPreference.setChecked(false);
		}

		// >isRemoteShutter
		checkBoxPreference = (CheckBoxPreference) findPreference(getString(R.string.key_remote_shutter));
		// Remote shutter has no license check and defaults to checked.
		Boolean isRemoteShutter = prefs.getBoolean(checkBoxPreference.getKey(),
				true);
		checkBoxPreference.setChecked(isRemoteShutter);

		checkBoxPreference = (CheckBoxPreference) findPreference(getString(R.string.key_remote_shutter));
		checkBoxPreference.setChecked(isRemoteShutter);

		// >volume button
		ListPreference volumeKey = (ListPreference) findPreference(getString(R.string.key_volume_key));
		// The stored string is parsed as an index into the volume-key label array, defaulting to
		// "0", so the stored value must be a valid position in that array.
		TypedArray volumeKeyLabels = getResources().obtainTypedArray(R.array.entries_volume_key);
		volumeKey.setSummary(volumeKeyLabels
				.getString(Integer.parseInt(prefs.getString(volumeKey.getKey(), "0"))));
		volumeKeyLabels.recycle();

		// >Movie quality
		ListPreference movieQuality = (ListPreference) findPreference(getString(R.string.key_video_quality));
		TypedArray qualityLabels = getResources().obtainTypedArray(R.array.entries_video_quality);
		// Quality defaults to index 1. Index 0 is the tier that onSharedPreferenceChanged keeps
		// from unlicensed users.
		int id = Integer.parseInt(prefs.getString(movieQuality.getKey(), "1"));
		movieQuality.setSummary(qualityLabels.getString(id));
		qualityLabels.recycle();

		// >Lite版・Pro版の場合
		if (premium.isLite() || premium.isPro()) {

			// **Removes Pro/Timelapse2 upgrade preference
			if (AppUtils.getAppPackageName(activity).contains("pro")
					|| AppUtils.getAppPackageName(activity).contains("timelapse2"))
				getPreferenceScreen().removePreference(
						getPreferenceManager().findPreference(
								getString(R.string.key_upgrade)));

			// Removes folder save original
			PreferenceCategory folderCategory = (PreferenceCategory) findPreference(getString(R.string.key_category_folder));
			// Lite and Pro both lose the save-original item, while the checks above still treat it
			// as a paid feature.
			folderCategory.removePreference(getPreferenceManager()
					.findPreference(getString(R.string.key_save_original_data)));

			// Lite additionally loses the save location, folder and resolution choices, so those
			// keep whatever values are already stored.
			if (premium.isLite()) {
				// Removes Save Location, Save Folder
				folderCategory.removePreference(getPreferenceManager()
						.findPreference(getString(R.string.key_save_location)));
				folderCategory.removePreference(getPreferenceManager()
						.findPreference(getString(R.string.key_movie_folder)));
				// Selecting resolution is not allowed
				folderCategory.removePreference(getPreferenceManager()
						.findPreference(getString(R.string.key_capture_setting_resolution2)));
			}

			// Removes image stabilization from capture settings
			PreferenceCategory captureCategory = (PreferenceCategory) findPreference(getString(R.string.key_category_capture_setting));
			// Image stabilization is removed for both Lite and Pro.
			captureCategory.removePreference(getPreferenceManager().findPreference(
					getString(R.string.key_image_stabilization)));

			// Lite also loses the volume-key, shutter-sound and both timer items, so none of them
			// can be reached from this screen.
			if (premium.isLite()) {
				// Removes: Volume key, Shutter sound settings, ON/OFF timer
				captureCategory.removePreference(getPreferenceManager().findPreference(
						getString(R.string.key_volume_key)));
				captureCategory.removePreference(getPreferenceManager().findPreference(
						getString(R.string.key_shutter_sound)));
				captureCategory.removePreference(getPreferenceManager().findPreference(
						getString(R.string.key_use_ontimer)));
				captureCategory.removePreference(getPreferenceManager().findPreference(
						getString(R.string.key_capture_setting_ontimer)));
				captureCategory.removePreference(getPreferenceManager().findPreference(
						getString(R.string.key_use_offtimer)));
				captureCategory.removePreference(getPreferenceManager().findPreference(
						getString(R.string.key_capture_setting_offtimer)));
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Stores the activity that onCreate and the handlers use as context; it must run before
	 * onCreate.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
	}

	/**
	 * Pairs with the registration in onCreate so that no change callbacks reach this fragment
	 * after it is destroyed.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		prefs.unregisterOnSharedPreferenceChangeListener(this);
	}

	/**
	 * Compares the clicked key against each string resource in turn; at most one branch runs.
	 * Every path reaches the final return false, so the click is never reported as consumed.
	 */
	@Override
	public boolean onPreferenceClick(final Preference preference) {

		// Each click sends one analytics event whose label is the clicked key.
		Logger.debug("key=" + preference.getKey());
		//　解析情報
		Analytics.sendEvent(activity, TAG, "click", preference.getKey());

		// レビューへ移動
		if (preference.getKey().equals(getString(R.string.key_review))) {
			// The dialog's buttons are handled by listener classes built with this fragment.
			View view = LayoutInflater.from(activity).inflate(R.layout.dialog_request_review, null);
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(getString(R.string.pref_more_review));
			builder.setCancelable(true).setPositiveButton(getString(R.string.pref_more_go_review), new GoReviewClickListener(this)).setNegativeButton(R.string.common_cancel, new ReviewCancelClickListener(this));
			builder.setView(view);
			AlertDialog dialog = builder.create();
			dialog.show();

		} else if (preference.getKey().equals(getString(R.string.key_introduce))) {
			// The welcome URL comes from preferences and is empty when none is stored; invoker 1
			// marks the launch as coming from settings.
			Intent i = new Intent();
			i.setClass(activity, IntroduceActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
			i.putExtra("link_url", prefs.getString("welcome_site", ""));
			i.putExtra("invoker", 1);
			startActivity(i);

		} else if (preference.getKey().equals(getString(R.string.key_evaluation_impressions))) {

			// ACTION_SENDTO with a mailto URI limits the chooser to mail apps. The body collects
			// app version, device, display and storage details.
			Intent intent = new Intent(Intent.ACTION_SENDTO);
			intent.setData(Uri.parse("mailto:support@mail.example"));
			intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name) + " Feedback");

			StringBuilder feedbackStr = new StringBuilder();
			feedbackStr.append("Add a comment here\n\n\n");
			feedbackStr.append(getString(R.string.app_name) + " v" + AppUtils.getVersionName(activity) + " (" + AppUtils.getVersionCode(activity) + ")\n\n");
			feedbackStr.append("[Device info]\n");
			feedbackStr.append("Device information will be used to resolve your issue.\n");
			feedbackStr.append("MODEL:" + Build.MANUFACTURER + " " + Build.MODEL + "\n");
			feedbackStr.append("OS:" + Build.VERSION.RELEASE + "\n");
			feedbackStr.append("ABI:" + Build.CPU_ABI + "\n");

			// Screen size in pixels comes from the activity's default display; density comes from
			// the fragment's resources.
			Display disp = activity.getWindowManager().getDefaultDisplay();
			Point size = new Point();
			disp.getSize(size);

			Resources resource = this.getResources();
			int dpi = resource.getDisplayMetrics().densityDpi;
			float density = resource.getDisplayMetrics().density;

			feedbackStr.append("DISPLAY:" + size.x + "x" + size.y + "\n");
			feedbackStr.append("DENSITY:" + dpi + "dpi(" + density + ")\n");

			// Free and total space are reported for the folder currently used for saving.
			String path = SettingsActivity.getSaveFolder(activity);
			feedbackStr.append("SAVE LOCATION:" + path + "\n");
			feedbackStr.append("STORAGE FREE:" + AppUtils.getFreeSpaceGb(path) + "(GB)\n");
			feedbackStr.append("STORAGE TOTAL:" + AppUtils.getTotalSpaceGb(path) + "(GB)\n");
			// The stored push token is appended last, or an empty line when none is stored.
			feedbackStr.append(
					prefs.getString("push_token", "") + "\n\n");

			// Only this mail launch is guarded; with no mail app installed the exception is
			// swallowed and nothing is shown.
			try {
				intent.putExtra(Intent.EXTRA_TEXT, feedbackStr.toString());
				startActivity(intent);

			} catch (ActivityNotFoundException e) {
				// メールアプリが無い場合は何もしない
			}

		} else if (preference.getKey().equals(getString(R.string.key_company_information))) {
			Uri uri = Uri.parse("http://www.company.example/");
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);

		} else if (preference.getKey().equals(getString(R.string.key_video_list))) {
			startActivity(new Intent().setClass(activity, VideoGridActivity.class));

		} else if (preference.getKey().equals(getString(R.string.key_upgrade))) {
			startActivity(new Intent().setClass(activity, BillingActivity.class));

		} else if (preference.getKey().equals(getString(R.string.key_licence_information))) {
			// The license text is a bundled HTML asset shown in a WebView inside a plain dialog.
			final WebView webView = new WebView(activity);
			webView.loadUrl("file:///android_asset/licenses.html");

			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setView(webView).setTitle(R.string.open_source_licence);

			AlertDialog dig = builder.create();
			dig.show();

		} else if (preference.getKey().equals(getString(R.string.key_capture_setting_resolution2))) {
			// 解像度は変更時に処理する

		} else if (preference.getKey().equals(getString(R.string.key_app_update))) {

			// 更新が可能ならGooglePlayへ移動
			if (AppUtils.canOpenStore(activity)) {
				// The store page is opened only when AppUtils reports that a store can be opened;
				// otherwise the click does nothing.
				Uri uri = Uri.parse("market://details?id=" + activity.getPackageName());
				startActivity(new Intent(Intent.ACTION_VIEW, uri));
			}

		} else if (preference.getKey().equals(getString(R.string.key_app_start_guide))) {
			Intent i = new Intent();
			i.setClass(activity, WebViewActivity.class);
			// create_mode selects what WebViewActivity shows: 0 here, 1 for the supporters page
			// below.
			i.putExtra("create_mode", 0);
			i.putExtra("invoker", 1); // From application setting
			startActivity(i);

		} else if (preference.getKey().equals(getString(R.string.key_recommend_app))) {
			String body = getString(R.string.pref_more_recommend_message);
			Intent i = new Intent(Intent.ACTION_SEND);
			i.setType("text/plain");
			i.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.pref_more_recommend_title));
			// The shared text is the localized message followed directly by the store URL for this
			// package.
			i.putExtra(Intent.EXTRA_TEXT, body + "https://play.google.com/store/apps/details?id=" + activity.getPackageName());
			startActivity(i);

		} else if (preference.getKey().equals(getString(R.string.key_version_information))) {
			// 4秒以内に8回タップするとシリアル入力ダイアログを表示
			if (tapCount == 0) {
				// The first tap starts a 4000 ms timer that sets the count back to zero, so all
				// eight taps must fall inside that window measured from the first tap.
				new Timer().schedule(new ResetTapCountTask(), 4000);
			}

			// tapCount is 7 on the eighth tap, before the increment below. For example, taps 1
			// through 7 raise it to 7 and tap 8 opens the dialog. Later taps within the same
			// window do not reopen it, because the count is then above 7.
			if (tapCount == 7) {
				View view = LayoutInflater.from(activity).inflate(R.layout.dialog_serial_input, null);

				// Pre-fills any serial saved earlier so that it can be edited instead of retyped.
				String serial = prefs.getString("key_upgrade_code", "");
				final EditText editText = (EditText) view.findViewById(R.id.serial_inputView);
				editText.setText(serial);

				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setView(view);
				builder.setTitle(R.string.pro_version_dialog_button_neutral);
				builder.setPositiveButton(R.string.common_ok, new SerialInputOkClickListener(this, editText));
				builder.setNegativeButton(R.string.common_cancel, new SerialInputCancelClickListener(this));
				// Not cancelable, so the dialog closes only through its OK or Cancel button.
				builder.setCancelable(false);
				builder.show();
			}
			tapCount++;

		} else if (preference.getKey().equals(getString(R.string.key_shutter_sound))) {
			// 有料機能が無い場合
			if (!hasPaidFeatures()) {
				//the check box is freezed
				CheckBoxPreference checkBoxPreference = (CheckBoxPreference) findPreference(getString(R.string.key_shutter_sound));
				checkBoxPreference.setChecked(false);

				checkBoxPreference = (CheckBoxPreference) findPreference(getString(R.string.key_shutter_sound));
				checkBoxPreference.setChecked(false);

				DialogUtils.showPurchaseInfoDialog(activity, R.string.pref_shutter_sound);
			}
		} else if (preference.getKey().equals(getString(R.string.key_use_offtimer))) {
			// 有料機能が無い場合
			if (!hasPaidFeatures() == true) {
				//the check box is freezed
				CheckBoxPreference checkBoxPreference = (CheckBoxPreference) findPreference(getString(R.string.key_use_offtimer));
				checkBoxPreference.setChecked(false);

				checkBoxPreference = (CheckBoxPreference) findPreference(getString(R.string.key_use_offtimer));
				checkBoxPreference.setChecked(false);

				DialogUtils.showPurchaseInfoDialog(activity, R.string.pref_timer_use_offtimer);
			}
		} else if (preference.getKey().equals(getString(R.string.key_save_original_data))) {
			//the check box is freezed
			CheckBoxPreference checkBoxPreference = (CheckBoxPreference) findPreference(getString(R.string.key_save_original_data));
			checkBoxPreference.setChecked(false);

			checkBoxPreference = (CheckBoxPreference) findPreference(getString(R.string.key_save_original_data));
			checkBoxPreference.setChecked(false);

			DialogUtils.showComingSoonDialog(activity, R.string.pref_save_original_data);

		} else if (preference.getKey().equals(getString(R.string.key_supporters))) {
			final Intent i = new Intent();
			i.setClass(activity, WebViewActivity.class);
			// The supporters page URL is taken from preferences and passed as the intent data.
			i.setData(Uri.parse(prefs.getString("supporters_site", "")));
			i.putExtra("create_mode", 1); // Supporters
			i.putExtra("invoker", 1); // From application setting
			startActivity(i);

		} else if (preference.getKey().equals(getString(R.string.key_image_stabilization))) {
			// Image stabilization only shows a coming-soon dialog and stores nothing.
			DialogUtils.showComingSoonDialog(activity, R.string.pref_image_stabilization);

		}
		return false;
	}

	/**
	 * Handles only request code 1000, the folder-tree picker started in onSharedPreferenceChanged.
	 * Other codes and results are ignored.
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT)
	@Override
	public void onActivityResult(int requestCode, int resultCode,
			Intent resultData) {
		if (requestCode == 1000
				&& resultCode == Activity.RESULT_OK) {
			// The persistable read and write grant keeps access to the picked tree after the app
			// restarts.
			Uri treeUri = resultData.getData();
			getActivity()
					.getContentResolver()
					.takePersistableUriPermission(
							treeUri,
							Intent.FLAG_GRANT_READ_URI_PERMISSION
							| Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			Logger.debug("treeUri : " + treeUri);
			DocumentFile pickedDir
					= DocumentFile.fromTreeUri(getActivity(), treeUri);

			// "EasyLapse"フォルダが既に存在しているかどうかチェック
			// 新しいURIを作成して定数フォルダ名を指定、該当URI(次のレベル)を見つける
			// 存在していたらそこを保存場所に設定して終了
			DocumentFile folder = pickedDir.findFile("EasyLapse");

			// uri2が存在してなかったら...
			if (folder == null) {
				// フォルダを自分たちの手で作成する
				folder = pickedDir.createDirectory("EasyLapse");
			}
			// The folder could not be made in the picked tree: handled as if nothing was picked.
			if (folder == null) {
				// Re-entering with RESULT_CANCELED runs the branch below. That branch falls back
				// to internal storage only if no SD folder path was stored earlier.
				onActivityResult(requestCode, Activity.RESULT_CANCELED, resultData);
				return;
			}

			Logger.debug("uri          :" + folder.getUri());

			// Two values are stored: the document-tree URI under its own key, and the resolved
			// file path under the SD folder key, which the summary and the cancel branch read.
			Preferences.putString(activity,
					getString(R.string.key_movie_folder_SD_files_tree_uri),
					folder.getUri().toString());

			String path = FilePathResolver.getPath(activity, folder.getUri());
			Preference pref = findPreference(getString(R.string.key_movie_folder));
			pref.setSummary(path);

			// SAVE  LOCATION が設定された場合はそのパスを保存する
			Preferences.putString(activity,
					getString(R.string.key_movie_folder_SD_files), path);

		} else if (requestCode == 1000
				&& resultCode == Activity.RESULT_CANCELED) {
			// if canceled on SdCard save location setting on App Settings Screen
			// No SD folder was ever picked: saving stays on internal storage.
			if (prefs.getString(getString(R.string.key_movie_folder_SD_files), "").isEmpty()) {
				((ListPreference) findPreference(getString(R.string.key_save_location))).setValue("0");
			}
			// Read after the possible reset above, so the summary reflects the location that is
			// actually in effect.
			final int saveLocation = SettingsActivity.getSaveLocation(activity);
			String path;

			if (saveLocation == 0) {
				path = prefs.getString(getString(R.string.key_movie_folder_MEM), Config.defaultMovieFolder);

			} else {
				path = prefs.getString(getString(R.string.key_movie_folder_SD_files), "");
			}
			Preference pref = findPreference(getString(R.string.key_movie_folder));
			pref.setSummary(path);
		}
	}

	/**
	 * The new value is read from the full map, because its type varies by key. findPreference(key)
	 * is used only by the branches whose keys have an item on this screen.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {

		// 変更結果の取得
		Map<String, ?> map = sharedPreferences.getAll();
		Object object = map.get(key);

		Preference pref = findPreference(key);
		if (key.equals(getString(R.string.key_save_location))) {

			// Rebuilds the same location labels as onCreate, so that the new index maps to
			// identical text.
			int objSavelocationLabel;

			// 保存先の数を取得
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				objSavelocationLabel = AppUtils.getExternalSdPath(activity) != null ? 2 : 1;
			} else {
				objSavelocationLabel = AppUtils.getLegacyExternalSdPath() != null ? 2 : 1;
			}

			String[] savelocationLabel = new String[objSavelocationLabel];


			List<String> paths = Config.getStoragePaths();
			// Unlike onCreate, this lookup has no empty-list check; the storage path list must
			// hold at least one entry.
			double space = AppUtils.getFreeSpaceGb(paths.get(0));
			savelocationLabel[0] = getString(R.string.pref_savelocation_internal_strage) + " (" + space + "GB)";

			for (int i = 1; i < objSavelocationLabel; i++) {
				if (objSavelocationLabel > 2) {
					savelocationLabel[i] = getString(R.string.pref_savelocation_external_strage) + " " + i;
				} else {
					savelocationLabel[i] = getString(R.string.pref_savelocation_external_strage);
				}
				space = AppUtils.getFreeSpaceGb(paths.get(i));
				savelocationLabel[i] = savelocationLabel[i] + " (" + space + "GB)";
			}

			// 設定内容の更新
			int position = Integer.parseInt((String) object);
			pref.setSummary(savelocationLabel[position]);

			String path;

			// Choosing internal storage always re-enables folder editing and shows that location's
			// own stored folder.
			if (position == 0) {
				findPreference(getString(R.string.key_movie_folder)).setEnabled(true);

				// 保存先情報を取得、表示
				path = prefs.getString(getString(R.string.key_movie_folder_MEM), Config.defaultMovieFolder);

			} else {
				// KitKatの場合はSDカードへの保存についての注意を表示
				if (Build.VERSION.SDK_INT == 19) {
					// Below API 19 neither branch runs, and the folder item stays as it was.
					DialogUtils.showCautionDialog(activity, R.string.caution_save_to_sdcard, R.string.caution_agree);
				} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					// LLの場合は設定を許可しない(保存先UIを表示する)
					startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), 1000);
					findPreference(getString(R.string.key_movie_folder)).setEnabled(false);
				}
				// 保存先情報を取得、表示
				path = SettingsActivity.getSaveFolder(activity);
			}
			findPreference(getString(R.string.key_movie_folder)).setSummary(path);

		} else if (key.equals(getString(R.string.key_movie_folder))) {
			// Each location keeps its own folder: the new value is copied into the internal or SD
			// key, depending on the location selected now.
			int position = Integer.parseInt((String) prefs.getString(getString(R.string.key_save_location), "0"));

			if (position == 0) {
				prefs.edit().putString(getString(R.string.key_movie_folder_MEM), (String) object).apply();
			} else {
				prefs.edit().putString(getString(R.string.key_movie_folder_SD_files), (String) object).apply();
			}
			pref.setSummary((String) object);

		} else if (key.equals(getString(R.string.key_capture_setting_resolution2))) {

			// 設定内容の更新
			pref.setSummary(resolutionLabels.get(Integer.parseInt((String) object)));
			// The caution is chosen by comparing label text, because the stored index does not
			// identify a fixed resolution.
			if (resolutionLabels.get(Integer.parseInt((String) object)).equals(
							getString(R.string.resolution_1080p))) {
				DialogUtils.showCautionDialog(activity, R.string.caution_info_1080P, R.string.common_ok);
			}
		} else if (key.equals(getString(R.string.key_use_ontimer))) {
			// On Timerが無効の時はdisabledにする
			Boolean isOnTimer = (Boolean) map.get(getString(R.string.key_use_ontimer));
			// The on-timer value item follows its checkbox.
			findPreference(getString(R.string.key_capture_setting_ontimer)).setEnabled(isOnTimer);

		} else if (key.equals(getString(R.string.key_capture_setting_ontimer))) {
			pref.setSummary((String) map.get(getString(R.string.key_capture_setting_ontimer)));

		} else if (key.equals(getString(R.string.key_use_offtimer))) {
			// Off Timerが無効の時はdisabledにする
			Boolean isOnTimer = (Boolean) map.get(getString(R.string.key_use_offtimer));
			// The off-timer value item follows its checkbox.
			findPreference(getString(R.string.key_capture_setting_offtimer)).setEnabled(isOnTimer);

		} else if (key.equals(getString(R.string.key_capture_setting_offtimer))) {
			pref.setSummary((String) map.get(getString(R.string.key_capture_setting_offtimer)));

		} else if (key.equals(getString(R.string.key_upgrade))) {
			// >購入状態
			pref.setSummary((String) map.get(getString(R.string.key_upgrade)));

		} else if (key.equals(getString(R.string.key_volume_key))) {
			ListPreference volumeKey = (ListPreference) findPreference(getString(R.string.key_volume_key));
			// Maps the stored index to its label as in onCreate; the array is recycled after use.
			TypedArray volumeKeyLabels = getResources().obtainTypedArray(R.array.entries_volume_key);
			volumeKey.setSummary(volumeKeyLabels.getString(Integer.parseInt(((String) map.get(getString(R.string.key_volume_key))))));
			volumeKeyLabels.recycle();

		} else if (key.equals(getString(R.string.key_video_quality))) {
			// Movie quality preference change
			ListPreference movieQuality = (ListPreference) findPreference(getString(R.string.key_video_quality));
			TypedArray qualityLabels = getResources().obtainTypedArray(R.array.entries_video_quality);
			// With a license, index 0 is accepted and triggers a caution about very high quality.
			// Without one, a choice of 0 is replaced by index 1 and a purchase prompt is shown.
			// For example, a free user who picks entry 0 ends up with entry 1 selected and shown.
			int id = Integer.parseInt(((String) map.get(getString(R.string.key_video_quality))));

			// check if Licenced
			if (hasPaidFeatures()) {
				movieQuality.setSummary(qualityLabels.getString(id));
				if (id == 0) DialogUtils.showCautionDialog(activity, R.string.caution_info_video_quality_very_high, R.string.common_ok);

			} else if (id <= 0) {// not Licenced
				// the highest quality is locked. So set for medium selection
				id = 1;
				movieQuality.setValueIndex(1);
				DialogUtils.showPurchaseInfoDialog(activity, R.string.pref_movie_quality);
			}
			movieQuality.setSummary(qualityLabels.getString(id));
			qualityLabels.recycle();
		}

	}

	/**
	 * Counts as paid if any one holds: Lite or Pro build, license, temporary license, or at least
	 * one recorded purchase.
	 */
	private boolean hasPaidFeatures() {
		return (premium.isLite()
				|| premium.isPro()
				|| premium.isLicensed()
				|| premium.hasTemporaryLicense()
				|| (premium.countPurchases() > 0));
	}

	/**
	 * Runs on the Timer's own thread once, 4 seconds after the first version tap, and sets the
	 * counter to zero so that the next tap starts a new window. Each window creates a new Timer.
	 */
	private final class ResetTapCountTask extends TimerTask {
		private ResetTapCountTask() {
		}

		@Override
		public final void run() {
			tapCount = 0;
		}
	}
}
