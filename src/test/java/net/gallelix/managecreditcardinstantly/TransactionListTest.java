/*
 * Fills the store with dated transactions on two cards, then reads TransactionActivity's list back
 * as text rows to check grouping, section totals, filters, reconcile mode and deletes. Each test
 * builds its data with add and TransactionJobsTest.addCard. It then drives the activity through
 * menu clicks, the card spinner and header taps, and calls holder so the main looper is idled
 * before each row is read. rows flattens the adapter, so a whole screen state becomes one list
 * comparison: headers as label plus total, and the open sections' transactions as amounts, newest
 * first. The later tests check that the open section and the chosen category filter survive a
 * recreate and a category deletion.
 */
package net.gallelix.managecreditcardinstantly;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import net.gallelix.managecreditcardinstantly.data.Category;
import net.gallelix.managecreditcardinstantly.data.CreditCard;
import net.gallelix.managecreditcardinstantly.data.CreditCardManager;
import net.gallelix.managecreditcardinstantly.data.Transaction;
import net.gallelix.managecreditcardinstantly.utils.CalendarUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/** Job 5: the transaction list, its filters, groups, sums, reconcile mode and deletes. */
public class TransactionListTest extends AppTestBase {
    /**
     * Set by each test after building the activity and read by the helpers below, so both must be
     * reassigned after a recreate.
     */
    private TransactionActivity activity;
    private RecyclerView recycler;

    /**
     * Returns midnight UTC for a date whose month counts from one. clear zeroes the time fields
     * and month - 1 converts to Calendar's zero-based months, so utc(2024, 1, 20) is 20 January
     * 2024.
     */
    static long utc(int year, int month, int day) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.clear();
        c.set(year, month - 1, day);
        return c.getTimeInMillis();
    }

    /**
     * Adds a 2024 transaction of the given cents to the card under the named category; if no
     * category has that name, it keeps an empty new Category. Amounts are cents, so 10000 shows as
     * $100 and -3000 as -$30.
     */
    static Transaction add(CreditCard card, String category, int month, int day, long cents) {
        Transaction t = new Transaction();
        t.cardId = card.cardId;
        t.category = new Category();
        for (Category c : CreditCardManager.getInstance().getCategories()) {
            if (c.name.equals(category)) t.category = c;
        }
        t.date = utc(2024, month, day);
        t.amount = cents;
        CreditCardManager.getInstance().addTransaction(t);
        return t;
    }

    private static String day(int month, int day) {
        // Builds the expected header label for a statement period with the app's own
        // CalendarUtils, so it uses the same formatting as the list.
        return CalendarUtils.formatDate(CalendarUtils.calendarFromMillis(utc(2024, month, day)));
    }

    private RecyclerView.ViewHolder holder(int position) {
        // Idling first lets pending adapter updates and layout run, so the holder reflects the
        // last click.
        shadowOf(Looper.getMainLooper()).idle();
        return recycler.findViewHolderForAdapterPosition(position);
    }

    /** Headers as "label amount", transaction rows as their amount, in the order shown. */
    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        // Only header rows contain header_label, which is how the two row kinds are told apart.
        for (int i = 0; i < recycler.getAdapter().getItemCount(); i++) {
            View v = holder(i).itemView;
            TextView label = v.findViewById(R.id.header_label);
            rows.add(label != null
                    ? label.getText() + " " + ((TextView) v.findViewById(R.id.header_amount)).getText()
                    : ((TextView) v.findViewById(R.id.row_transaction_amount)).getText().toString());
        }
        return rows;
    }

    private Menu toolbarMenu() {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    private void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
    }

    /**
     * Presses the positive button of the newest dialog, then idles so the delete and the reload it
     * triggers finish before the next check.
     */
    private void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listFilterGroupReconcileDelete() {
        CreditCard visa = TransactionJobsTest.addCard("Visa", "15");
        CreditCard amex = TransactionJobsTest.addCard("Amex", "1");
        add(visa, "Dining", 1, 10, 10000);
        add(visa, "Petrol", 1, 20, 5000);
        add(visa, "Payment", 2, 20, -3000);
        add(amex, "Dining", 2, 1, 700);
        CreditCardManager manager = CreditCardManager.getInstance();

        activity = Robolectric.buildActivity(TransactionActivity.class,
                new Intent(app, TransactionActivity.class)).setup().get();
        recycler = activity.findViewById(R.id.transaction_recycler_view);
        // all transactions by month, each section its own total, the newest one open
        assertEquals(asList("Feb 2024 -$23", "-$30", "$7", "Jan 2024 $150"), rows());
        // The delete-all item stays hidden while the list shows all cards.
        assertFalse(toolbarMenu().findItem(R.id.action_delete_transactions).isVisible());

        // the category filter dialog: Dining, then all again
        menu(R.id.action_filter);
        AlertDialog filter = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 0 is all categories and item 1 is Dining here, which leaves $7 in February and $100
        // in January.
        filter.getListView().performItemClick(null, 1, 0);
        assertEquals(asList("Feb 2024 $7", "$7", "Jan 2024 $100"), rows());
        menu(R.id.action_filter);
        // Clicks the list of the dialog kept from the first opening; item 0 restores all
        // categories.
        filter.getListView().performItemClick(null, 0, 0);

        // one card's (the spinner lists cards by name): by statement (day 15), accumulative totals
        ((Spinner) activity.findViewById(R.id.app_bar_spinner)).setSelection(2);
        // Statement day 15 puts Jan 10 in the period ending Jan 15, Jan 20 in the one ending Feb
        // 15, and Feb 20 in the one ending Mar 15. Accumulative headers run 100, then 100 + 50 =
        // 150, then 150 - 30 = 120.
        assertEquals(asList(day(3, 15) + " $120", "-$30", day(2, 15) + " $150", day(1, 15) + " $100"), rows());
        menu(R.id.action_show_sum_group);
        // Sum per group shows each period on its own: -30, 50 and 100.
        assertEquals(asList(day(3, 15) + " -$30", "-$30", day(2, 15) + " $50", day(1, 15) + " $100"), rows());
        menu(R.id.action_hide_credit_transactions);
        // Hiding credits drops the -$30 payment along with its now empty period, and the newest
        // remaining section, Feb 15, opens.
        assertEquals(asList(day(2, 15) + " $50", "$50", day(1, 15) + " $100"), rows());
        assertTrue(toolbarMenu().findItem(R.id.action_show_credit_transactions).isVisible());
        menu(R.id.action_show_credit_transactions);
        // Showing credits again gives three headers and one open row.
        assertEquals(4, rows().size());

        // by month; opening January closes February, a second tap closes January, a third opens it
        menu(R.id.action_toggle_group_mode);
        // Month grouping keeps the per-group sums, February -30 and January 100 + 50, and the mode
        // is saved under GroupMode as 1.
        assertEquals(asList("Feb 2024 -$30", "-$30", "Jan 2024 $150"), rows());
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(app).getInt("GroupMode", 0));
        // Position 2 is the January header, after the February header and its one row.
        holder(2).itemView.performClick();
        assertEquals(asList("Feb 2024 -$30", "Jan 2024 $150", "$50", "$100"), rows());
        // With February closed, January's header is now at position 1.
        holder(1).itemView.performClick();
        assertEquals(asList("Feb 2024 -$30", "Jan 2024 $150"), rows());
        holder(1).itemView.performClick();

        // reconcile mode: a tap ticks the transaction settled and saves it; back leaves the mode
        List<Transaction> visaRows = manager.getTransactions(visa, 0);
        // Reconcile mode hides the action bar. The assertions below show that visaRows holds the
        // $100 Dining transaction at index 0 and the $50 Petrol one at index 1.
        menu(R.id.action_reconcile_mode);
        assertFalse(activity.getSupportActionBar().isShowing());
        // Position 2 is the $50 Petrol row of the open January, and only that transaction becomes
        // settled.
        holder(2).itemView.performClick();
        assertTrue(manager.getTransaction(visaRows.get(1).transactionId).settled);
        assertFalse(manager.getTransaction(visaRows.get(0).transactionId).settled);
        activity.onBackPressed();
        assertTrue(activity.getSupportActionBar().isShowing());

        // delete one through the row's context menu; the reload keeps January open
        holder(3).itemView.performLongClick();
        // The delete item is delivered straight to onContextItemSelected after the long click on
        // the $100 row at position 3.
        activity.onContextItemSelected(new RoboMenuItem(R.id.action_delete));
        confirm();
        assertNull(manager.getTransaction(visaRows.get(0).transactionId));
        // January's total falls to $50, and January is still open after the reload.
        assertEquals(asList("Feb 2024 -$30", "Jan 2024 $50", "$50"), rows());

        // delete all of the card; the other card keeps its transaction
        menu(R.id.action_delete_transactions);
        // With Visa chosen, delete-all removes only Visa's transactions, so the Visa list is empty
        // and shows empty_view.
        confirm();
        assertTrue(manager.getTransactions(visa, 0).isEmpty());
        assertEquals(1, manager.getTransactions(amex, 0).size());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty_view).getVisibility());
    }

    @Test
    public void statementPeriodsClampAndKeepTheOpenSection() {
        // Statement day 31 has to be clamped in shorter months.
        CreditCard card = TransactionJobsTest.addCard("Visa", "31");
        add(card, "Dining", 1, 31, 1000);
        add(card, "Dining", 2, 29, 2000);
        add(card, "Dining", 3, 1, 500);
        add(card, "Dining", 6, 30, 4000);
        ActivityController<TransactionActivity> controller = Robolectric.buildActivity(TransactionActivity.class,
                new Intent(app, TransactionActivity.class).putExtra(TransactionJobsTest.P + "CREDITCARDID", card.cardId)).setup();
        activity = controller.get();
        recycler = activity.findViewById(R.id.transaction_recycler_view);
        // day 31 falls on the month's last day, and months with nothing get no header
        assertEquals(asList(day(6, 30) + " $75", "$40", day(3, 31) + " $35", day(2, 29) + " $30", day(1, 31) + " $10"), rows());
        // Periods end Jan 31, Feb 29 (2024 is a leap year), Mar 31 and Jun 30, with accumulative
        // totals 10, 30, 35 and 75; April and May get no header. Position 3 is the Feb 29 header,
        // and tapping it opens that section and closes June.
        holder(3).itemView.performClick();
        // a recreated screen opens the section that was open
        activity = controller.recreate().get();
        recycler = activity.findViewById(R.id.transaction_recycler_view);
        assertEquals(asList(day(6, 30) + " $75", day(3, 31) + " $35", day(2, 29) + " $30", "$20", day(1, 31) + " $10"), rows());
    }

    @Test
    public void chosenCategorySurvivesTheDeletionOfAnEarlierOne() {
        CreditCard visa = TransactionJobsTest.addCard("Visa", "15");
        TransactionJobsTest.addCard("Amex", "1");
        add(visa, "Dining", 1, 10, 10000);
        add(visa, "Petrol", 1, 20, 5000);
        CreditCardManager manager = CreditCardManager.getInstance();
        List<Category> categories = manager.getCategories();
        int petrol = 0;
        while (!categories.get(petrol).name.equals("Petrol")) petrol++;
        ActivityController<TransactionActivity> controller = Robolectric.buildActivity(TransactionActivity.class,
                new Intent(app, TransactionActivity.class)).setup();
        activity = controller.get();
        recycler = activity.findViewById(R.id.transaction_recycler_view);
        menu(R.id.action_filter);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, petrol + 1, 0);

        // the first category is deleted on the category screen, then another card is chosen
        controller.pause();
        // Pausing first means the screen only learns of the change through the broadcast and the
        // resume. Deleting the first category moves every later category up one place in the list.
        manager.deleteCategory(categories.get(0).categoryId);
        manager.clearCategoryCache();
        app.sendBroadcast(new Intent(TransactionJobsTest.P + "custombroadcast.CATEGORYDATAUPDATED"));
        // Idling delivers the category broadcast to the paused activity before it resumes.
        shadowOf(Looper.getMainLooper()).idle();
        controller.resume();
        ((Spinner) activity.findViewById(R.id.app_bar_spinner)).setSelection(2);
        // Only Visa's $50 Petrol row in the Feb 15 period remains, so the filter still selects
        // Petrol after the shift.
        assertEquals(asList(day(2, 15) + " $50", "$50"), rows());
    }
}
