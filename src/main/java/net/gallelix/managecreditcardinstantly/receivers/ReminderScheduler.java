package net.gallelix.managecreditcardinstantly.receivers;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.res.ResourcesCompat;

import java.util.Calendar;

import net.gallelix.managecreditcardinstantly.MainActivity;
import net.gallelix.managecreditcardinstantly.R;
import net.gallelix.managecreditcardinstantly.data.CreditCard;
import net.gallelix.managecreditcardinstantly.data.CreditCardManager;

public class ReminderScheduler {
    /**
     * Scans all cards and posts at most one notification per kind, labelled with the nearest day
     * count among the cards that qualify.
     */
    public static void showDueReminders(Context context) {
        boolean showDueReminder = false;
        boolean showAnnualFeeReminder = false;
        boolean showExpiryReminder = false;
        // 999 is a starting value that the minimum over the cards replaces; a card that sets a
        // flag also lowers its count, so 999 is never shown.
        int nearestDueDays = 999;
        int nearestAnnualFeeDays = 999;
        int nearestExpiryDays = 999;

        CreditCardManager cardManager = CreditCardManager.getInstance();
        for (CreditCard card : cardManager.getCards()) {
            // Due reminders only for cards that neither ignore the due date nor are settled on billing
            if (card.ignoreDueDate == false && card.isSettledOnBilling() == false) {
                int daysUntilPayment = card.getDaysUntilPayment();
                // Negative (overdue) days are not excluded here, unlike the annual fee and expiry
                // counts. Since they are <= 3, they also trigger the reminder.
                nearestDueDays = daysUntilPayment < nearestDueDays ? daysUntilPayment : nearestDueDays;
                // Show for 3 days before due and on the 7th day
                if (daysUntilPayment <= 3 || daysUntilPayment == 7) {
                    showDueReminder = true;
                }
            }

            // Show annual fee notifications
            if (card.hasAnnualFee() && !card.isAnnualFeeWaived()) {
                int daysUntilAnnualFee = card.getDaysUntilAnnualFee();
                nearestAnnualFeeDays = (nearestAnnualFeeDays > daysUntilAnnualFee && daysUntilAnnualFee >= 0) ? daysUntilAnnualFee : nearestAnnualFeeDays;
                // Show for 3 days before, and on the 7th, 14th, 21st, 30th and 60th days before
                if ((daysUntilAnnualFee >= 0 && daysUntilAnnualFee <= 3) || daysUntilAnnualFee == 7 || daysUntilAnnualFee == 14 || daysUntilAnnualFee == 21 || daysUntilAnnualFee == 30 || daysUntilAnnualFee == 60) {
                    showAnnualFeeReminder = true;
                }
            }

            // Show expiry notifications
            int daysUntilExpiry = card.getDaysUntilExpiry();
            nearestExpiryDays = daysUntilExpiry < nearestExpiryDays && daysUntilExpiry >= 0 ? daysUntilExpiry : nearestExpiryDays;
            // Show for 3 days before expiry, and on the 7th, 14th, 21st, 30th and 60th days before
            if ((daysUntilExpiry >= 0 && daysUntilExpiry <= 3) || daysUntilExpiry == 7 || daysUntilExpiry == 14 || daysUntilExpiry == 21 || daysUntilExpiry == 30 || daysUntilExpiry == 60) {
                showExpiryReminder = true;
            }
        }

        if (showExpiryReminder) {
            // IDs 5, 4 and 2 are used as the notification ID, the PendingIntent request code and
            // the FILTERID that MainActivity receives.
            postReminderNotification(context, 5, context.getString(R.string.label_expiry_date_short) + " " + CreditCard.formatDaysFromToday(context, nearestExpiryDays, false));
        }

        if (showAnnualFeeReminder) {
            postReminderNotification(context, 4, context.getString(R.string.label_annual_fee_due_date_short) + " " + CreditCard.formatDaysFromToday(context, nearestAnnualFeeDays, false));
        }

        if (showDueReminder) {
            postReminderNotification(context, 2, context.getString(R.string.label_current_due_date_short) + " " + CreditCard.formatDaysFromToday(context, nearestDueDays, false));
        }
    }

    private static void postReminderNotification(Context context, int appFilterID, String title) {

        Intent mainIntent = new Intent(context, MainActivity.class);
        mainIntent.putExtra("net.gallelix.managecreditcardinstantly.FILTERID", appFilterID);
        // A distinct request code per ID keeps each reminder's intent separate.
        // FLAG_CANCEL_CURRENT replaces any older one.
        PendingIntent viewTransactionsIntent = PendingIntent.getActivity(context, appFilterID, mainIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "reminder_notification_channel_id")
                .setSmallIcon(R.drawable.ic_credit_card_white)
                .setContentTitle(title)
                .setContentText(context.getString(R.string.message_tap_to_show))
                .setColor(ResourcesCompat.getColor(context.getResources(), R.color.colorPrimary, null))
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setContentIntent(viewTransactionsIntent);

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(appFilterID, builder.build());
    }

    public static void scheduleDailyReminders(Context context, Boolean rescheduleToday) {
        // Enable Device Boot Receiver to schedule the alarm after reboot
        ComponentName receiver = new ComponentName(context, DeviceBootReceiver.class);
        PackageManager pm = context.getPackageManager();
        pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);

        // Schedule alarm to show daily reminders
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // This must match the intent that cancelDailyReminders builds, or the old alarm would
        // survive.
        PendingIntent operation = createReminderAlarmIntent(context);

        // Cancel any existing alarms for the same operation
        alarmManager.cancel(operation);

        Calendar reminderTime = Calendar.getInstance();
        // 07 is an octal literal, which equals 7, so the alarm is set for 07:00.
        reminderTime.set(Calendar.HOUR_OF_DAY, 07);
        reminderTime.set(Calendar.MINUTE, 0);
        reminderTime.set(Calendar.SECOND, 0);
        Calendar currentTime = Calendar.getInstance();
        // Unless rescheduleToday is set, a reminder time already past today moves to tomorrow
        if (!rescheduleToday && reminderTime.before(currentTime)) {
            reminderTime.add(Calendar.DATE, 1);
        }
        // The repeat is inexact and uses RTC, so it does not wake a sleeping device and may fire
        // late. A start time in the past makes it fire promptly.
        alarmManager.setInexactRepeating(AlarmManager.RTC, reminderTime.getTimeInMillis(), AlarmManager.INTERVAL_DAY, operation);
    }

    public static void cancelDailyReminders(Context context) {
        // Disable Device Boot Receiver so the alarm is not scheduled again after reboot
        ComponentName receiver = new ComponentName(context, DeviceBootReceiver.class);
        context.getPackageManager().setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);

        // Clear any dues reminder alarm
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent operation = createReminderAlarmIntent(context);
        alarmManager.cancel(operation);
    }

    private static PendingIntent createReminderAlarmIntent(Context context) {
        Intent intent = new Intent(context, AlarmReceiver.class);
        // The fixed request code 5927 makes scheduling and cancelling resolve to the same
        // PendingIntent.
        return PendingIntent.getBroadcast(context, 5927, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
