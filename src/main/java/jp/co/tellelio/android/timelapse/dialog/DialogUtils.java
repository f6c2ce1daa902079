/*
 * Static helpers that inflate a layout, wrap it in an AlertDialog and show it at once, tying each
 * button to its own click listener. The caution helper turns resource IDs into strings and passes
 * them to the common builder, which adds a button only when its label is non-empty. The
 * purchase-info dialog also reads sale flags from the default shared preferences to decide whether
 * its sale badge is visible.
 */
package jp.co.tellelio.android.timelapse.dialog;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import jp.co.tellelio.android.timelapse.R;

/**
 * 各種ダイアログを生成するクラス
 */
public final class DialogUtils {

    /**
     * PROバージョンの案内ダイアログを表示する
     * 
     * @param context コンテキスト
     */
    public static void showGetProDialog(final Context context) {
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View view = layoutInflater.inflate(R.layout.dialog_get_proversion, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(view);
        builder.setTitle(context.getString(R.string.menu_add_music));
        builder.setPositiveButton(context.getString(R.string.common_confirmation), new GetProConfirmClickListener(context)).show();
    }

    /**
     * 近日公開ダイアログをリソースファイルのテキストを元にして生成する
     * 
     * @param context コンテキスト
     * @param titleResourceID 見出しのリソースID
     */
    public static void showComingSoonDialog(final Context context, final int titleResourceID) {
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View view = layoutInflater.inflate(R.layout.dialog_coming_soon, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(view);
        builder.setTitle(context.getString(titleResourceID));
        builder.setPositiveButton(context.getString(R.string.common_close), new ComingSoonCloseClickListener()).show();
    }

    /**
     * リソースファイルに記載されているテキストを元にして、購入ボタン付きの情報ダイアログを生成する
     * 
     * @param context コンテキスト
     * @param titleResourceID 見出しのリソースID
     */
    public static void showPurchaseInfoDialog(final Context context, final int titleResourceID) {
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View view = layoutInflater.inflate(R.layout.dialog_info_with_purchase, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(titleResourceID));
        builder.setView(view);
        builder.setPositiveButton(context.getString(R.string.common_close), new PurchaseInfoCloseClickListener()).show();
        // The purchase button is inside the custom view, so its listener is set on the view itself
        // instead of through the builder; doing this after show() still works because the dialog
        // shows this same view object.
        view.findViewById(R.id.button_purchase).setOnClickListener(new PurchaseClickListener(context));
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // "sale_flag_count" gives how many indexed flags exist, from "sale_flag_0" up to one less
        // than the count; with no count stored, the default 0 skips the loop and the badge is left
        // as it is.
        int saleCount = sharedPreferences.getInt("sale_flag_count", 0);
        // セールのフラグが一つでも立っていればセール表示を出す
        for(int i = 0; i < saleCount; i++) {
            // Example: with a count of 3 and only "sale_flag_1" true, the badge is shown on the
            // second pass and the loop stops; a missing flag reads as false.
            if(sharedPreferences.getBoolean("sale_flag_" + i,false)) {
                view.findViewById(R.id.purchased_button_sale).setVisibility(View.VISIBLE);
                break;
            }
        }
    }

    /**
     * 注意喚起ダイアログをリソースファイルのテキストを表す定数IDを元にして生成する
     *
     * @param context コンテキスト
     * @param bodyTextResourceID 本文のリソースID
     * @param positiveTextResourceID 肯定文のリソースID
     */
    public static void showCautionDialog(final Context context, final int bodyTextResourceID,final int positiveTextResourceID) {

        // An ID of zero or less leaves this label empty, and showCommonDialog then adds no
        // positive button.
        String positive = "";
        if(positiveTextResourceID > 0) {
            positive = context.getString(positiveTextResourceID);
        }
        // The empty negative label means a caution dialog never gets a negative button, and its
        // title always comes from the caution string.
        showCommonDialog(context,context.getString(R.string.caution), context.getString(bodyTextResourceID), positive, "");
    }


    /**
     * ダイアログを生成するメソッド
     *
     * @param context コンテキスト
     * @param title 見出しの文字列
     * @param bodyText 本文の文字列
     * @param positive 肯定文の文字列
     * @param negative 否定文の文字列
     */
    public static void showCommonDialog(final Context context, final String title, final String bodyText, final String positive, final String negative) {

        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View view = layoutInflater.inflate(R.layout.dialog_common, null);
        // The body text goes into the custom layout's description view; setMessage is not used.
        TextView tv = (TextView) view.findViewById(R.id.description);
        tv.setText(bodyText);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(view);
        builder.setTitle(title);
        // A null or empty positive label gives no positive button, but the negative label is only
        // checked for emptiness, so it must not be null.
        if(positive != null && ! positive.isEmpty()) {
            builder.setPositiveButton(positive, new CommonPositiveClickListener());
        }
        if(! negative.isEmpty()) {
            builder.setNegativeButton(negative, new CommonNegativeClickListener());
        }
        // With both labels empty the dialog has no buttons and can only be closed by the usual
        // AlertDialog cancel actions.
        builder.show();
    }
}
