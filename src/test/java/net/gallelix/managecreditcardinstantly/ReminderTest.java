/*
 * Tests the daily reminder pipeline end to end. CalendarUtils.today is pinned to 2 March 2025, and
 * the utils package is instrumented so that Robolectric can swap in the shadow's static method.
 * Two cards are saved, a boot broadcast makes the app schedule a repeating alarm, and firing that
 * alarm posts notifications depending on the reminder preference. Tapping each notification's
 * intent must open MainActivity on the matching list view, showing only the card the notification
 * is about.
 */
package net.gallelix.managecreditcardinstantly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.Spinner;

import net.gallelix.managecreditcardinstantly.data.CreditCard;
import net.gallelix.managecreditcardinstantly.data.CreditCardManager;
import net.gallelix.managecreditcardinstantly.utils.CalendarUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/** The day counts that decide a reminder are fixed by pinning the app's today to 2 March 2025. */
@Config(instrumentedPackages = "net.gallelix.managecreditcardinstantly.utils", shadows = ReminderTest.March2.class)
public class ReminderTest extends AppTestBase {

    /**
     * Replaces CalendarUtils.today for every call in this class's tests; only the app's "today" is
     * fixed, and the device clock stays real.
     */
    @Implements(CalendarUtils.class)
    public static class March2 {
        @Implementation
        public static Calendar today() {
            Calendar today = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            // clear() zeroes every field, so the pinned day starts at midnight UTC and day
            // differences come out whole.
            today.clear();
            today.set(2025, Calendar.MARCH, 2);
            return today;
        }
    }

    /**
     * Saves a card without reading it back. Callers must clear the card cache before the app reads
     * the cards again, as the test does after seeding.
     */
    private static void addCard(String name, String dueDay, String expiryMonth, String expiryYear, String fee, boolean ignoreDueDate) {
        CreditCard card = new CreditCard();
        card.name = name;
        card.cardType = "Visa";
        card.statementDay = "1";
        card.dueDay = dueDay;
        card.expiryMonth = expiryMonth;
        card.expiryYear = expiryYear;
        card.waiverCondition = fee;
        card.ignoreDueDate = ignoreDueDate;
        CreditCardManager.getInstance().saveCard(card);
    }

    @Test
    public void bootSchedulesAlarmWhoseRemindersOpenTheirView() {
        // Due in 2 days, annual fee on 1 April (30 days), expiry 2028.
        addCard("Fee card", "4", "04", "28", "Yearly", false);
        // Due today but paid after due, so no due reminder; expires 1 May (60 days), no fee.
        addCard("Old card", "2", "05", "25", "[Free]", true);
        CreditCardManager.getInstance().clearCardCache();

        // setPackage limits the boot broadcast to this app's receivers.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        shadowOf(app.getMainLooper()).idle();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // The alarm repeats daily at hour 7 on the real current date, because Calendar.getInstance
        // here is not affected by the pinned CalendarUtils.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        assertEquals(7, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(Calendar.getInstance().get(Calendar.DATE), at.get(Calendar.DATE));

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Reminders switched off: the alarm posts nothing.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_key_reminder_notifications", false).commit();
        // With the preference stored as false before the alarm fires, the firing must post no
        // notification.
        alarms.fireAlarm(alarm);
        shadowOf(app.getMainLooper()).idle();
        assertEquals(0, shadowOf(nm).getAllNotifications().size());

        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_key_reminder_notifications", true).commit();
        // The alarm is looked up again and fired after reminders are re-enabled. Three
        // notifications follow: Fee card's payment and annual fee, and Old card's expiry.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(app.getMainLooper()).idle();
        assertEquals(3, shadowOf(nm).getAllNotifications().size());
        // Both arrays are indexed by notification id, and ids 0, 1 and 3 are placeholders. Day
        // counts follow from 2 March: due day 4 is 2 days away, 1 April is 29 + 1 = 30 days away,
        // and 1 May is 30 + 30 = 60 days away.
        String[] titles = {"", "", "Payment due: 2 days", "", "Annual fee due: 30 days", "Card expiry: 60 days"};
        String[] shown = {"", "", "Fee card", "", "Fee card", "Old card"};
        for (int id : new int[] {2, 4, 5}) {
            Notification notification = shadowOf(nm).getNotification(id);
            assertEquals(titles[id], notification.extras.getString(Notification.EXTRA_TITLE));
            // The PendingIntent's saved intent is the one a tap would deliver, so building
            // MainActivity with it reproduces the tap.
            Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
            MainActivity activity = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
            shadowOf(app.getMainLooper()).idle();
            // Each notification id must equal the spinner position the tap selects: 2 for due
            // payments, 4 for annual fees and 5 for expiring cards.
            assertEquals(id, ((Spinner) activity.findViewById(R.id.app_bar_spinner)).getSelectedItemPosition());
            assertEquals(List.of(shown[id]), MainActivityTest.shownCards(activity));
        }
    }
}
