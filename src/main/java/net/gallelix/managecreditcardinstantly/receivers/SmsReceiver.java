/*
 * Turns incoming SMS into prompts to record a card transaction. onReceive checks the
 * SMS-monitoring preference, extracts each message from the broadcast and hands its body to
 * parseTransactionFromSms. That method drops OTP texts, matches a stored card by its four-digit
 * number, takes the first amount with two decimals and builds an intent for
 * AddUpdateTransactionActivity. Each result becomes a notification that opens that editor. With
 * fromLiveReceive false the parser also accepts messages with no known card, and the enable and
 * disable methods switch the manifest component itself.
 */
package net.gallelix.managecreditcardinstantly.receivers;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Telephony;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.telephony.SmsMessage;
import android.util.Log;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.gallelix.managecreditcardinstantly.AddUpdateTransactionActivity;
import net.gallelix.managecreditcardinstantly.R;
import net.gallelix.managecreditcardinstantly.data.CreditCard;
import net.gallelix.managecreditcardinstantly.data.CreditCardManager;

public class SmsReceiver extends BroadcastReceiver {

    /**
     * The card ID is always put, including -1 when a non-live parse found no card.
     */
    private static Intent buildTransactionIntent(Context context, int cardId, long amountInCents, String transactionMessage)
    {
        Intent intent = new Intent(context, AddUpdateTransactionActivity.class);
        intent.putExtra("net.gallelix.managecreditcardinstantly.CREDITCARDID", cardId);
        // Zero means the parser found no amount, so the extra is left out rather than sent as
        // zero.
        if (amountInCents != 0) {
            intent.putExtra("net.gallelix.managecreditcardinstantly.TRANSACTIONAMOUNT", amountInCents);
        }
        intent.putExtra("net.gallelix.managecreditcardinstantly.TRANSACTIONCATENOTES", transactionMessage);
        return intent;
    }

    // Extracts transaction information from SMS
    public static Intent parseTransactionFromSms(Context context, String message, boolean fromLiveReceive)
    {
        // The OTP filter applies only to live messages; other callers get every message parsed.
        if (fromLiveReceive)
        {
            // Filter out OTPs
            if (message.matches("(.*)[^a-zA-Z\\d]OTP[^a-zA-Z\\d](.*)") || message.toUpperCase().contains("ONE TIME PASSWORD"))
            {
                // Null tells handleSmsMessage to post nothing.
                return null;
            }
        }

        // Find card from the last 4 digits
        int cardId = -1;
        // The loop breaks on the first match, so list order decides when a message contains
        // several stored numbers.
        for (CreditCard card : CreditCardManager.getInstance().getCards())
        {
            // Skip cards without a 4-digit card number
            if (card.cardNumber == null || 4 != card.cardNumber.length())
            {
                continue;
            }

            // Match unless the card number is followed by another digit
            int cardNumberIndex = message.indexOf(card.cardNumber);
            // For example, with card number "1234", "card ending 1234." matches but "card 12345"
            // does not.
            if (cardNumberIndex != -1 && (cardNumberIndex + 4 >= message.length() || message.charAt(cardNumberIndex + 4) < '0' || message.charAt(cardNumberIndex + 4) > '9'))
            {
                cardId = card.cardId;
                break;
            }
        }

        // If this is a live receive, it doesn't make sense to add or update a transaction with unknown card ID
        if (fromLiveReceive && cardId == -1)
        {
            return null;
        }

        // Find the first amount with two decimals; all its digits are taken together
        Pattern transactionAmountPattern = Pattern.compile("(((\\d{1,3}\\.)+\\d{3})|((\\d{1,3},)+\\d{3})|((\\d{1,3}\\s)+\\d{3})|\\d+)(\\.|,)\\d{2}([^\\d]|$)");
        Matcher transactionAmountMatcher = transactionAmountPattern.matcher(message);
        // Zero means no amount yet.
        long amountInCents = 0;
        // A match that reduces to zero, such as "0.00", keeps the search going. For "Rs 1,234.56
        // spent", group(0) is "1,234.56 " including the trailing non-digit, and stripping
        // non-digits leaves 123456 cents.
        while (amountInCents == 0 && transactionAmountMatcher.find()) {
            amountInCents = Long.valueOf(transactionAmountMatcher.group(0).replaceAll("[^\\d]", ""));
        }

        // Outside a live receive, skip messages with neither a card nor an amount
        if (!fromLiveReceive && cardId == -1 && amountInCents == 0)
        {
            return null;
        }

        // Build and return the transaction with available data
        return buildTransactionIntent(context, cardId, amountInCents, message);
    }

    /**
     * Toggling the component changes whether the system delivers SMS broadcasts to this receiver
     * at all. DONT_KILL_APP keeps the running process alive across the change.
     */
    public static void enableSmsReceiver(Context context) {
        ComponentName component = new ComponentName(context, SmsReceiver.class);
        context.getPackageManager().setComponentEnabledSetting(component,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
    }

    /**
     * After this no broadcasts arrive, whatever the monitoring preference says.
     */
    public static void disableSmsReceiver(Context context) {
        ComponentName component = new ComponentName(context, SmsReceiver.class);
        context.getPackageManager().setComponentEnabledSetting(component,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
    }

    private static void showTransactionNotification(Context context, int cardId, Intent transactionDetails) {
        // Each card gets its own notification slot, for example card 3 uses 13, so a later SMS for
        // the same card replaces the earlier notification.
        int notificationID = 10 + cardId;
        // The request code matches the notification ID, and FLAG_CANCEL_CURRENT drops any earlier
        // PendingIntent with that code so the new extras are used.
        PendingIntent pi = PendingIntent.getActivity(context, notificationID, transactionDetails, PendingIntent.FLAG_CANCEL_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "sms_notification_channel_id")
                .setSmallIcon(R.drawable.ic_add_shopping_cart_white_24dp)
                .setContentTitle(context.getString(R.string.message_transaction_detected))
                .setContentText(context.getString(R.string.message_tap_to_add_transaction))
                .setColor(ResourcesCompat.getColor(context.getResources(), R.color.colorAccent, null))
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setContentIntent(pi);

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(notificationID, builder.build());
    }

    private static void handleSmsMessage(Context context, SmsMessage msg) {
        if(msg == null) {
            Log.e("SmsReceiver", "message is null");
            return;
        }
        String body = msg.getDisplayMessageBody();
        Log.i("SmsReceiver", "SMS received");

        Intent transactionDetails = parseTransactionFromSms(context, body, true);
        if(transactionDetails != null) {
            // The default 0 is not reached here, because a live parse returns null when no card
            // matched.
            showTransactionNotification(context, transactionDetails.getIntExtra("net.gallelix.managecreditcardinstantly.CREDITCARDID", 0), transactionDetails);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Off by default, so nothing is parsed until the user turns monitoring on, even while the
        // component is enabled.
        boolean smsMonitoringEnabled = preferences.getBoolean("pref_key_sms_monitoring", false);
        if (smsMonitoringEnabled == false) {
            return;
        }

        final Bundle bundle = intent.getExtras();

        try {
            if (bundle != null) {
                // KitKat and later use the Telephony helper; older versions read the raw "pdus"
                // array. Either way each part of a multi-part SMS is parsed as a separate message.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    SmsMessage[] msgs = Telephony.Sms.Intents.getMessagesFromIntent(intent);
                    if (msgs != null) {
                        for (SmsMessage msg : msgs) {
                            handleSmsMessage(context, msg);
                        }
                    }
                } else {
                    final Object[] pdus = (Object[]) bundle.get("pdus");
                    if (pdus != null) {
                        for (Object pdu : pdus) {
                            handleSmsMessage(context, SmsMessage.createFromPdu((byte[]) pdu));
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any exception is logged and swallowed, and the messages after the failing one in the
            // same broadcast are not handled.
            Log.e("SmsReceiver", "Exception smsReceiver" +e);
        }

    }
}
