/*
 * Handles an alarm broadcast by passing the context to ReminderScheduler, which shows whichever
 * reminders are currently due.
 */
package net.gallelix.managecreditcardinstantly.reminder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        net.gallelix.managecreditcardinstantly.receivers.ReminderScheduler.showDueReminders(context);
    }
}
