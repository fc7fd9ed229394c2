/*
 * Checks how SMS text becomes a transaction. SmsReceiver.parseTransactionFromSms takes an amount
 * in cents and the card whose last four digits appear in the text. A real SMS_RECEIVED broadcast,
 * once the monitoring preference is on, posts a notification whose tap intent carries the card id
 * and the editor's fields. sms() packs a body into the pdu the broadcast carries, receive()
 * delivers it and returns the notifications posted so far, and the cards come from
 * MainActivityTest.addCard.
 */
package net.gallelix.managecreditcardinstantly.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import net.gallelix.managecreditcardinstantly.AppTestBase;
import net.gallelix.managecreditcardinstantly.MainActivityTest;
import net.gallelix.managecreditcardinstantly.data.CreditCard;

import org.junit.Test;

import java.util.List;

public class SmsReceiverTest extends AppTestBase {
    /**
     * Extra key for the parsed amount, in cents (45.60 reads as 4560).
     */
    private static final String AMOUNT = "net.gallelix.managecreditcardinstantly.TRANSACTIONAMOUNT";

    /** An SMS_RECEIVED broadcast carrying body as one 3GPP pdu. */
    private static Intent sms(String body) {
        byte[] submit = SmsMessage.getSubmitPdu(null, "5550100", body, false).encodedMessage;
        byte[] pdu = new byte[submit.length + 1]; // leading 0: no service centre address
        System.arraycopy(submit, 0, pdu, 1, submit.length);
        // "pdus" and "format" are the extras that Telephony.Sms.Intents.getMessagesFromIntent
        // reads from an SMS_RECEIVED intent.
        return new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
                .putExtra("pdus", new Object[] {pdu}).putExtra("format", "3gpp");
    }

    private List<Notification> receive(String body) {
        app.sendBroadcast(sms(body));
        // Idling the main looper runs the receiver, and anything it posts, before the
        // notifications are read.
        shadowOf(app.getMainLooper()).idle();
        // getAllNotifications returns every notification posted so far in the test, so the counts
        // below are cumulative.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void smsNamingCardPostsNotificationOpeningEditor() {
        MainActivityTest.addCard("Alpha", "1111", 21, 37, "[Free]", 0);
        CreditCard bravo = MainActivityTest.addCard("Bravo", "2222", 11, 1, "[Free]", 0);
        String text = "Your card ending 2222 was charged USD 45.60 at Store";
        assertEquals(0, receive(text).size()); // monitoring is off by default
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_key_sms_monitoring", true).commit();
        // With monitoring on, a message containing an OTP still posts nothing.
        assertEquals(0, receive("Your OTP is 482913 for 45.60 on card 2222").size());

        List<Notification> posted = receive(text);
        // The count is 1, not 3, because the two earlier sends posted nothing.
        assertEquals(1, posted.size());
        Intent tap = shadowOf(posted.get(0).contentIntent).getSavedIntent();
        assertEquals(bravo.cardId, tap.getIntExtra("net.gallelix.managecreditcardinstantly.CREDITCARDID", -1));
        // The editor gets the card as its last four digits plus name, the amount text with two
        // decimals, and the whole message.
        assertEquals(List.of("2222 Bravo", "45.60", text), MainActivityTest.editorFields(tap));
    }

    /**
     * Parses as shared text (live false) and returns the amount extra, or 0 if it is absent.
     */
    private long amount(String message) {
        Intent intent = SmsReceiver.parseTransactionFromSms(app, message, false);
        return intent.getLongExtra(AMOUNT, 0);
    }

    /**
     * -2 marks a null intent or a missing card extra, kept apart from -1, the card id carried by a
     * shared message with no matching card.
     */
    private int card(String message, boolean live) {
        Intent intent = SmsReceiver.parseTransactionFromSms(app, message, live);
        return intent == null ? -2 : intent.getIntExtra("net.gallelix.managecreditcardinstantly.CREDITCARDID", -2);
    }

    @Test
    public void amountFormats() {
        // Comma, dot or space grouping with either decimal mark all give 123456 cents.
        assertEquals(123456, amount("Spent 1,234.56 today"));
        assertEquals(123456, amount("Spent 1.234,56 today"));
        assertEquals(123456, amount("Spent 1 234,56 today"));
        assertEquals(4560, amount("Spent 45.60"));
        assertEquals(123456789, amount("Spent 1,234,567.89 today"));
        // The first non-zero amount counts; amounts without two decimals are not amounts.
        assertEquals(1250, amount("Fee 0.00, spent 12.50, balance 99.00"));
        assertNull(SmsReceiver.parseTransactionFromSms(app, "spent 12 or 12.345", false));
    }

    @Test
    public void cardByLastFourDigitsAndRejectedMessages() {
        CreditCard alpha = MainActivityTest.addCard("Alpha", "1111", 21, 37, "[Free]", 0);
        CreditCard bravo = MainActivityTest.addCard("Bravo", "2222", 11, 1, "[Free]", 0);
        // Charlie's stored number has only three digits, for the 333 case below.
        MainActivityTest.addCard("Charlie", "333", 11, 1, "[Free]", 0);
        // A letter right before the digits, as in x2222, still allows a match.
        assertEquals(bravo.cardId, card("Card x2222: 5.00 spent", true));
        assertEquals(alpha.cardId, card("5.00 spent on card 1111", true));
        // Four digits that run on into more digits are not a card's last four.
        assertEquals(-2, card("Account 22221 debited 5.00", true));
        assertEquals(-2, card("Account 22221", true));
        // A bank code that is not four digits long never matches.
        assertEquals(-2, card("Card 333 debited 5.00", true));
        // Live messages are dropped without a card or with an OTP; shared text keeps an amount alone.
        assertEquals(-1, card("Card 9999 debited 5.00", false));
        assertNull(SmsReceiver.parseTransactionFromSms(app, "Card 9999 says hello", false));
        // "One Time Password" spelled out is also treated as an OTP.
        assertEquals(-2, card("One Time Password 1234 to pay 5.00 on card 1111", true));
        // The same OTP text, shared rather than live, keeps its card and amount.
        assertEquals(alpha.cardId, card("Use OTP 1234 to pay 5.00 on card 1111", false));
    }
}
