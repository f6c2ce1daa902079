/*
 * Tests the settings screen through SettingsFragment, which is found in SettingsActivity's content
 * view, with state set up in default shared preferences. Helpers tap entries through the
 * fragment's list the way a user does, read dialog titles, and enter a serial through the dialog
 * that opens after repeated taps on the version entry. Paid-only behavior is probed with the
 * shutter sound checkbox, which either stays ticked or brings up the purchase dialog. Invitation
 * codes are written into preferences with an expiry relative to now, so the same code can be made
 * valid or expired between two openings of the screen.
 */
package jp.co.tellelio.android.timelapse.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Date;

import jp.co.tellelio.android.timelapse.R;
import jp.co.tellelio.android.timelapse.IntroduceActivity;
import jp.co.tellelio.android.timelapse.SettingsActivity;
import jp.co.tellelio.android.timelapse.VideoGridActivity;
import jp.co.tellelio.android.timelapse.WebViewActivity;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Used both as the configured invitation code and as the text typed into the serial dialog.
     */
    private static final String CODE = "INV-7Q2M";

    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    /** The invitation codes as ConfigResponseHandler stores the app server's config. */
    private void config(String code, long expiresInMs) {
        // The expiry is formatted to the minute in the default time zone, so 86400000 puts it a
        // day ahead and -60000 puts it one to two minutes in the past once the seconds are
        // dropped.
        String expire = new SimpleDateFormat("yyyy/MM/dd HH:mm").format(new Date(System.currentTimeMillis() + expiresInMs));
        // Writes a one-element list: the size key, then the code and its expiry at index 0.
        prefs.edit().putInt("invitation_code_size", 1).putString("invitation_code_0", code)
                .putString("invitation_expire_0", expire).commit();
    }

    private SettingsFragment open() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The preference fragment sits in the activity's content view, so it is looked up by
        // android.R.id.content.
        return (SettingsFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    private static Preference pref(SettingsFragment f, int key) {
        return f.findPreference(f.getString(key));
    }

    /** Taps the entry in the fragment's list, as a user does. */
    private static void tap(SettingsFragment f, int key) {
        Preference p = pref(f, key);
        ListView list = f.getView().findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Items are matched by identity, since the adapter's items are the Preference objects
            // themselves.
            if (adapter.getItem(i) == p) {
                list.performItemClick(null, i, i);
                // Click handlers may post dialogs or intents, so the looper is drained before the
                // caller checks for them.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // An entry that is not in the list fails the test here instead of being clicked some other
        // way.
        throw new AssertionError("not listed: " + p.getKey());
    }

    private static String title(Dialog d) {
        return ((TextView) d.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString();
    }

    /** Shutter sound is paid-only: tapping it either keeps the tick or shows the purchase dialog. */
    private boolean shutterSoundWorks(SettingsFragment f) {
        // A dialog counts as the purchase dialog only if it is newer than the latest one before
        // the tap and is still showing.
        Dialog before = ShadowDialog.getLatestDialog();
        tap(f, R.string.key_shutter_sound);
        Dialog after = ShadowDialog.getLatestDialog();
        boolean checked = ((CheckBoxPreference) pref(f, R.string.key_shutter_sound)).isChecked();
        if (after != before && after.isShowing()) {
            assertFalse(checked);
            assertEquals(f.getString(R.string.pref_shutter_sound), title(after));
            assertNotNull(after.findViewById(R.id.button_purchase));
            // The dialog is dismissed so a later probe does not mistake it for a new one.
            after.dismiss();
            return false;
        }
        assertTrue(checked);
        return true;
    }

    private void enterSerial(SettingsFragment f, String code, String prefilled) {
        // The serial dialog opens only after eight taps on the version entry.
        for (int i = 0; i < 8; i++) {
            tap(f, R.string.key_version_information);
        }
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(f.getString(R.string.pro_version_dialog_button_neutral), title(d));
        EditText input = d.findViewById(R.id.serial_inputView);
        // The field is prefilled with the serial stored earlier, and is empty when none has been
        // entered.
        assertEquals(prefilled, input.getText().toString());
        input.setText(code);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Drains the looper so the check of the entered code has finished before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void showsEveryEntryWithItsSummary() {
        SettingsFragment f = open();
        // The default state is a free license, a 5 s on timer and a 5 min off timer with the on
        // timer disabled, high quality, the volume key as shutter, internal storage, and remote
        // shutter ticked.
        assertEquals(f.getString(R.string.pro_version_status_free), pref(f, R.string.key_upgrade).getSummary());
        assertEquals("00:00:05", pref(f, R.string.key_capture_setting_ontimer).getSummary());
        assertEquals("00:05:00", pref(f, R.string.key_capture_setting_offtimer).getSummary());
        assertFalse(pref(f, R.string.key_capture_setting_ontimer).isEnabled());
        assertEquals("High", pref(f, R.string.key_video_quality).getSummary());
        assertEquals("Shutter", pref(f, R.string.key_volume_key).getSummary());
        assertTrue(pref(f, R.string.key_save_location).getSummary().toString()
                .startsWith(f.getString(R.string.pref_savelocation_internal_strage)));
        assertEquals(SettingsActivity.getSaveFolder(app), pref(f, R.string.key_movie_folder).getSummary());
        assertTrue(pref(f, R.string.key_version_information).getSummary().toString().startsWith("Version: "));
        assertEquals(f.getString(R.string.pref_app_update_msg_latest_version), pref(f, R.string.key_app_update).getSummary());
        assertTrue(((CheckBoxPreference) pref(f, R.string.key_remote_shutter)).isChecked());
        // No resolution flag stored yet: an entry without a summary, not a crash.
        assertNull(pref(f, R.string.key_capture_setting_resolution2).getSummary());
        // These entries have no summary worth checking; each must at least be present.
        for (int key : new int[] {R.string.key_introduce, R.string.key_review, R.string.key_evaluation_impressions,
                R.string.key_company_information, R.string.key_licence_information, R.string.key_video_list,
                R.string.key_app_update, R.string.key_app_start_guide, R.string.key_recommend_app,
                R.string.key_supporters, R.string.key_image_stabilization, R.string.key_save_original_data}) {
            assertNotNull(pref(f, key));
        }
    }

    @Test
    public void unpaidUserGetsThePurchaseDialogForPaidEntries() {
        // A valid code is configured but never entered, so the user stays unpaid.
        config(CODE, 86400000L);
        SettingsFragment f = open();
        assertFalse(shutterSoundWorks(f));
        // The highest quality is locked: the choice falls back to the second.
        ((ListPreference) pref(f, R.string.key_video_quality)).setValue("0");
        // Choosing the locked value "0" stores "1" instead and shows the quality dialog.
        assertEquals("1", prefs.getString(f.getString(R.string.key_video_quality), null));
        assertEquals(f.getString(R.string.pref_movie_quality), title(ShadowDialog.getLatestDialog()));
    }

    @Test
    public void validInvitationCodeUnlocksUntilItExpires() {
        config(CODE, 86400000L);
        SettingsFragment f = open();
        // Entering the configured code unlocks paid entries and shows the expiry in the upgrade
        // summary.
        enterSerial(f, CODE, "");
        assertTrue(pref(f, R.string.key_upgrade).getSummary().toString().startsWith("Invitation code (until "));
        assertTrue(shutterSoundWorks(f));

        // The server's config later says the code has expired.
        config(CODE, -60000L);
        // Reopening the screen rereads the config, so the license falls back to free.
        f = open();
        assertEquals(f.getString(R.string.pro_version_status_free), pref(f, R.string.key_upgrade).getSummary());
        assertFalse(shutterSoundWorks(f));
        // The stored code is offered again, but re-entering an expired code keeps paid entries
        // locked.
        enterSerial(f, CODE, CODE);
        assertFalse(shutterSoundWorks(f));
    }

    @Test
    public void serialDialogRefusesAnotherCode() {
        config(CODE, 86400000L);
        SettingsFragment f = open();
        // A code that differs from the configured one leaves the license free.
        enterSerial(f, "INV-0000", "");
        assertEquals(f.getString(R.string.pro_version_status_free), pref(f, R.string.key_upgrade).getSummary());
        assertFalse(shutterSoundWorks(f));
    }

    @Test
    public void sdCardGoneFallsBackToInternalStorage() {
        // "1" selects the SD card location; when it cannot be used, opening the screen rewrites
        // the value to "0" and shows internal storage and its folder.
        prefs.edit().putString("key_save_location", "1").commit();
        SettingsFragment f = open();
        assertEquals("0", prefs.getString("key_save_location", null));
        assertTrue(pref(f, R.string.key_save_location).getSummary().toString()
                .startsWith(f.getString(R.string.pref_savelocation_internal_strage)));
        assertEquals(SettingsActivity.getSaveFolder(app), pref(f, R.string.key_movie_folder).getSummary());
    }

    @Test
    public void sdFolderThatCannotBeMadeKeepsInternalStorage() {
        SettingsFragment f = open();
        // Nothing in the picked tree can be made, as in a read-only one.
        f.onActivityResult(1000, Activity.RESULT_OK, new Intent()
                .setData(DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "1234-5678:")));
        // The picked tree is not kept: no tree URI is stored, the save location stays 0, and the
        // folder summary shows the internal folder.
        assertEquals("", prefs.getString(f.getString(R.string.key_movie_folder_SD_files_tree_uri), ""));
        assertEquals(0, SettingsActivity.getSaveLocation(app));
        assertEquals(SettingsActivity.getSaveFolder(app), pref(f, R.string.key_movie_folder).getSummary());
    }

    @Test
    public void entriesOpenWhatTheyName() {
        // The supporters entry opens whatever URL is stored under this key.
        prefs.edit().putString("supporters_site", "http://127.0.0.1/supporters").commit();
        SettingsFragment f = open();
        ShadowActivity a = shadowOf(f.getActivity());
        tap(f, R.string.key_video_list);
        assertEquals(VideoGridActivity.class.getName(), a.getNextStartedActivity().getComponent().getClassName());
        tap(f, R.string.key_app_start_guide);
        // The start guide is opened with create_mode 0; the default of -1 would reveal a missing
        // extra.
        assertEquals(0, a.getNextStartedActivity().getIntExtra("create_mode", -1));
        tap(f, R.string.key_supporters);
        Intent supporters = a.getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), supporters.getComponent().getClassName());
        assertEquals("http://127.0.0.1/supporters", supporters.getDataString());
        tap(f, R.string.key_introduce);
        assertEquals(IntroduceActivity.class.getName(), a.getNextStartedActivity().getComponent().getClassName());
        tap(f, R.string.key_evaluation_impressions);
        // Feedback goes out as an ACTION_SENDTO intent, and recommending shares a text that ends
        // in the store link for this package.
        assertEquals(Intent.ACTION_SENDTO, a.getNextStartedActivity().getAction());
        tap(f, R.string.key_recommend_app);
        assertTrue(a.getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT)
                .endsWith(": https://play.google.com/store/apps/details?id=" + app.getPackageName()));
        // Accepting the review dialog opens the market link for this package.
        tap(f, R.string.key_review);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("market://details?id=" + app.getPackageName(), a.getNextStartedActivity().getDataString());
        shadowOf(app).checkActivities(true); // nothing handles market: links
        tap(f, R.string.key_review);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // With activity checking on and no handler for market links, the second accepted review
        // must start nothing rather than crash.
        assertNull(a.getNextStartedActivity());
    }
}
