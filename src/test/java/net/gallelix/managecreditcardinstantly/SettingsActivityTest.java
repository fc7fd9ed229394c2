/*
 * Drives SettingsActivity's preferences as a user would. A preference is clicked by key, its
 * dialog answered through latest and press, and results from launched screens are fed back with
 * receiveResult. Effects are then checked in shared preferences, component enabled states, the
 * alarm manager, toasts, files, Money's static currency fields and the lock-pattern store.
 * document serves a real file under a content URI through the shadow content resolver, so export,
 * share and restore run through real streams. Each test must call open first, because every helper
 * that touches the screen uses the activity field.
 */
package net.gallelix.managecreditcardinstantly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import haibison.android.lockpattern.LockPatternActivity;
import haibison.android.lockpattern.utils.AlpSettings;

import net.gallelix.managecreditcardinstantly.data.CreditCard;
import net.gallelix.managecreditcardinstantly.data.CreditCardManager;
import net.gallelix.managecreditcardinstantly.data.Money;
import net.gallelix.managecreditcardinstantly.data.Transaction;
import net.gallelix.managecreditcardinstantly.receivers.DeviceBootReceiver;
import net.gallelix.managecreditcardinstantly.receivers.SmsReceiver;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class SettingsActivityTest extends AppTestBase {
    /**
     * Set only by open; the preference helpers fail on null until open has run.
     */
    private SettingsActivity activity;

    private void open() {
        activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    /** Taps the preference with this key, as the list does. */
    private void click(String key) {
        // Passing the root screen mirrors how the activity's list dispatches a tap, so click
        // listeners and sub-screen handling run as on a device.
        activity.findPreference(key).performClick(activity.getPreferenceScreen());
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Idles first so that a dialog shown by posted work already exists. The cast assumes the
     * latest dialog is a support AlertDialog.
     */
    private static AlertDialog latest() {
        idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * which is one of the DialogInterface.BUTTON_ constants.
     */
    private static void press(int which) {
        latest().getButton(which).performClick();
        idle();
    }

    /** A document the user picks, served through the content resolver as a provider would. */
    private Uri document(File file) {
        // The URI is only a key in the shadow resolver. Each open request builds a fresh stream on
        // the file, and an output stream truncates it.
        Uri uri = Uri.parse("content://documents/" + file.getName());
        ShadowContentResolver resolver = shadowOf(app.getContentResolver());
        resolver.registerOutputStreamSupplier(uri, () -> {
            // The supplier cannot throw a checked exception, so a failed open is rethrown
            // unchecked.
            try { return new FileOutputStream(file); } catch (IOException e) { throw new RuntimeException(e); }
        });
        resolver.registerInputStreamSupplier(uri, () -> {
            try { return new FileInputStream(file); } catch (IOException e) { throw new RuntimeException(e); }
        });
        return uri;
    }

    private Intent nextStarted() {
        return shadowOf(activity).getNextStartedActivity();
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Returns a PackageManager COMPONENT_ENABLED_STATE_ constant; DEFAULT means the app never
     * changed that component's state.
     */
    private int enabledSetting(Class<?> component) {
        return app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, component));
    }

    @Test
    public void remindersOffAndOnAndSmsMonitoringWithConsent() {
        // The shadow package manager reports a telephony feature before the screen is built.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        open();
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // The preference starts on, so the first click turns it off and the second turns it on
        // again, scheduling a daily alarm and enabling the boot receiver. The third click removes
        // the alarm and disables the receiver.
        click("pref_key_reminder_notifications"); // on by default
        click("pref_key_reminder_notifications");
        assertEquals(AlarmManager.INTERVAL_DAY, shadowOf(alarms).peekNextScheduledAlarm().interval);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, enabledSetting(DeviceBootReceiver.class));
        click("pref_key_reminder_notifications");
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, enabledSetting(DeviceBootReceiver.class));

        // Refusing consent turns the switch back off.
        click("pref_key_sms_monitoring");
        // Declining consent stores the switch as off and leaves the SMS receiver in its default
        // state, because it was never toggled.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("pref_key_sms_monitoring", true));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, enabledSetting(SmsReceiver.class));
        // Consent with the permissions granted enables the receiver and shows the tips.
        shadowOf(app).grantPermissions(android.Manifest.permission.RECEIVE_SMS, android.Manifest.permission.READ_SMS);
        click("pref_key_sms_monitoring");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, enabledSetting(SmsReceiver.class));
        assertEquals(app.getString(R.string.message_sms_monitoring_tips), message(latest()));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("pref_key_sms_monitoring", false));
    }

    @Test
    public void currencySymbolFromListAndCustomAndPlacement() {
        open();
        // The user opens the Currency screen first.
        PreferenceScreen currency = (PreferenceScreen) activity.getPreferenceScreen().getPreference(4);
        currency.performClick(activity.getPreferenceScreen());
        assertTrue(currency.getDialog().isShowing());
        click("pref_key_currency_symbol");
        // Item 1 of the symbol list is the euro sign, which is written both to Money's static
        // field and to the "CurrencySymbol" preference.
        latest().getListView().performItemClick(null, 1, 0);
        assertEquals("\u20ac", Money.currencySymbol);
        assertEquals("\u20ac", PreferenceManager.getDefaultSharedPreferences(app).getString("CurrencySymbol", null));

        // A custom symbol is cut to five characters.
        click("pref_key_currency_symbol");
        // Item 13 opens an input dialog whose EditText is the first child of the dialog's custom
        // frame.
        latest().getListView().performItemClick(null, 13, 0);
        AlertDialog custom = latest();
        ((EditText) ((ViewGroup) custom.findViewById(android.support.v7.appcompat.R.id.custom)).getChildAt(0)).setText("CHFRANC");
        // "CHFRANC" has seven characters and is cut to its first five, "CHFRA"; amounts are in
        // hundredths, so 150000 prints as 1,500, with no decimals when they are zero.
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("CHFRA", activity.findPreference("pref_key_currency_symbol").getSummary());
        assertEquals("CHFRA1,500", new Money(150000).format(false, false));

        // Each click toggles a switch, putting the symbol after the amount and then adding a
        // space; -150025 then prints as "-1,500.25 CHFRA".
        click("pref_key_currency_symbol_after_amount");
        click("pref_key_currency_space_in_between");
        assertEquals("-1,500.25 CHFRA", new Money(-150025).format(false, false));
        // Reloading from preferences keeps the same output, which shows that all three settings
        // were stored.
        Money.loadCurrencyPrefs(app);
        assertEquals("1,500 CHFRA", new Money(150000).format(false, false));
    }

    @Test
    public void backupDeleteAllWipeAndRestore() throws Exception {
        open();
        // With no cards saved, backup only shows a no-data toast.
        click("pref_key_backup");
        assertEquals(app.getString(R.string.message_no_data), ShadowToast.getTextOfLatestToast());

        CreditCardManager manager = CreditCardManager.getInstance();
        CreditCard card = new CreditCard();
        card.name = "Visa Gold";
        card.statementDay = "1";
        card.dueDay = "20";
        manager.saveCard(card);
        // The cache is cleared so that the reread card carries its assigned id for the
        // transaction.
        manager.clearCache();
        Transaction transaction = new Transaction();
        transaction.cardId = manager.getCards().get(0).cardId;
        transaction.category = manager.getCategories().get(0);
        transaction.amount = 1000;
        manager.addTransaction(transaction);

        // Export to the chosen document.
        click("pref_key_backup");
        // Option 0 asks for a document to create; the activity writes to it once it receives the
        // chosen URI.
        latest().getListView().performItemClick(null, 0, 0);
        Intent create = nextStarted();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
        assertTrue(create.getStringExtra(Intent.EXTRA_TITLE).endsWith("_v20.creditcard"));
        File document = new File(app.getFilesDir(), "chosen.creditcard");
        shadowOf(activity).receiveResult(create, Activity.RESULT_OK, new Intent().setData(document(document)));
        assertEquals(app.getString(R.string.message_backup_success), ShadowToast.getTextOfLatestToast());
        // This exported file is kept and later restored from after the wipe, so the export must
        // come first.
        assertTrue(document.length() > 0);

        // Share a copy through the FileProvider.
        click("pref_key_backup");
        // Option 1 starts a chooser, and the wrapped SEND intent points to a copy in the cache
        // directory served through the app's FileProvider.
        latest().getListView().performItemClick(null, 1, 0);
        Intent send = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("net.gallelix.managecreditcardinstantly.fileprovider", stream.getAuthority());
        assertTrue(new File(app.getCacheDir(), stream.getLastPathSegment()).exists());

        // Delete all transactions: cancelling keeps them, confirming removes them but not the card.
        click("pref_key_delete_all_transactions");
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(1, manager.getTransactions(null, 0).size());
        click("pref_key_delete_all_transactions");
        press(DialogInterface.BUTTON_POSITIVE);
        // Confirming deletes every transaction but keeps the one card.
        assertEquals(0, manager.getTransactions(null, 0).size());
        assertEquals(1, manager.getCardCount());

        click("pref_key_wipe");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, manager.getCardCount());

        // A file without cards is refused; the backup brings the card and its transaction back.
        File empty = new File(app.getFilesDir(), "empty.creditcard");
        assertTrue(empty.createNewFile());
        click("pref_key_restore");
        // Restore first asks for confirmation; only the positive button leads to the content
        // picker.
        press(DialogInterface.BUTTON_POSITIVE);
        Intent pick = nextStarted();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(document(empty)));
        // An empty file yields a failure toast, whose text begins with the restore-fail message,
        // and restores no card.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(app.getString(R.string.message_restore_fail)));
        assertEquals(0, manager.getCardCount());
        click("pref_key_restore");
        press(DialogInterface.BUTTON_POSITIVE);
        // Restoring the earlier export brings back both the card and its transaction.
        shadowOf(activity).receiveResult(nextStarted(), Activity.RESULT_OK, new Intent().setData(document(document)));
        assertEquals("Visa Gold", manager.getCards().get(0).name);
        assertEquals(1, manager.getTransactions(null, 0).size());
    }

    private static void drawPattern(LockPatternActivity screen) {
        // The pattern screen's layout is expected as a group whose children 1 to 3 are rows of
        // three cells. Cell n is in row 1 + n / 3 at column n % 3, so 0, 4 and 8 trace the
        // diagonal: for example, cell 8 is row 3, column 2.
        ViewGroup grid = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        for (int cell : new int[]{0, 4, 8}) {
            ((ViewGroup) grid.getChildAt(1 + cell / 3)).getChildAt(cell % 3).performClick();
        }
        // The outer group's child at index 4 is clicked after the cells to end each drawing.
        grid.getChildAt(4).performClick();
    }

    @Test
    public void setAndClearPatternAndStealthMode() {
        open();
        // With no pattern stored, the clear preference starts disabled.
        assertFalse(activity.findPreference("pref_key_clear_pattern").isEnabled());
        click("pref_key_set_pattern");
        ShadowActivity.IntentForResult create = shadowOf(activity).getNextStartedActivityForResult();
        // Creating a pattern uses request code 34. The same pattern is drawn twice, once to enter
        // it and once to confirm it, before the screen returns RESULT_OK.
        assertEquals(34, create.requestCode);
        LockPatternActivity screen = Robolectric.buildActivity(LockPatternActivity.class, create.intent).setup().get();
        drawPattern(screen);
        drawPattern(screen);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // The result is fed back by hand because the lock screen and the settings screen are not
        // connected in this test.
        shadowOf(activity).receiveResult(create.intent, Activity.RESULT_OK, null);
        assertEquals(app.getString(R.string.message_set_pattern_success), ShadowToast.getTextOfLatestToast());
        assertNotNull(AlpSettings.Security.getPattern(app));
        assertTrue(activity.findPreference("pref_key_clear_pattern").isEnabled());

        // Setting again verifies the old pattern first, then creates.
        click("pref_key_set_pattern");
        ShadowActivity.IntentForResult verify = shadowOf(activity).getNextStartedActivityForResult();
        // With a pattern stored, setting a new one first verifies the old one under request code
        // 33; only a passed check starts creation under 34.
        assertEquals(33, verify.requestCode);
        shadowOf(activity).receiveResult(verify.intent, Activity.RESULT_OK, null);
        assertEquals(34, shadowOf(activity).getNextStartedActivityForResult().requestCode);

        // A failed verification keeps the pattern; a passed one clears it.
        click("pref_key_clear_pattern");
        // RESULT_FAILED shows the verify-failure toast and keeps the pattern; RESULT_OK clears it
        // and disables the clear preference again.
        shadowOf(activity).receiveResult(nextStarted(), LockPatternActivity.RESULT_FAILED, null);
        assertEquals(app.getString(R.string.message_verify_pattern_fail), ShadowToast.getTextOfLatestToast());
        assertNotNull(AlpSettings.Security.getPattern(app));
        click("pref_key_clear_pattern");
        shadowOf(activity).receiveResult(nextStarted(), Activity.RESULT_OK, null);
        assertNull(AlpSettings.Security.getPattern(app));
        assertFalse(activity.findPreference("pref_key_clear_pattern").isEnabled());

        click("pref_key_stealth_mode");
        // The stealth switch writes its state into the lock-pattern library's display settings.
        assertTrue(AlpSettings.Display.isStealthMode(app));
    }

    /** Keeps the WebView that last loaded a page, so its page load can be finished. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * Static, so the most recent loader is reachable from the test; it keeps whatever the last
         * loadUrl set until another load replaces it.
         */
        static ShadowWebView last;
        static WebView lastView;
        /**
         * Robolectric injects the real WebView that this shadow stands behind.
         */
        @RealObject WebView real;

        @Implementation
        @Override
        protected void loadUrl(String url) {
            // Records the WebView before delegating, so the loaded URL is still recorded by the
            // base shadow.
            last = this;
            lastView = real;
            super.loadUrl(url);
        }
    }

    @Test
    @Config(shadows = RecordingWebView.class)
    public void rateShareChangelogEulaLicensesAndPremium() throws Exception {
        open();
        // Rating and premium both open this store URI.
        String store = "market://details?id=net.gallelix.managecreditcardinstantly";
        click("pref_key_rate_app");
        assertEquals(Uri.parse(store), nextStarted().getData());
        click("pref_key_share_app");
        // Sharing wraps a SEND intent in a chooser, and its text includes the app's store web
        // link.
        Intent share = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("https://play.google.com/store/apps/details?id=net.gallelix.managecreditcardinstantly"));
        click("pref_key_changelog");
        assertTrue(message(latest()).startsWith("v1.7.4"));
        click("pref_key_eula");
        assertEquals(app.getString(R.string.message_eula), message(latest()));

        click("pref_key_licenses");
        // The licenses page is loaded from the app's bundled asset, and the asset must be
        // non-empty.
        assertEquals("file:///android_asset/licenses.html", RecordingWebView.last.getLastLoadedUrl());
        assertTrue(app.getAssets().open("licenses.html").read() > 0);
        // The page finishes loading after the client is set, as it does on a device.
        RecordingWebView.last.getWebViewClient().onPageFinished(RecordingWebView.lastView, "file:///android_asset/licenses.html");
        assertEquals(app.getString(R.string.label_licenses),
                ((TextView) latest().findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        // A link followed inside the page finishes loading in the same dialog.
        AlertDialog licenses = latest();
        // A second page finishing, here for a different URL, must leave the same dialog showing
        // rather than open another.
        RecordingWebView.last.getWebViewClient().onPageFinished(RecordingWebView.lastView, "https://www.apache.org/licenses/LICENSE-2.0");
        assertSame(licenses, latest());

        click("pref_key_get_premium");
        // Premium shows a confirm dialog, and its positive button opens the store.
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Uri.parse(store), nextStarted().getData());
    }
}
