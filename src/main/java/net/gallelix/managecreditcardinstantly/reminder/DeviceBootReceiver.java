/*
 * On any broadcast it receives, reschedules the daily reminders through ReminderScheduler, but
 * only while the reminder-notifications setting in the default shared preferences is on.
 */
package net.gallelix.managecreditcardinstantly.reminder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class DeviceBootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Set the alarm here.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // A missing key reads as true, so reminders are rescheduled until the user explicitly
        // switches them off.
        boolean reminderEnabled = preferences.getBoolean("pref_key_reminder_notifications", true);
        if (reminderEnabled) {
            net.gallelix.managecreditcardinstantly.receivers.ReminderScheduler.scheduleDailyReminders(context, true);
        }
    }
}
