/*
 * Prepares process-wide state as soon as the app starts, before any activity runs.
 * CreditCardManager is initialized first, so later getInstance callers find it ready. On Android O
 * and newer, a reminder channel and an SMS channel are then registered with the notification
 * manager. Both channels are built by one helper at default importance.
 */
package net.gallelix.managecreditcardinstantly;

import android.annotation.TargetApi;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import net.gallelix.managecreditcardinstantly.data.CreditCardManager;

public class DefaultApplication extends Application {

    /**
     * The annotation allows NotificationChannel here because the only caller runs it on Android O
     * or newer.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private NotificationChannel buildChannel(String id, CharSequence name, String description) {
        final NotificationChannel channel = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_DEFAULT);

        channel.setDescription(description);

        return channel;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The manager is initialized with the application context, which lives as long as the
        // process.
        CreditCardManager.getInstance().initialize(this);

        // Notification channels exist only from Android O onward, so older versions skip
        // registration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationManager manager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

            NotificationChannel reminderChannel = buildChannel(
                    "reminder_notification_channel_id",
                    getString(R.string.system_reminder_notification_channel_name),
                    getString(R.string.system_reminder_notification_channel_description));
            // Registering a channel id that already exists does not create a duplicate, so
            // repeating this on every start is harmless.
            manager.createNotificationChannel(reminderChannel);

            if ("pro".equals("pro")) {
                NotificationChannel smsChannel = buildChannel(
                        "sms_notification_channel_id",
                        getString(R.string.system_sms_notification_channel_name),
                        getString(R.string.system_sms_notification_channel_description));
                manager.createNotificationChannel(smsChannel);
            }
        }
    }
}
