/*
 * Runs when the daily reminder alarm fires and hands off to ReminderScheduler to post due-date,
 * annual fee and expiry reminders. It does so only while the reminder preference is on.
 */
package net.gallelix.managecreditcardinstantly.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class AlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The default of true means reminders run even if the user never opened the setting.
        boolean reminderEnabled = preferences.getBoolean("pref_key_reminder_notifications", true);
        if (reminderEnabled) {
            ReminderScheduler.showDueReminders(context);
        }
    }
}
