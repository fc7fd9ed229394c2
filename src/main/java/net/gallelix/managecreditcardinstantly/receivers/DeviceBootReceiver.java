/*
 * Re-arms the daily reminder alarm after the device boots, because alarms do not survive a reboot,
 * and only if the reminder preference is on (on by default).
 */
package net.gallelix.managecreditcardinstantly.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class DeviceBootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        boolean reminderEnabled = preferences.getBoolean("pref_key_reminder_notifications", true);
        if (reminderEnabled) {
            // Passing true keeps today's 07:00 even when it has already passed, instead of moving
            // the first alarm to tomorrow.
            ReminderScheduler.scheduleDailyReminders(context, true);
        }
    }
}
