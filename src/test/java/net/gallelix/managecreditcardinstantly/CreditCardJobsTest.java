/*
 * Robolectric tests of the card screens: adding a card in AddUpdateCreditCardActivity, editing and
 * acting on a card in ViewCreditCardActivity, and a view screen opened for an id that has no card.
 * Input goes through the widgets, and options actions are sent by calling onOptionsItemSelected
 * with RoboMenuItems. Results are read back from CreditCardManager, whose card cache is cleared
 * where a fresh read from storage is needed. AppTestBase's Before method runs before this class's
 * own, so each test starts with a freshly reset manager. Amounts are stored as integers in
 * hundredths, so 5000 entered becomes 500000.
 */
package net.gallelix.managecreditcardinstantly;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.PopupMenu;
import android.view.Menu;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.amulyakhare.textdrawable.TextDrawable;

import net.gallelix.managecreditcardinstantly.data.CreditCard;
import net.gallelix.managecreditcardinstantly.data.CreditCardManager;
import net.gallelix.managecreditcardinstantly.data.Transaction;
import net.gallelix.managecreditcardinstantly.utils.CalendarUtils;
import net.gallelix.managecreditcardinstantly.utils.FloatingLabelSpinner;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

public class CreditCardJobsTest extends AppTestBase {
    /**
     * This is the intent extra that opens an edit or view screen on one card, and it is also the
     * card id carried by the update broadcast.
     */
    private static final String ID = "net.gallelix.managecreditcardinstantly.CREDITCARDID";
    private CreditCardManager manager;

    @Before
    public void useFreshManager() {
        // Taken after AppTestBase has reset and initialized the singleton, so it is the same
        // instance the screens use.
        manager = CreditCardManager.getInstance();
    }

    /** Taps the spinner and then the popup entry with the given title, as the popup's list does. */
    private static void pick(FloatingLabelSpinner spinner, String title) throws Exception {
        // The spinner's popup is private, so it is read by reflection, and performItemAction fires
        // the entry as a real choice would. Titles must match exactly, so two-digit values are
        // passed as they are shown, such as 05.
        spinner.performClick();
        Field field = FloatingLabelSpinner.class.getDeclaredField("popupMenu");
        field.setAccessible(true);
        MenuBuilder menu = (MenuBuilder) ((PopupMenu) field.get(spinner)).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(title)) {
                menu.performItemAction(menu.getItem(i), 0);
                return;
            }
        }
        // Fails the test when no entry has that title.
        fail("no entry " + title);
    }

    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static CharSequence error(android.app.Activity a, int id) {
        return ((TextInputLayout) a.findViewById(id)).getError();
    }

    /**
     * Joins the visibility flags with bars in the order of the ids, such as true|false for two
     * ids. An id that is not in the menu makes findItem return null, and the call then throws.
     */
    private static String visible(Menu menu, int... ids) {
        StringBuilder s = new StringBuilder();
        for (int id : ids) s.append(s.length() > 0 ? "|" : "").append(menu.findItem(id).isVisible());
        return s.toString();
    }

    /** The dialog hands a button's click to its listener through the main looper. */
    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Calls the save handler directly with an item that carries only the action id, so no real
     * menu is needed.
     */
    private static void save(android.app.Activity a) {
        a.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
    }

    @Test
    public void addCardWithCustomType() throws Exception {
        AddUpdateCreditCardActivity a = Robolectric.buildActivity(AddUpdateCreditCardActivity.class).setup().get();
        EditText number = a.findViewById(R.id.input_card_number);
        // Three digits and no name: save must refuse, putting a required error on the name and a
        // four-digit error on the number, keep the screen open and store nothing.
        number.setText("123");
        save(a);
        assertEquals("* " + a.getString(R.string.message_required), String.valueOf(error(a, R.id.input_card_name_layout)));
        assertEquals(a.getString(R.string.message_4_digit_number_required), String.valueOf(error(a, R.id.input_card_number_layout)));
        assertFalse(a.isFinishing());
        assertEquals(0, manager.getCardCount());

        ((EditText) a.findViewById(R.id.input_card_name)).setText(" Shop card ");
        // The custom entry opens a dialog whose field in the custom frame takes the type, and the
        // trailing space of that type is trimmed as well.
        pick(a.findViewById(R.id.input_card_type), a.getString(R.string.label_custom));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) ((FrameLayout) dialog.findViewById(R.id.custom)).getChildAt(0)).setText("Store ");
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        // The year list holds two-digit years, and the current year plus three, taken modulo 100,
        // keeps the expiry in the future. For example, a year ending in 98 gives 1, which %02d
        // pads to 01.
        String year = String.format("%02d", (Calendar.getInstance().get(Calendar.YEAR) + 3) % 100);
        pick(a.findViewById(R.id.input_expiry_month), "05");
        pick(a.findViewById(R.id.input_expiry_year), year);
        pick(a.findViewById(R.id.input_statement_date), "25");
        pick(a.findViewById(R.id.input_due_date), "10");
        // Four digits now pass the number check.
        number.setText("1234");
        ((EditText) a.findViewById(R.id.input_credit_limit)).setText("5000");
        ((CheckBox) a.findViewById(R.id.checkbox_has_annual_fee)).performClick();
        ((EditText) a.findViewById(R.id.input_annual_fee)).setText("120.5");
        ((EditText) a.findViewById(R.id.input_waiver_condition)).setText("Spend 1000");
        // This save must succeed: the screen finishes, and the first broadcast sent is the
        // core-data update.
        save(a);

        assertTrue(a.isFinishing());
        assertEquals("net.gallelix.managecreditcardinstantly.custombroadcast.COREDATAUPDATED",
                shadowOf(app).getBroadcastIntents().get(0).getAction());
        CreditCard card = manager.getCards().get(0);
        assertEquals("Shop card|Store|05|" + year + "|25|10|1234", card.name + "|" + card.cardType + "|"
                + card.expiryMonth + "|" + card.expiryYear + "|" + card.statementDay + "|" + card.dueDay + "|" + card.cardNumber);
        // 5000 is stored as 500000 and 120.5 as 12050, both in hundredths.
        assertEquals(500000, card.creditLimit);
        assertEquals(12050, card.annualFee);
        assertEquals("Spend 1000", card.waiverCondition);
        assertTrue(card.getCardIcon(a) instanceof TextDrawable);
    }

    /**
     * Files the transaction under the first stored category, and fails the test if the manager
     * refuses it.
     */
    private void addTransaction(int cardId, long amount, long date) {
        Transaction t = new Transaction();
        t.cardId = cardId;
        t.amount = amount;
        t.date = date;
        t.category = manager.getCategories().get(0);
        assertTrue(manager.addTransaction(t));
    }

    @Test
    public void unknownCardScreenIgnoresUpdates() {
        // No card has id 42, and a data-updated broadcast for card 7 must leave this screen open.
        ViewCreditCardActivity view = Robolectric.buildActivity(ViewCreditCardActivity.class,
                new Intent(app, ViewCreditCardActivity.class).putExtra(ID, 42)).setup().get();
        app.sendBroadcast(new Intent("net.gallelix.managecreditcardinstantly.custombroadcast.DATAUPDATED").putExtra(ID, 7));
        // Idling the main looper delivers the broadcast to registered receivers before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(view.isFinishing());
    }

    @Test
    public void editViewSettleWaivePayDelete() throws Exception {
        // The expiry month is the month after this one, written as two digits, with the year two
        // ahead, so the card is not expired.
        Calendar next = CalendarUtils.firstDayOfMonth();
        next.add(Calendar.MONTH, 1);
        CreditCard card = new CreditCard();
        card.name = "Gold";
        card.cardType = "Visa";
        card.cardNumber = "1234";
        card.expiryMonth = String.format("%02d", next.get(Calendar.MONTH) + 1);
        card.expiryYear = String.format("%02d", (next.get(Calendar.YEAR) + 2) % 100);
        card.statementDay = "5";
        card.dueDay = "25";
        card.annualFee = 9900;
        card.waiverCondition = "Spend 5000";
        manager.saveCard(card);
        int id = manager.getCards().get(0).cardId;
        long billing = manager.getCards().get(0).getCurrentBillingDate().getTimeInMillis();
        // 10000 is dated 40 days before the current billing date and 5000 is dated today. The view
        // below expects the first alone as the $100 statement balance and both together as the
        // $150 outstanding balance.
        addTransaction(id, 10000, billing - 86400000L * 40);
        addTransaction(id, 5000, CalendarUtils.today().getTimeInMillis());

        AddUpdateCreditCardActivity edit = Robolectric.buildActivity(AddUpdateCreditCardActivity.class,
                new Intent(app, AddUpdateCreditCardActivity.class).putExtra(ID, id)).setup().get();
        assertEquals("Gold", text(edit, R.id.input_card_name));
        ((EditText) edit.findViewById(R.id.input_card_name)).setText("Platinum");
        save(edit);
        assertTrue(edit.isFinishing());
        // Clears the manager's card cache so that the read below comes from what the edit wrote.
        manager.clearCardCache();
        card = manager.getCardById(id);
        // Only the name was changed, so the type, fee and waiver condition must come through the
        // edit unchanged.
        assertEquals("Platinum|Visa|9900|Spend 5000", card.name + "|" + card.cardType + "|" + card.annualFee + "|" + card.waiverCondition);

        ViewCreditCardActivity view = Robolectric.buildActivity(ViewCreditCardActivity.class,
                new Intent(app, ViewCreditCardActivity.class).putExtra(ID, id)).setup().get();
        // The title is the card number followed by the name.
        assertEquals("1234 Platinum", text(view, R.id.card_name_title));
        assertEquals("$100 ($100 unpaid)", text(view, R.id.statement_balance_value));
        assertEquals("$150", text(view, R.id.outstanding_balance_value));
        assertTrue(text(view, R.id.statement_date_value).startsWith(CalendarUtils.formatDate(card.getCurrentBillingDate())));
        assertTrue(text(view, R.id.next_due_date_value).startsWith(CalendarUtils.formatDate(card.getNextDueDate())));
        assertTrue(((ImageView) view.findViewById(R.id.card_type_icon)).getDrawable() != null);
        assertEquals("Not settled|Not waived", text(view, R.id.is_payment_settled_value) + "|" + text(view, R.id.is_fee_waived));
        // onCreateOptionsMenu and then onPrepareOptionsMenu fill the RoboMenu. Before any action,
        // settle and waive are shown, their reverses are hidden, and both pay actions are shown.
        RoboMenu menu = new RoboMenu(view);
        view.onCreateOptionsMenu(menu);
        view.onPrepareOptionsMenu(menu);
        assertEquals("true|false|true|false|true|true", visible(menu, R.id.action_settle, R.id.action_unsettle, R.id.action_waive,
                R.id.action_unwaive, R.id.action_pay_statement_amount, R.id.action_pay_outstanding_amount));
        view.onOptionsItemSelected(new RoboMenuItem(R.id.action_settle));
        view.onOptionsItemSelected(new RoboMenuItem(R.id.action_waive));
        assertEquals("Settled|Waived", text(view, R.id.is_payment_settled_value) + "|" + text(view, R.id.is_fee_waived));
        // The menu is prepared again so that the flags reflect the new settled and waived state.
        view.onPrepareOptionsMenu(menu);
        assertEquals("false|true|false|true", visible(menu, R.id.action_settle, R.id.action_unsettle, R.id.action_waive, R.id.action_unwaive));
        // Clears the cache so that both flags are read back from storage, which shows the actions
        // were saved.
        manager.clearCardCache();
        assertTrue(manager.getCardById(id).isSettledOnBilling() && manager.getCardById(id).isAnnualFeeWaived());
        view.onOptionsItemSelected(new RoboMenuItem(R.id.action_unsettle));
        view.onOptionsItemSelected(new RoboMenuItem(R.id.action_unwaive));
        assertEquals("Not settled|Not waived", text(view, R.id.is_payment_settled_value) + "|" + text(view, R.id.is_fee_waived));

        // The pay action starts AddUpdateTransactionActivity, and the started intent is taken from
        // the shadow to build that screen. The screen is prefilled with 100, the settle note, the
        // credit box checked and the card title.
        view.onOptionsItemSelected(new RoboMenuItem(R.id.action_pay_statement_amount));
        AddUpdateTransactionActivity pay = Robolectric.buildActivity(AddUpdateTransactionActivity.class,
                shadowOf(view).getNextStartedActivity()).setup().get();
        assertEquals("100|" + view.getString(R.string.message_settle_statement),
                text(pay, R.id.input_transaction_amount) + "|" + text(pay, R.id.input_transaction_notes));
        assertTrue(((CheckBox) pay.findViewById(R.id.checkbox_is_credit)).isChecked());
        assertEquals("1234 Platinum", text(pay, R.id.input_transaction_credit_card));
        view.onOptionsItemSelected(new RoboMenuItem(R.id.action_pay_outstanding_amount));
        // Paying the outstanding amount prefills 150, the full outstanding balance.
        pay = Robolectric.buildActivity(AddUpdateTransactionActivity.class, shadowOf(view).getNextStartedActivity()).setup().get();
        assertEquals("150", text(pay, R.id.input_transaction_amount));

        // Delete asks first: the negative button keeps the card, and the positive one removes it
        // and closes the screen.
        view.onOptionsItemSelected(new RoboMenuItem(R.id.action_delete));
        click((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(1, manager.getCardCount());
        view.onOptionsItemSelected(new RoboMenuItem(R.id.action_delete));
        click((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(view.isFinishing());
        assertEquals(0, manager.getCardCount());
        // With these arguments, computeAmountBetween returns 0 for the removed card's id.
        assertEquals(0, manager.computeAmountBetween(id, 0, 0, false, false));
    }
}
