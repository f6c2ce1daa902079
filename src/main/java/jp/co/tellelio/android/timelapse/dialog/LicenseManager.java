/*
 * Works out which license tier applies, using a stored code, in-app purchase flags and lists of
 * invitation and serial codes with expiry times, all kept in the default shared preferences. The
 * constructor loads both code lists and runs validateCode on the code saved earlier, so
 * licenseType is set once construction ends, and the is* queries compare against it. validateCode
 * also saves the code it is given and writes a status string under the upgrade key; getExpiryText
 * later reads that saved code to find the matching entry. Checks run in a fixed order and the
 * first match wins.
 */
package jp.co.tellelio.android.timelapse.dialog;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import jp.co.tellelio.android.timelapse.R;
import jp.co.tellelio.android.timelapse.inAppBilling.BillingProducts;
import jp.co.tellelio.android.timelapse.util.Logger;

/**
 * ライセンスの認証状態を管理するクラス
 */
public class LicenseManager {
    private final String tag = LicenseManager.class.getSimpleName();

    private Context context;
    public enum LicenseType {
        FREE,           // 無料版
        TRIAL,          // ライセンス有効な招待コード
        TRIAL_EXPIRE,   // ライセンス切れの招待コード
        SERIAL,         // ライセンス有効なシリアルキー
        SERIAL_EXPIRE,  // ライセンス切れのシリアルキー
        PAYED,
        UNLIMITED,      // マーケットからの従量課金
        PRO,            // PROバージョン
        LITE,           // Liteバージョン
        DEVELOP         // 開発者モード
    }
    /**
     * Every return path of validateCode assigns this, so it always reflects the latest validation;
     * the is* methods read it directly.
     */
    public LicenseType licenseType;
    /**
     * Expiry text is parsed with the pattern "yyyy/MM/dd HH:mm"; an empty or unparsable expiry
     * causes the entry to be skipped during validation.
     */
    private class CodeEntry {
        String code; // 認証コード
        String expiry; // 期限(yyyy/MM/dd HH:mm)
    }
    private final class InvitationCode extends CodeEntry {} // 招待コード
    private final class SerialCode extends CodeEntry { } // シリアルコード
    /**
     * Filled only by the constructor, in the same order as the stored "invitation_code_" indices.
     */
    private ArrayList<InvitationCode> invitationCodes = new ArrayList<>();
    private ArrayList<SerialCode> serialCodes = new ArrayList<>();
    public SharedPreferences prefs;

    /**
     * コンストラクタ
     *
     * @param context コンテキスト
     */
    public LicenseManager(final Context context) {
        this.context = context;
        // Assigned before the loops and before validateCode, because isUnlimited365, isUnlimited30
        // and isProductPurchased read this field.
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // 保存されている招待コード、シリアルコードを読込む
        for (int i = 0; i < prefs.getInt("invitation_code_size", 0); i++) {
            InvitationCode item = new InvitationCode();
            item.code = prefs.getString("invitation_code_" + i, "");
            item.expiry = prefs.getString("invitation_expire_" + i, "");
            invitationCodes.add(item);
        }
        for (int i = 0; i < prefs.getInt("serial_code_size", 0); i++) {
            SerialCode item = new SerialCode();
            item.code = prefs.getString("serial_code_" + i, "");
            item.expiry = prefs.getString("serial_expire_" + i, "");
            serialCodes.add(item);
        }
        // 保持しているコードの認証状態を調べる
        licenseType = validateCode(getStoredCode());
    }

    /**
     * 保存しているコードを読込むメソッド
     *
     * @return 保存されているコードを返す
     */
    private String getStoredCode() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The key is the upgrade key's string followed by "_code"; the result is empty when
        // nothing has been saved.
        return sharedPreferences.getString(context.getString(R.string.key_upgrade) + "_code", "");
    }

    /**
     * コードの認証状態を調べるメソッド
     * 1)開発者モードなどの固定コードを検査
     * 2)アプリ内課金の購入状態を検査
     * 3)招待コード、シリアルコードを検査
     *
     * @param newCode 新しいコード
     * @return 判定したライセンスタイプを返す
     */
    public final LicenseType validateCode(final String newCode) {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(context);
        // The code is saved first so that getExpiryText, which looks up the stored code, finds
        // this same code when the trial and serial branches build their status text; apply updates
        // the in-memory preferences at once.
        SharedPreferences.Editor editor = prefs.edit();
        // コード認証の前にコードを保存する
        editor.putString(context.getString(R.string.key_upgrade) + "_code", newCode)
                .apply();
        // 有効なライセンスを検出する
        if (newCode.equals("DEVELOP_CODE_PLACEHOLDER")) {
            // 開発者モード
            editor.putString(context.getString(R.string.key_upgrade),
                    context.getString(R.string.pro_version_status_dev)).apply();
            // Fixed codes are tested before anything else, so they override purchases and both
            // code lists; each branch stores a status string under the upgrade key.
            licenseType = LicenseType.DEVELOP;
            return licenseType;
        } else if (newCode.equals("PRO_CODE_PLACEHOLDER")) {
            // PROバージョンのパスコード
            editor.putString(context.getString(R.string.key_upgrade), context.getString(R.string.pro_version_status_dev)).apply();
            licenseType = LicenseType.PRO;
            return licenseType;
        } else if (newCode.equals("LITE_CODE_PLACEHOLDER")) {
            // Liteバージョン
            editor.putString(context.getString(R.string.key_upgrade), context.getString(R.string.pro_version_status_dev)).apply();
            licenseType = LicenseType.LITE;
            return licenseType;
        } else if (isUnlimited365() || isUnlimited30()) {
            // 365日または30日間の従量課金
            editor.putString(context.getString(R.string.key_upgrade), context.getString(R.string.pro_version_status_pro)).apply();
            // An active subscription gives UNLIMITED even when non-consumables were also bought,
            // because this test comes before countPurchases.
            licenseType = LicenseType.UNLIMITED;
            return licenseType;
        } else if (countPurchases() > 0) {
            // プロバージョンの購入
            String newValue = context.getString(R.string.pro_version_status_pro);
            editor.putString(context.getString(R.string.key_upgrade), newValue).apply();
            // One purchased non-consumable SKU is enough for PRO.
            licenseType = LicenseType.PRO;
            return licenseType;
        } else {
            // 現在時刻を記録する
            Date date = new Date();
            //招待コードを検査する
            final SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");
            // Reached only when there is no fixed code, no subscription and no purchase; the loop
            // returns at the first entry whose code matches and whose expiry parses.
            for (int i = 0; i < invitationCodes.size(); i++) {
                if (invitationCodes.get(i).code.equals(newCode)) {
                    try {
                        final Date expire = sdf
                                .parse(invitationCodes.get(i).expiry);
                        // A code is valid only strictly before its expiry minute; at the exact
                        // parsed time or later, the branch below reports TRIAL_EXPIRE.
                        if (date.getTime() < expire.getTime()) {
                            // 有効な招待コードが見つかった場合はTRIALを返す
                            Logger.debug("有効な招待コードです");
                            // The expiry text comes from getExpiryText, which finds this entry
                            // again through the code saved at the top of this method.
                            String newValue = String.format(context.getString(R.string.pro_version_status_trial), getExpiryText());
                            editor.putString(context.getString(R.string.key_upgrade), newValue).apply();
                            licenseType = LicenseType.TRIAL;
                            return licenseType;
                        } else {
                            // 有効期限切れの招待コード
                            Logger.debug("有効期限切れです");
                            // An expired invitation stores the free status string but returns
                            // TRIAL_EXPIRE, so callers can tell it apart from having no code.
                            editor.putString(context.getString(R.string.key_upgrade), context.getString(R.string.pro_version_status_free)).apply();
                            licenseType = LicenseType.TRIAL_EXPIRE;
                            return licenseType;
                        }
                    } catch (final ParseException e) {
                        // A bad expiry is only logged; the loop goes on to later entries with the
                        // same code and, if none succeeds, to the serial list.
                        e.printStackTrace();
                    }
                }
            }
            // シリアルコードを検査する
            for (int i = 0; i < serialCodes.size(); i++) {
                // Same rules as the invitation loop, reached only if no invitation entry returned,
                // so a code found in both lists is treated as an invitation.
                if (serialCodes.get(i).code.equals(newCode)) {
                    try {
                        Date expire = sdf
                                .parse(serialCodes.get(i).expiry);
                        if (date.getTime() < expire.getTime()) {
                            // 有効なシリアルコードが見つかった場合
                            Logger.debug("有効なシリアルキーです");
                            String newValue = String.format(context.getString(R.string.pro_version_status_serial), getExpiryText());
                            editor.putString(context.getString(R.string.key_upgrade), newValue).apply();
                            licenseType = LicenseType.SERIAL;
                            return licenseType;
                        } else {
                            // 有効期限切れのシリアルコード
                            Logger.debug("有効期限切れです");
                            editor.putString(context.getString(R.string.key_upgrade), context.getString(R.string.pro_version_status_free)).apply();
                            licenseType = LicenseType.SERIAL_EXPIRE;
                            return licenseType;
                        }
                    } catch (final ParseException e) {
                        e.printStackTrace();
                    }
                }
            }
            // 全てのライセンス条件にマッチしなかった場合
            Logger.debug("有効なライセンスは保持していません");
            // The fallback when nothing matched, including a code whose matching entries all had
            // unparsable expiries.
            editor.putString(context.getString(R.string.key_upgrade), context.getString(R.string.pro_version_status_free)).apply();
            licenseType = LicenseType.FREE;
            return licenseType;
        }
    }

    /**
     * 招待コード、シリアルコード、開発者モードのいずれかが有効かを答えるメソッド
     *
     * @return 有効の場合は<code>true</code>,無い場合は<code>false</code>を返す
     */
    public final boolean hasTemporaryLicense() {
        Logger.debug("code=" + getStoredCode() + " mLicenseType=" + licenseType.toString());
        // DEVELOP counts as temporary here while PRO, LITE and UNLIMITED do not; the answer
        // depends only on the last validation, not on the current time.
        return licenseType.equals(LicenseType.TRIAL)
                || licenseType.equals(LicenseType.SERIAL)
                || licenseType.equals(LicenseType.DEVELOP);
    }

    public final boolean isPro() {
        return licenseType.equals(LicenseType.PRO);
    }

    public final boolean isLite() {
        return licenseType.equals(LicenseType.LITE);
    }

    public final boolean isDevelop() {
        return licenseType.equals(LicenseType.DEVELOP);
    }

    public final boolean isSerial() {
        return licenseType.equals(LicenseType.SERIAL);
    }

    public final boolean isTrial() {
        return licenseType.equals(LicenseType.TRIAL);
    }

    /**
     * 365日間の従量課金が有効かのフラグを返す
     *
     * @return 有効の場合は<code>true</code>,有効でない場合は<code>false</code>
     */
    public final boolean isUnlimited365() {
        // True only when the flag is set and the stored purchase state is exactly 0; a missing
        // state reads as -1 and fails.
        return prefs
                .getBoolean("unlimited365", false)
                && prefs.getInt(
                "unlimited365_"
                        + "purchase_State", -1) == 0;
    }

    /**
     * 30日間の従量課金が有効かのフラグを返す
     *
     * @return 有効の場合は<code>true</code>,有効でない場合は<code>false</code>
     */
    public final boolean isUnlimited30() {
        // Same rule as isUnlimited365, using the unlimited30 keys.
        return prefs
                .getBoolean("unlimited30", false)
                && prefs.getInt(
                "unlimited30_"
                        + "purchase_State",
                -1) == 0;
    }

    public final boolean isLicensed() {
        // Unlike hasTemporaryLicense, this reads the subscription flags live from preferences and
        // includes neither PRO nor LITE; isSerial, isTrial and isDevelop use the cached type.
        return isUnlimited365() || isUnlimited30() || isSerial() || isTrial() || isDevelop();
    }

    /**
     * 有効期限を読込むメソッド
     *
     * @return 有効期限を返す
     */
    public final String getExpiryText() {
        // Stored expiries use the first pattern; the second is used only to show them again
        // outside the Japan locale.
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");
        final SimpleDateFormat format = new SimpleDateFormat("MMM d, yyyy h:mm a");
        for (int i = 0; i < invitationCodes.size(); i++) {
            // Compares against the code saved by the last validateCode call; in the Japan locale
            // the stored text is returned as it is, without parsing.
            if (invitationCodes.get(i).code.equals(getStoredCode())) {
                try {
                    String ret = invitationCodes.get(i).expiry;
                    // 日本以外の場合は英語フォーマットに変更
                    if (!Locale.JAPAN.equals(Locale.getDefault())) {
                        Date downloadDate = sdf.parse(ret);
                        if (downloadDate != null) {
                            ret = format.format(downloadDate);
                        }
                    }
                    return ret;
                } catch (final ParseException e) {
                    // 解析できない場合は次のコードを調べる
                }
            }
        }
        // Serial entries are searched only if no invitation entry returned, so a code found in
        // both lists shows the invitation expiry.
        for (int i = 0; i < serialCodes.size(); i++) {
            if (serialCodes.get(i).code.equals(getStoredCode())) {
                try {
                    String ret = serialCodes.get(i).expiry;
                    // 日本以外の場合は英語フォーマットに変更
                    if (!Locale.JAPAN.equals(Locale.getDefault())) {
                        Date downloadDate = sdf.parse(ret);
                        if (downloadDate != null) {
                            ret = format.format(downloadDate);
                        }
                    }
                    return ret;
                } catch (final ParseException e) {
                    // 解析できない場合は次のコードを調べる
                }
            }
        }
        // Null when no entry in either list matches the stored code, or when every match failed to
        // parse outside the Japan locale.
        return null; // 設定なし
    }

    /**
     * 購入済みのアプリ内アイテムの数を返す
     *
     * @return 購入済みアプリ内アイテムの数を返す。
     */
    public final int countPurchases() {
        int ret = 0;
        // Only SKUs that BillingProducts marks as non-consumable are counted, and each one with a
        // true preference under its own SKU name adds one.
        for (String sku : BillingProducts.getAllSkus()) {
            if (BillingProducts.isNonConsumable(sku)) {
                if (isProductPurchased(sku)) {
                    Logger.debug("hasPurchase=" + sku);
                    ret++;
                }
            }
        }
        return ret;
    }

    /**
     * アプリ内アイテムの名称を渡し、アプリ内アイテムを購入しているかを返す
     *
     * @param sku 購入済みかを確認するアプリ内課金アイテム
     * @return 購入済みの場合は<code>true</code>,未購入の場合は<code>false</code>を返す
     */
    public final boolean isProductPurchased(final String sku) {
        // Reads a boolean stored under the SKU string itself, so an unknown SKU returns false.
        return prefs.getBoolean(sku, false);
    }
}
