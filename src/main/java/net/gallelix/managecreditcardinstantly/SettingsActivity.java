/*
 * Runs the app's settings screen: a preference list loaded from an XML resource, with a toolbar
 * injected above the list in onPostCreate and above each nested screen's dialog in
 * onPreferenceTreeClick. Toggle items go to onPreferenceChange, which updates the static Money
 * formatting fields, reminder scheduling, lock-pattern stealth mode and the SMS receiver. Action
 * items go to onPreferenceClick, which opens dialogs, pickers, the store or the lock-pattern
 * activity. Work started with startActivityForResult comes back to onActivityResult, keyed by
 * numeric request codes, and the SMS permission request comes back with code 903. The three fields
 * are filled by setupPreferences and then updated by refreshPreferenceStates and the SMS
 * callbacks.
 */
package net.gallelix.managecreditcardinstantly;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.support.design.widget.AppBarLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.AppCompatCheckedTextView;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatRadioButton;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.Toolbar;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import haibison.android.lockpattern.LockPatternActivity;
import haibison.android.lockpattern.utils.AlpSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.gallelix.managecreditcardinstantly.data.CreditCardManager;
import net.gallelix.managecreditcardinstantly.data.Money;
import net.gallelix.managecreditcardinstantly.receivers.ReminderScheduler;
import net.gallelix.managecreditcardinstantly.receivers.SmsReceiver;
import net.gallelix.managecreditcardinstantly.utils.FileManager;
import net.gallelix.managecreditcardinstantly.utils.PermissionHelper;

/**
 * Deprecation warnings are silenced because the activity relies on PreferenceActivity's own
 * preference methods, such as addPreferencesFromResource and findPreference, which the platform
 * marks deprecated.
 */
@SuppressWarnings("deprecation")
public class SettingsActivity extends PreferenceActivity
        implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {

    /**
     * Enabled only while a lock pattern is stored. refreshPreferenceStates sets this after setup
     * and again after a pattern is created or cleared. It stays null if the settings XML has no
     * such key, and refreshPreferenceStates checks for that.
     */
    private Preference clearPatternPreference;
    /**
     * The summary of this item shows the current symbol. saveCurrencySymbol and
     * refreshPreferenceStates both write Money.currencySymbol into it, so the label and the
     * formatting value stay in step.
     */
    private Preference currencySymbolPreference;
    /**
     * Kept so the consent dialog's No and cancel paths and the permission-denied path can switch
     * it back off after the framework has already stored it as on.
     */
    private SwitchPreference smsMonitoringPreference;

    /**
     * Skips a null preference, so a key missing from the XML is ignored. Every registered click
     * then reaches onPreferenceClick, which dispatches on the preference key.
     */
    private void registerClickListener(Preference pref) {
        if (pref != null)
            pref.setOnPreferenceClickListener(this);
    }

    /**
     * Applies a chosen symbol in three places: the static Money field that amount formatting
     * reads, the summary of the currency item, and the default shared preferences under
     * "CurrencySymbol". That storage key differs from the item's own key. The broadcast afterwards
     * tells any registered receiver to redraw amounts with the new symbol.
     */
    private void saveCurrencySymbol(String symbol) {
        Money.currencySymbol = symbol;
        currencySymbolPreference.setSummary(symbol);
        // This is the default preferences file, the same one whose "pref_key_sms_monitoring" value
        // onPostCreate reads. apply writes it in the background, so the in-memory Money field is
        // what takes effect at once.
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(SettingsActivity.this).edit();
        edit.putString("CurrencySymbol", symbol);
        edit.apply();
        Intent intent = new Intent("net.gallelix.managecreditcardinstantly.custombroadcast.CURRENCYSYMBOLUPDATED");
        sendBroadcast(intent);
    }

    /**
     * True when the lock-pattern library returns any non-null stored pattern for this context. It
     * is static and needs only a Context.
     */
    public static boolean hasLockPattern(Context context) {
        return AlpSettings.Security.getPattern(context) != null;
    }

    /**
     * Inflates R.xml.settings and attaches each item by key to one of the two listeners. Toggles
     * go to onPreferenceChange and actions go to onPreferenceClick. The keys here must match the
     * case labels in those methods; an unmatched key falls to default and returns false. This must
     * run before refreshPreferenceStates, which reads the fields filled here.
     */
    private void setupPreferences() {
        addPreferencesFromResource(R.xml.settings);

        /*** Premium ***/
        registerClickListener(findPreference("pref_key_get_premium"));
        /*** Reminder Notifications ***/
        registerChangeListener(findPreference("pref_key_reminder_notifications"));
        /*** SMS Monitoring ***/
        smsMonitoringPreference = (SwitchPreference) findPreference("pref_key_sms_monitoring");
        // The SMS switch gets a listener and stays usable only when the device reports the
        // telephony feature. Without that feature it is greyed out with no listener attached, so
        // the user cannot toggle it from this screen.
        if (smsMonitoringPreference != null) {
            if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
                // If device supports telephony, then register event listener
                registerChangeListener(smsMonitoringPreference);
                smsMonitoringPreference.setEnabled(true);
            } else if (smsMonitoringPreference != null) {
                // Without telephony the setting stays disabled
                smsMonitoringPreference.setEnabled(false);
            }
        }
        /*** Categories ***/
        registerClickListener(findPreference("pref_key_categories"));
        /*** Currency Symbol ***/
        currencySymbolPreference = findPreference("pref_key_currency_symbol");
        // This item uses a click listener, not a change listener. The symbol is picked in a dialog
        // opened by onPreferenceClick, and the choice is stored through saveCurrencySymbol.
        registerClickListener(currencySymbolPreference);
        /*** Currency Symbol After Amount ***/
        registerChangeListener(findPreference("pref_key_currency_symbol_after_amount"));
        /*** Currency Space in Between ***/
        registerChangeListener(findPreference("pref_key_currency_space_in_between"));
        /*** Backup ***/
        registerClickListener(findPreference("pref_key_backup"));
        /*** Restore ***/
        registerClickListener(findPreference("pref_key_restore"));
        /*** Wipe ***/
        registerClickListener(findPreference("pref_key_wipe"));
        /*** Delete All Transactions ***/
        registerClickListener(findPreference("pref_key_delete_all_transactions"));
        /*** Set Pattern ***/
        registerClickListener(findPreference("pref_key_set_pattern"));
        /*** Clear Pattern ***/
        clearPatternPreference = findPreference("pref_key_clear_pattern");
        // The field is kept so refreshPreferenceStates can enable or disable this item according
        // to whether a pattern is stored.
        registerClickListener(clearPatternPreference);
        /*** Stealth Mode ***/
        registerChangeListener(findPreference("pref_key_stealth_mode"));
        /*** Rate App ***/
        registerClickListener(findPreference("pref_key_rate_app"));
        /*** Share App ***/
        registerClickListener(findPreference("pref_key_share_app"));
        /*** Changelog ***/
        registerClickListener(findPreference("pref_key_changelog"));
        /*** EULA ***/
        registerClickListener(findPreference("pref_key_eula"));
        /*** Licenses ***/
        registerClickListener(findPreference("pref_key_licenses"));
    }

    /**
     * Counterpart of registerClickListener that also skips null. The boolean returned by
     * onPreferenceChange then decides whether the framework keeps the new value.
     */
    private void registerChangeListener(Preference pref) {
        if (pref != null)
            pref.setOnPreferenceChangeListener(this);
    }

    /**
     * Re-reads state that can change outside the preference framework: whether a lock pattern is
     * stored, and the static currency symbol. It runs after setup, after a new pattern is saved,
     * and from clearPattern.
     */
    private void refreshPreferenceStates() {
        if (clearPatternPreference != null)
            clearPatternPreference.setEnabled(hasLockPattern(this));
        if (currencySymbolPreference != null)
            currencySymbolPreference.setSummary(Money.currencySymbol);
    }

    /**
     * Returns the whole changelog as one string for the changelog dialog, which shows it unchanged
     * as its message. Each entry is a heading line followed by dash-prefixed lines, and a blank
     * line separates entries.
     */
    private String getChangelogText() {
        return "v1.7.4\n" +
                "- Added link to privacy policy in About page.\n" +
                "- [Pro version] Added clear notice and get user consent for 'Monitor SMS for transaction' feature\n" +
                "\n" +
                "v1.7.3\n" +
                "- Fixed a bug where status bar shows white color background on newer Android phones\n" +
                "- Fixed notifications not working on latest Android Oreo devices\n" +
                "- [Pro version] Added Reconcile Mode - Compare transactions side by side with credit card statement and tick each of them as you go (access via menu options in Transactions page)\n" +
                "\n" +
                "v1.7.2\n" +
                "- Added outstanding balance in credit card details page, which would be different from total credit usage in certain scenarios\n" +
                "- [Pro version] Fixed an incorrect behaviour where recurring transactions with negative amount was treated as instalments which would increase the available credit limit by its whole duration\n" +
                "\n" +
                "v1.7.1\n" +
                "- [Pro version] SMS monitoring will now ignore SMS with the phrase 'One Time Password' as well\n" +
                "\n" +
                "v1.7.0\n" +
                "- If partial payment has been made, the shortfall amount until due amount is fully paid will now be shown beside the due amount\n" +
                "- Added menu item to quickly make a copy of a transaction\n" +
                "- Category is now set to 'Other' by default when adding new transactions\n" +
                "- [Pro version] Recurring transactions which do not repeat indefinitely (instalments) will now reduce the available credit limit by the whole amount, like they are supposed to.\n" +
                "- [Pro version] SMS monitoring will now ignore SMS with the word OTP in it, in attempt to reduce false detection\n" +
                "\n" +
                "v1.6.9\n" +
                "- Attempt to fix a crash issue when navigating the Settings page for LG devices running Android 7.0\n" +
                "- Rename ‘Debit’ back to ‘Credit’ in edit transaction page as it causes more confusion\n" +
                "- Available funds is now shown in the progress bar (Pro version only)\n" +
                "\n" +
                "v1.6.8\n" +
                "- Category name is now shown beside a transaction in the transaction list if no notes were given\n" +
                "- Rename 'Credit' checkbox to 'Debit' inside edit transaction page, because negative transaction - payment or cashback were actually Debit for a credit card :)\n" +
                "- Fixed a bug where SMS monitoring failed to detect a card transaction if 5 or more digits of the credit card number is being shown instead of the usual 4 digits (Pro version only)\n" +
                "\n" +
                "vv1.6.7\n" +
                "- Added instruction to advise user to use single tap in edit categories page (Pro version only)\n" +
                "- Fixed a bug where currency symbol is mistakenly shown beside interest rate (Pro version only)\n" +
                "\n" +
                "v1.6.6\n" +
                "- Fixed a crash issue when taking photo for a transaction in Android 7.0 and above (Pro version only)\n" +
                "\n" +
                "v1.6.5\n" +
                "- Fixed a bug where categories cannot be edited/deleted anymore due to a recent update (Pro version only)\n" +
                "- Show tips when enabling 'Monitor SMS for transactions' feature (Pro version only)\n" +
                "\n" +
                "v1.6.4\n" +
                "- Fixed a crash issue when navigating Settings page in Android 7.0 and above\n" +
                "- Fixed a crash issue when changing device orientation in Transaction List page\n" +
                "\n" +
                "v1.6.3\n" +
                "- Able to turn off payment settlement reminder for a card (the card may be setup to settle automatically via direct debit)\n" +
                "- Able to create transaction by sharing transaction text (from email or sms) to the app (Premium version only)\n" +
                "\n" +
                "v1.6.2\n" +
                "- Most text are now selectable (for copy paste)\n" +
                "- The first transaction of a recurring transaction will always be shown even if it lies on a future date so that it can be edited/deleted (Premium version only)\n" +
                "\n" +
                "v1.6.1\n" +
                "- Fixed a bug where SMS add transaction crashes when app is not running in background\n" +
                "- Show percentage of credit usage against credit limit\n" +
                "- Removed unused features to prevent confusion (Free version only)\n" +
                "- Cards spending are sorted in descending order\n" +
                "- Added 'View credit card' menu item in Transaction details page\n" +
                "- Card transaction created from SMS will use the first category by default\n" +
                "\n" +
                "v1.6.0\n" +
                "- Able to monitor SMS for card transactions (Premium version only)\n" +
                "- Able to set last 4 digit card number when editing a card\n" +
                "- Some usability improvements\n" +
                "\n" +
                "v1.5.10\n" +
                "- Added 'All transactions' view that shows all card transactions\n" +
                "- Able to group transactions by month or statement cycle (not available in 'All transactions' view)\n" +
                "- Able to toggle group header to show sum of each group or accumulative sum\n" +
                "- Able to show or hide credit transactions\n" +
                "- Minor bug fixes\n" +
                "\n" +
                "v1.5.9\n" +
                "- Able to backup to Dropbox and other apps that does not support the main backup method\n" +
                "- Fixed a bug where backup feature does not work on Pre KITKAT devices\n" +
                "- Added minor transition animation\n" +
                "\n" +
                "v1.5.8\n" +
                "- Added indicator beside transactions with photos (Premium version only)\n" +
                "\n" +
                "v1.5.7\n" +
                "- Improved photo loading speed (Premium version only)\n" +
                "\n" +
                "v1.5.6\n" +
                "- Able to attach photos in transactions (Premium version only)\n" +
                "- Minor UI tweaks\n" +
                "\n" +
                "v1.5.5\n" +
                "- Minor UI fix in older Android versions\n" +
                "\n" +
                "v1.5.4\n" +
                "- Minor bug fix\n" +
                "\n" +
                "v1.5.3\n" +
                "- Removed ads for free version\n" +
                "- Changed app name for premium version\n" +
                "\n" +
                "v1.5.2\n" +
                "- New app icon\n" +
                "- Added JCB credit card\n" +
                "- Minor UI changes\n" +
                "\n" +
                "v1.5.1\n" +
                "- Able to add/edit/delete/reorder transaction categories\n" +
                "- Keyboard will auto show when input is required (e.g. adding transaction)\n" +
                "\n" +
                "v1.5.0\n" +
                "- Able to create recurring transactions!\n" +
                "- Due date will now be a fixed number of days from the statement date. So if the month has 31 days, if the due date crosses over to the next month it will be one day earlier than usual\n" +
                "- Added credit card interest rate\n" +
                "- Optimized date calculation formulas\n" +
                "\n" +
                "v1.4.6\n" +
                "- Fixed a crash issue reported by some users where the app crashes upon launch after updating the app\n" +
                "- Added button to quickly add transaction in main page (top right hand corner)\n" +
                "- Able to select/change credit card when add/edit transaction\n" +
                "- Slight performance gain from improved data handling\n" +
                "\n" +
                "v1.4.5\n" +
                "- Added thousand separator for all locales\n" +
                "- Minor UI improvements\n" +
                "- Fixed a bug where date offset calculation is incorrect in some cases\n" +
                "\n" +
                "v1.4.4\n" +
                "- Able to input annual fee\n" +
                "- Added more currency symbols\n" +
                "\n" +
                "v1.4.3\n" +
                "- Added important concepts explanation\n" +
                "- Able to add transaction in credit card shortcut menu\n" +
                "- To support comma as decimal separator in some locales\n" +
                "\n" +
                "v1.4.2\n" +
                "- Able to customize currency symbol\n" +
                "- Fixed a bug where leading zero is not shown when amount is negative and smaller than one\n" +
                "\n" +
                "v1.4.1\n" +
                "- Able to delete all transactions or even all data in Settings page. Use with caution!\n" +
                "- Minor UI changes\n" +
                "\n" +
                "v1.4.0\n" +
                "This is a major update\n" +
                "- Able to add credit transaction (e.g. payment or cashback)\n" +
                "- Able to add credit limit\n" +
                "- Due amount is automatically calculated but will only be accurate if all credit transactions (e.g. payment or cashback) were being recorded\n" +
                "- UI improvements\n" +
                "\n" +
                "v1.3.9\n" +
                "- Fixed a crash issue when trying to restore data few versions back\n" +
                "- Minor performance improvement\n" +
                "\n" +
                "v1.3.8\n" +
                "- Added 6 new transaction category types\n" +
                "- Able to access changelog via Settings\n" +
                "\n" +
                "v1.3.7\n" +
                "- Allow custom card type instead of generic 'Other' card type\n" +
                "\n" +
                "v1.3.6\n" +
                "- New card types - Discover Card and Diners Club International\n" +
                "- 'Other' card type - Uses two characters to represent the card\n" +
                "\n" +
                "v1.3.5\n" +
                "- Able to add multiple emergency hotlines and label them. Make sure to give proper spacing before and after phone numbers to have them displayed as clickable links\n" +
                "\n" +
                "v1.3.4\n" +
                "- Minor touch up\n" +
                "\n" +
                "v1.3.3\n" +
                "- Added End User License Agreement\n" +
                "- Minor bug fixes\n" +
                "\n" +
                "v1.3.2\n" +
                "- Able to disable reminder notifications\n" +
                "\n" +
                "v1.3.1\n" +
                "- Transactions can be grouped by month or statement cycle\n" +
                "\n" +
                "v1.3.0\n" +
                "- Able to record transactions, view transactions history and filter them by category\n" +
                "\n" +
                "v1.2.2\n" +
                "- Able to long press credit card in incoming due date view to mark it as settled\n" +
                "- Able to mark annual fee as waived\n" +
                "- Able to set if credit card has annual fee or free for life\n" +
                "- Reminder is more frequent as date gets closer\n" +
                "\n" +
                "v1.2.1\n" +
                "- Fixed a bug where main page data is not refreshed automatically after editing details\n" +
                "\n" +
                "v1.2.0\n" +
                "- Improved pattern lock look and feel\n" +
                "\n" +
                "v1.1.9\n" +
                "- Added pattern lock\n" +
                "\n" +
                "v1.1.8\n" +
                "- Updated app icon\n" +
                "- Able to send feedback\n" +
                "\n" +
                "v1.1.7\n" +
                "- New app icon\n" +
                "\n" +
                "v1.1.6\n" +
                "- UI fixes\n" +
                "\n" +
                "v1.1.5\n" +
                "- Improve handling of due date reminders\n" +
                "\n" +
                "v1.1.4\n" +
                "- Added reminders for important due dates\n" +
                "\n" +
                "v1.1.3\n" +
                "- Added Emergency Hotline field\n" +
                "\n" +
                "v1.1.2\n" +
                "- Able to back/restore data to local storage or Google Drive\n" +
                "\n" +
                "v1.1\n" +
                "- Able to back/restore data to selected apps (mainly Google Drive)\n" +
                "\n" +
                "v1.0\n" +
                "- Initial release";
    }

    /**
     * Shows a one-button dialog explaining SMS monitoring. It is shown right after the SMS
     * receiver is enabled, either from the consent dialog's Yes path or from
     * onRequestPermissionsResult.
     */
    private void showSmsMonitoringTips() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.pref_sms_monitoring_title)
                .setMessage(R.string.message_sms_monitoring_tips)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * Offers the two backup routes as a list dialog. The order of dataList fixes the meaning of
     * which. Index 0, the main method, opens the system document creator through
     * startBackupExport. Index 1, the alternative method, writes the copy directly through
     * FileManager.backupDatabase.
     */
    private void showBackupMethodDialog() {
        final String mainBackup = getString(R.string.label_main_backup_method);
        final String alternativeBackup = getString(R.string.label_alternative_backup_method);
        final String[] dataList = new String[]{mainBackup, alternativeBackup};
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(this, android.R.layout.select_dialog_item, dataList);
        AlertDialog.Builder builderSingle = new AlertDialog.Builder(this);
        builderSingle.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    startBackupExport();
                } else {
                    backupDatabase();
                }
            }
        });
        builderSingle.show();
    }

    /**
     * Asks the system document UI where to save the backup. The suggested file name is
     * FileManager's timestamp followed by the fixed suffix. The chosen URI returns to
     * onActivityResult under request code 31, where exportDatabase writes to it.
     */
    private void startBackupExport() {
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.setType("application/*");
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        intent.putExtra(Intent.EXTRA_TITLE, FileManager.getTimestamp() + "_v20.creditcard");
        startActivityForResult(intent, 31);
    }

    /**
     * Direct backup path, used before KitKat and for the alternative method. FileManager returns
     * error text on failure. A null or empty result counts as success and shows nothing here. A
     * failure shows the generic failure message joined to the detail, as in "<failure message>.
     * <detail>".
     */
    private void backupDatabase() {
        String errorMessage = FileManager.backupDatabase(this);
        if (errorMessage != null && !errorMessage.isEmpty()) {
            Toast.makeText(
                    this,
                    String.format(
                            "%s. %s",
                            getString(R.string.message_backup_fail),
                            errorMessage),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sets the stored pattern to null, which makes hasLockPattern false, then refreshes so the
     * Clear Pattern item is disabled. It does no verification itself; the verified path calls it
     * from onActivityResult under code 35.
     */
    public void clearPattern() {
        AlpSettings.Security.setPattern(this, null);
        refreshPreferenceStates();
    }

    /**
     * Puts the settings toolbar above a nested preference screen, which the platform shows in its
     * own Dialog rather than in the activity. Where the list sits in that dialog's view tree
     * varies by platform level, so each branch finds its container differently. In every branch
     * the inflated AppBarLayout's first child must be the Toolbar used after the branches.
     */
    public void addToolbarToDialog(final PreferenceScreen preferenceScreen) {
        Dialog preferenceDialog = preferenceScreen.getDialog();
        ViewGroup root = preferenceDialog.findViewById(android.R.id.content);
        LinearLayout linearLayout = null;
        AppBarLayout bar;
        // From Nougat on, the list's container may be one, two or three levels up. Each try casts
        // a deeper ancestor to LinearLayout, and a failed cast or missing parent is caught and
        // logged. linearLayout keeps the value from the last try that succeeded. For example, if
        // the parent and grandparent are LinearLayouts but the great-grandparent is not, the
        // grandparent is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Insert toolbar at the head of the layout that holds the list
            try {
                linearLayout = (LinearLayout) preferenceDialog.findViewById(android.R.id.list).getParent();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                linearLayout = (LinearLayout) preferenceDialog.findViewById(android.R.id.list).getParent().getParent();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                linearLayout = (LinearLayout) preferenceDialog.findViewById(android.R.id.list).getParent().getParent().getParent();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The bar is inflated against the container without attaching, so the container's
            // layout params apply. Adding it at index 0 then places it above the list.
            bar = (AppBarLayout) LayoutInflater.from(this).inflate(R.layout.settings_toolbar, linearLayout, false);
            linearLayout.addView(bar, 0);
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            // Before Jelly Bean, the content root's first child is taken to be the list itself. It
            // is re-housed under the bar in a new vertical LinearLayout that fills the root.
            ListView content = (ListView) root.getChildAt(0);

            // The list must be detached first because a view can have only one parent; adding it
            // to the new layout while still in root would throw.
            root.removeAllViews();

            bar = (AppBarLayout) LayoutInflater.from(this).inflate(R.layout.settings_toolbar, root, false);

            linearLayout = new LinearLayout(this);
            linearLayout.setOrientation(LinearLayout.VERTICAL);
            linearLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            linearLayout.addView(bar); // toolbar INSIDE the layout
            linearLayout.addView(content); // and content

            root.addView(linearLayout);
        } else {
            // On the levels between those two branches, the list's direct parent is the container.
            linearLayout = (LinearLayout) preferenceDialog.findViewById(android.R.id.list).getParent();

            bar = (AppBarLayout) LayoutInflater.from(this).inflate(R.layout.settings_toolbar, linearLayout, false);
            linearLayout.addView(bar, 0); // insert at top
        }
        // The title is copied from the nested screen. The navigation arrow closes only this
        // dialog, which returns to the parent screen instead of leaving the activity.
        Toolbar toolbar = (Toolbar) bar.getChildAt(0);
        toolbar.setTitle(preferenceScreen.getTitle());
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                preferenceDialog.dismiss();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Toast toast;
        switch (requestCode) {
            case 30:
                // For code 30, success and cancel are silent, and any other result code is
                // reported as a backup failure.
                if (resultCode == RESULT_OK || resultCode == RESULT_CANCELED)
                    return;
                toast = Toast.makeText(this, R.string.message_backup_fail, Toast.LENGTH_SHORT);
                break;
            case 31:
                if (resultCode == RESULT_OK) {
                    // data.getData() is the URI the user chose in the document creator opened by
                    // startBackupExport. FileManager writes the database there and returns null or
                    // empty text on success.
                    String errorMessage = FileManager.exportDatabase(this, data.getData());
                    if (errorMessage != null && !errorMessage.isEmpty()) {
                        toast = Toast.makeText(
                                this,
                                String.format(
                                        "%s. %s",
                                        getString(R.string.message_backup_fail),
                                        errorMessage),
                                Toast.LENGTH_LONG);
                    } else {
                        toast = Toast.makeText(this, R.string.message_backup_success, Toast.LENGTH_SHORT);
                    }
                } else
                    return;
                break;
            case 32:
                if (resultCode == RESULT_OK) {
                    // The URI comes from the content picker opened after the restore confirmation.
                    // FileManager replaces the data from that file and reports failure as text.
                    String errorMessage = FileManager.restoreDatabase(this, data.getData());
                    if (errorMessage != null && !errorMessage.isEmpty()) {
                        toast = Toast.makeText(
                                this,
                                String.format(
                                        "%s. %s",
                                        getString(R.string.message_restore_fail),
                                        errorMessage),
                                Toast.LENGTH_LONG);
                    } else {
                        // The cached card data is cleared before the broadcast, so receivers that
                        // reload on it read the restored database and not the old in-memory copy.
                        CreditCardManager.getInstance().clearCache();
                        Intent intent = new Intent("net.gallelix.managecreditcardinstantly.custombroadcast.COREDATAUPDATED");
                        sendBroadcast(intent);
                        toast = Toast.makeText(this, R.string.message_restore_success, Toast.LENGTH_SHORT);
                    }
                } else
                    return;
                break;
            case 33:
                // Existing pattern verified, now let the user create a new one
                if (resultCode == RESULT_OK) {
                    // Auto-save was switched on when Set Pattern was tapped, before the comparator
                    // started. The creator's result comes back as code 34.
                    LockPatternActivity.IntentBuilder.newPatternCreator(this).startForResult(this, 34);
                    return;
                }
                // RESULT_FAILED is treated as a failed attempt and gets a toast. Any other non-OK
                // code, such as a cancel, is silent.
                if (resultCode == LockPatternActivity.RESULT_FAILED)
                    toast = Toast.makeText(this, R.string.message_verify_pattern_fail, Toast.LENGTH_SHORT);
                else
                    return;
                break;
            case 34:
                if (resultCode == RESULT_OK) {
                    // Refreshing enables Clear Pattern now that a pattern is stored.
                    refreshPreferenceStates();
                    toast = Toast.makeText(this, R.string.message_set_pattern_success, Toast.LENGTH_SHORT);
                } else if (resultCode == LockPatternActivity.RESULT_FAILED) {
                    toast = Toast.makeText(this, R.string.message_set_pattern_fail, Toast.LENGTH_SHORT);
                } else
                    return;
                break;
            case 35:
                // Code 35 is the comparator started from Clear Pattern. The pattern is removed
                // only after a verified match.
                if (resultCode == RESULT_OK) {
                    // clearPattern also refreshes the Clear Pattern item, so it becomes
                    // disabled.
                    clearPattern();
                    toast = Toast.makeText(this, R.string.message_clear_pattern_success, Toast.LENGTH_SHORT);
                } else if (resultCode == LockPatternActivity.RESULT_FAILED) {
                    toast = Toast.makeText(this, R.string.message_verify_pattern_fail, Toast.LENGTH_SHORT);
                } else
                    return;
                break;
            default:
                return;
        }
        toast.show();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

    }

    /**
     * On platforms before Lollipop, the five framework widget names below are inflated as their
     * AppCompat versions so they take the support library's tinting. Whatever super returns wins
     * when it is non-null. Returning null for any other name leaves creation to the normal
     * inflater.
     */
    @Override
    public View onCreateView(String name, Context context, AttributeSet attrs) {
        final View view = super.onCreateView(name, context, attrs);
        if (view != null) return view;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            switch (name) {
                case "EditText":
                    return new AppCompatEditText(this, attrs);
                case "Spinner":
                    return new AppCompatSpinner(this, attrs);
                case "CheckBox":
                    return new AppCompatCheckBox(this, attrs);
                case "RadioButton":
                    return new AppCompatRadioButton(this, attrs);
                case "CheckedTextView":
                    return new AppCompatCheckedTextView(this, attrs);
            }
        return null;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        LinearLayout root;
        AppBarLayout bar;
        // From API 15 on, the list's great-grandparent is cast as the LinearLayout container, and
        // the bar is inserted as its first child.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            root = (LinearLayout) findViewById(android.R.id.list).getParent().getParent().getParent();
            bar = (AppBarLayout) LayoutInflater.from(this).inflate(R.layout.settings_toolbar, root, false);
            root.addView(bar, 0); // insert at top
        } else {
            // On older platforms the list is pulled out of the content root and re-added with top
            // padding equal to the action-bar height. The bar is added last, so it is drawn over
            // that padded strip. For example, an actionBarSize of 56dp on a screen with density
            // 2.0 gives 112 pixels of padding.
            ViewGroup rootView = findViewById(android.R.id.content);
            ListView content = (ListView) rootView.getChildAt(0);

            rootView.removeAllViews();

            bar = (AppBarLayout) LayoutInflater.from(this).inflate(R.layout.settings_toolbar, rootView, false);
            int height;
            TypedValue tv = new TypedValue();
            if (getTheme().resolveAttribute(R.attr.actionBarSize, tv, true)) {
                height = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
            } else {
                // Used when the theme does not resolve actionBarSize; the padding then takes the
                // bar's current measured height.
                height = bar.getHeight();
            }
            content.setPadding(0, height, 0, 0);

            rootView.addView(content);
            rootView.addView(bar);
        }
        Toolbar toolbar = (Toolbar) bar.getChildAt(0);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The navigation arrow on the main screen closes the whole settings activity.
                finish();
            }
        });


        setupPreferences();
        refreshPreferenceStates();

        // This runs only on a fresh start, not on recreation with saved state. If the stored
        // switch is on, the SMS permission is requested again with code 903. A denial then unticks
        // the switch through onRequestPermissionsResult.
        if (savedInstanceState == null) {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            boolean enableSmsMonitoring = sharedPreferences.getBoolean("pref_key_sms_monitoring", false);
            if (enableSmsMonitoring)
                PermissionHelper.requestSmsPermission(SettingsActivity.this, 903);
        }
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Returning true lets the framework store the new value under the item's key. The default
        // false for unhandled keys leaves the stored value unchanged. Every handled case casts
        // newValue to Boolean, so these items must deliver Boolean values.
        switch (preference.getKey()) {
            case "pref_key_stealth_mode":
                // The stealth flag is not applied here; it is handed to the lock-pattern library's
                // display settings, which the pattern screens use.
                AlpSettings.Display.setStealthMode(this, ((Boolean) newValue).booleanValue());
                return true;
            case "pref_key_reminder_notifications":
                if ((Boolean) newValue) {
                    // Switching on schedules the daily reminders with the flag true, and switching
                    // off cancels them, so the scheduler follows the stored switch.
                    ReminderScheduler.scheduleDailyReminders(this, true);
                } else {
                    ReminderScheduler.cancelDailyReminders(this);
                }
                return true;
            case "pref_key_sms_monitoring":
                // The switch is stored as on right away, before the user answers the consent
                // dialog. Choosing No, or leaving the dialog with Back or a tap outside it, turns
                // it back off. Yes starts the permission request, and the receiver is enabled here
                // only when requestSmsPermission returns true; otherwise the result comes through
                // onRequestPermissionsResult.
                if (((Boolean) newValue)) {
                    // Show consent to user
                    new AlertDialog.Builder(SettingsActivity.this)
                            .setMessage(R.string.message_sms_monitoring_consent)
                            .setPositiveButton(R.string.label_yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (PermissionHelper.requestSmsPermission(SettingsActivity.this, 903)) {
                                        SmsReceiver.enableSmsReceiver(SettingsActivity.this);
                                        showSmsMonitoringTips();
                                    }
                                }
                            })
                            .setNegativeButton(R.string.label_no, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    smsMonitoringPreference.setChecked(false);
                                }
                            })
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    smsMonitoringPreference.setChecked(false);
                                }
                            })
                            .show();
                } else {
                    SmsReceiver.disableSmsReceiver(SettingsActivity.this);
                }
                return true;
            case "pref_key_currency_symbol_after_amount":
                // The static Money field changes at once and the framework persists the switch.
                // The broadcast uses the same action as a symbol change, so the same receivers
                // redraw amounts.
                Money.symbolAfterAmount = (Boolean) newValue;
                Intent intent = new Intent("net.gallelix.managecreditcardinstantly.custombroadcast.CURRENCYSYMBOLUPDATED");
                sendBroadcast(intent);
                return true;
            case "pref_key_currency_space_in_between":
                // Handled the same way as the symbol-position switch: the static field is updated
                // and amounts are redrawn through the shared broadcast action.
                Money.spaceBetween = (Boolean) newValue;
                Intent intentSpace = new Intent("net.gallelix.managecreditcardinstantly.custombroadcast.CURRENCYSYMBOLUPDATED");
                sendBroadcast(intentSpace);
                return true;
            default:
                return false;
        }
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Each handled key returns true to mark the click as consumed. Unknown keys return false
        // so the framework's default handling proceeds.
        switch (preference.getKey()) {
            case "pref_key_get_premium":
                AlertDialog.Builder premiumBuilder = new AlertDialog.Builder(this);
                premiumBuilder.setTitle(R.string.label_get_premium_version)
                        .setMessage(R.string.message_get_premium)
                        .setPositiveButton(getString(R.string.label_get_premium), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The store app is tried first through the market scheme. When no
                                // app handles that scheme, startActivity throws
                                // ActivityNotFoundException, and the same listing's web page is
                                // opened instead.
                                try {
                                    startActivity(new Intent(
                                            Intent.ACTION_VIEW,
                                            Uri.parse("market://details?id=net.gallelix.managecreditcardinstantly")));
                                } catch (ActivityNotFoundException e) {
                                    startActivity(new Intent(
                                            Intent.ACTION_VIEW,
                                            Uri.parse("https://play.google.com/store/apps/details?id=net.gallelix.managecreditcardinstantly")));
                                }
                            }
                        }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                premiumBuilder.show();
                return true;
            case "pref_key_currency_symbol":
                final String customLabel = getString(R.string.label_custom);
                // The list has 14 entries with customLabel last. The preselection fallback below
                // relies on that position, and the click handler relies on matching customLabel's
                // text.
                final CharSequence[] items = new CharSequence[]{"$", "€", "£", "₤", "₱", "฿", "₨", "₹", "₪", "元", "圓", "¥", "₩", customLabel};
                final List<CharSequence> symbols = new ArrayList<>(Arrays.asList(items));

                // Unknown symbols select the custom entry
                int checkedItem = symbols.indexOf(Money.currencySymbol);
                // For example, a current symbol of "€" gives index 1, and that row is preselected.
                // A saved custom "CHF" is not in the list, so indexOf returns -1 and the last row,
                // index 13, is checked.
                if (checkedItem == -1)
                    checkedItem = symbols.size() - 1;

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setSingleChoiceItems(items, checkedItem, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which indexes symbols in the same order as items, because symbols is
                        // built from items.
                        String symbol = symbols.get(which).toString();
                        // Choosing the custom row opens a second dialog with a one-line field
                        // capped at five characters. Its OK saves the trimmed text, and Cancel
                        // leaves the current symbol untouched.
                        if (symbol.equals(customLabel)) {
                            final EditText input = new EditText(SettingsActivity.this);
                            input.setSingleLine(true);
                            input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(5)});

                            AlertDialog.Builder customBuilder = new AlertDialog.Builder(SettingsActivity.this);
                            customBuilder.setTitle(R.string.label_enter_custom_value)
                                    .setView(input)
                                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            String symbol = input.getText().toString().trim();
                                            saveCurrencySymbol(symbol);
                                        }
                                    }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                            AlertDialog customDialog = customBuilder.create();
                            // The window exists only after create(). Setting the soft-input mode
                            // there makes the keyboard appear as soon as the input dialog opens.
                            customDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                            customDialog.show();
                        } else {
                            saveCurrencySymbol(symbol);
                        }
                        // The list dialog closes after any pick. For the custom row, the input
                        // dialog is already showing on its own.
                        dialog.dismiss();
                    }
                });
                builder.show();
                return true;
            case "pref_key_backup":
                // With no card in CreditCard.db there is nothing to back up, so the user gets a toast
                // and no backup starts.
                if (!FileManager.cardExists(this, "CreditCard.db")) {
                    Toast.makeText(this, getString(R.string.message_no_data), Toast.LENGTH_SHORT).show();
                    return true;
                }
                // The document creator used by the main method is only available from KitKat on,
                // so older devices back up directly without being offered a choice.
                if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    backupDatabase();
                } else {
                    showBackupMethodDialog();
                }
                return true;
            case "pref_key_restore":
                AlertDialog.Builder restoreBuilder = new AlertDialog.Builder(SettingsActivity.this);
                restoreBuilder.setMessage(getString(R.string.message_confirm_restore))
                        .setPositiveButton(getString(R.string.pref_restore_title), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // After confirmation the system content picker opens. The chosen
                                // file's URI returns to onActivityResult under code 32, where the
                                // restore runs.
                                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                                intent.setType("application/*");
                                startActivityForResult(intent, 32);
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });
                AlertDialog restoreDialog = restoreBuilder.create();
                restoreDialog.show();
                return true;
            case "pref_key_wipe":
                AlertDialog.Builder wipeBuilder = new AlertDialog.Builder(SettingsActivity.this);
                wipeBuilder.setMessage(getString(R.string.message_confirm_wipe))
                        .setPositiveButton(getString(R.string.action_delete), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // deleteDatabase returns error text on failure. On success the
                                // cache is cleared and COREDATAUPDATED is broadcast, as after a
                                // restore, so open screens reload empty data.
                                String errorMessage = FileManager.deleteDatabase(SettingsActivity.this);
                                Toast toast;
                                if (errorMessage != null && !errorMessage.isEmpty()) {
                                    toast = Toast.makeText(
                                            SettingsActivity.this,
                                            String.format(
                                                    "%s. %s",
                                                    getString(R.string.message_wipe_fail),
                                                    errorMessage),
                                            Toast.LENGTH_LONG);
                                } else {
                                    CreditCardManager.getInstance().clearCache();
                                    Intent intent = new Intent("net.gallelix.managecreditcardinstantly.custombroadcast.COREDATAUPDATED");
                                    sendBroadcast(intent);

                                    toast = Toast.makeText(SettingsActivity.this, R.string.message_wipe_success, Toast.LENGTH_SHORT);
                                }
                                toast.show();
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });
                AlertDialog wipeDialog = wipeBuilder.create();
                wipeDialog.show();
                return true;
            case "pref_key_delete_all_transactions":
                AlertDialog.Builder deleteBuilder = new AlertDialog.Builder(SettingsActivity.this);
                deleteBuilder.setMessage(getString(R.string.message_confirm_delete_all_transactions))
                        .setPositiveButton(getString(R.string.action_delete), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // No error is reported on this path, so the success toast always
                                // follows. The broadcast lets screens showing transactions reload.
                                CreditCardManager.getInstance().deleteAllTransactions();
                                Intent intent = new Intent("net.gallelix.managecreditcardinstantly.custombroadcast.COREDATAUPDATED");
                                sendBroadcast(intent);
                                Toast.makeText(SettingsActivity.this, R.string.message_delete_all_transactions_success, Toast.LENGTH_SHORT).show();
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                AlertDialog deleteDialog = deleteBuilder.create();
                deleteDialog.show();
                return true;
            case "pref_key_set_pattern":
                // Auto-save is switched on so the library stores whatever pattern the creator
                // records. When a pattern already exists, it must first be matched by the
                // comparator under code 33, and onActivityResult then chains to the creator under
                // code 34.
                AlpSettings.Security.setAutoSavePattern(this, true);
                // An existing pattern has to be verified first
                LockPatternActivity.IntentBuilder patternIntentBuilder;
                int patternRequestCode;
                if (hasLockPattern(this)) {
                    patternIntentBuilder = LockPatternActivity.IntentBuilder.newPatternComparator(this);
                    patternRequestCode = 33;
                } else {
                    patternIntentBuilder = LockPatternActivity.IntentBuilder.newPatternCreator(this);
                    patternRequestCode = 34;
                }
                patternIntentBuilder.startForResult(this, patternRequestCode);
                return true;
            case "pref_key_clear_pattern":
                // The item is normally disabled when no pattern is stored, and if reached without
                // one it simply clears and refreshes. When a pattern is stored, the user must
                // match it first, under code 35.
                if (hasLockPattern(this))
                    LockPatternActivity.IntentBuilder.newPatternComparator(this).startForResult(this, 35);
                else
                    clearPattern();
                return true;
            case "pref_key_rate_app":
                // The running package's name builds the listing address, so the listing opened
                // matches the installed build. The store-app-then-web fallback works as in the
                // premium case.
                String packageName = getPackageName();
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
                } catch (ActivityNotFoundException e) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
                }
                return true;
            case "pref_key_share_app":
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The app name is inserted into the subject format string, and a store link built
                // from this package name is inserted into the body. The chooser lets the user pick
                // the app to share with.
                intent.putExtra(Intent.EXTRA_SUBJECT, String.format(getString(R.string.message_share_app_subject), getString(R.string.app_name)));
                intent.putExtra(Intent.EXTRA_TEXT, String.format(getString(R.string.message_share_app_text), "https://play.google.com/store/apps/details?id=" + getPackageName()));
                startActivity(Intent.createChooser(intent, getString(R.string.label_share_using)));
                return true;
            case "pref_key_changelog":
                AlertDialog.Builder changelogBuilder = new AlertDialog.Builder(this);
                changelogBuilder.setTitle(R.string.label_changelog)
                        .setMessage(getChangelogText())
                        .setPositiveButton(android.R.string.ok, null);
                changelogBuilder.show();
                return true;
            case "pref_key_licenses":
                final WebView webView = new WebView(this);
                // The licenses dialog is built only in onPageFinished, so it opens with the
                // content already loaded. Links followed from the page load inside the same
                // WebView, which the dialog already holds.
                webView.loadUrl("file:///android_asset/licenses.html");
                webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        // Returning true after loading the URL in the same view keeps navigation
                        // inside the dialog instead of handing it to another app.
                        view.loadUrl(url);
                        return true;
                    }

                    @Override
                    public void onPageFinished(WebView view, String url) {
                        // onPageFinished runs again for every page loaded in this WebView. Once
                        // the view sits inside a dialog it has a parent, so no second dialog is
                        // created.
                        if (webView.getParent() != null) return;
                        AlertDialog.Builder licensesBuilder = new AlertDialog.Builder(SettingsActivity.this);
                        licensesBuilder.setTitle(R.string.label_licenses)
                                .setView(webView)
                                .setPositiveButton(android.R.string.ok, null);
                        AlertDialog licensesDialog = licensesBuilder.create();
                        licensesDialog.show();
                    }
                });
                return true;
            case "pref_key_eula":
                AlertDialog.Builder eulaBuilder = new AlertDialog.Builder(this);
                eulaBuilder.setTitle(R.string.label_eula)
                        .setMessage(R.string.message_eula)
                        .setPositiveButton(android.R.string.ok, null);
                AlertDialog eulaDialog = eulaBuilder.create();
                eulaDialog.show();
                return true;
            case "pref_key_categories":
                // Category editing happens in its own activity, started without waiting for a
                // result.
                startActivity(new Intent(this, CategoryActivity.class));
                return true;
            default:
                return false;
        }
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        super.onPreferenceTreeClick(preferenceScreen, preference);
        if (preference != null &&
                preference instanceof PreferenceScreen) {

            PreferenceScreen nestedScreen = (PreferenceScreen) preference;
            if (nestedScreen.getDialog() != null) {
                nestedScreen.getDialog().getWindow().getDecorView().setBackgroundDrawable(
                        this.getWindow().getDecorView().getBackground().getConstantState().newDrawable());
                addToolbarToDialog(nestedScreen);
            }
        }
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

            switch (requestCode) {
                case 903:
                    // The grant path mirrors the immediate Yes path of the consent dialog: it
                    // enables the receiver and shows the tips.
                    SmsReceiver.enableSmsReceiver(SettingsActivity.this);
                    showSmsMonitoringTips();
                    break;
                default:
                    break;
            }
        } else {
            switch (requestCode) {
                case 903:
                    // Force unchecked
                    smsMonitoringPreference.setChecked(false);
                    // The receiver is disabled as well, so SMS handling stops while the switch
                    // shows off. The dialog then explains that the permission was refused.
                    SmsReceiver.disableSmsReceiver(SettingsActivity.this);
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(R.string.message_sms_monitoring_permission_denied)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).show();
                    break;
                default:
                    break;
            }
        }
    }
}
