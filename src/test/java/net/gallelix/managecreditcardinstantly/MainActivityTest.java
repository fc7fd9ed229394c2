/*
 * Exercises MainActivity under Robolectric by seeding cards through the CreditCardManager
 * singleton, building the activity, and switching the app-bar spinner between list views. It then
 * reads the RecyclerView rows and long-presses them to pick context-menu actions, checking each
 * launched intent or broadcast. The main looper is idled after each UI action so that posted
 * adapter and dialog work has run before views are read. addCard, shownCards and editorFields are
 * static so other tests can seed cards and read the list the same way. The tests share the app
 * context from AppTestBase and the data store behind CreditCardManager.
 */
package net.gallelix.managecreditcardinstantly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import net.gallelix.managecreditcardinstantly.data.CreditCard;
import net.gallelix.managecreditcardinstantly.data.CreditCardManager;
import net.gallelix.managecreditcardinstantly.data.Transaction;
import net.gallelix.managecreditcardinstantly.utils.CalendarUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class MainActivityTest extends AppTestBase {
    /**
     * Intent-extra key under which the activity passes a card id, both to launched screens and in
     * its broadcasts; read back with -1 as the missing-value default.
     */
    static final String CARD_ID = "net.gallelix.managecreditcardinstantly.CREDITCARDID";

    /** Saves a card with statement day 1 and the given due day; expiry is months from now. */
    public static CreditCard addCard(String name, String lastFour, int dueDay, int expiryInMonths, String fee, long spent) {
        CreditCard card = new CreditCard();
        card.name = name;
        card.cardType = "Visa";
        card.cardNumber = lastFour;
        card.statementDay = "1";
        card.dueDay = String.valueOf(dueDay);
        // Expiry is counted from the real current month; for example, from March 2025 an offset of
        // 37 lands on April 2028 and gives "04" and "28", while a negative offset gives a past
        // expiry.
        Calendar expiry = Calendar.getInstance();
        expiry.add(Calendar.MONTH, expiryInMonths);
        // Calendar months are zero-based, so one is added to get the printed month 01 to 12.
        card.expiryMonth = String.format("%02d", expiry.get(Calendar.MONTH) + 1);
        card.expiryYear = String.format("%02d", expiry.get(Calendar.YEAR) % 100);
        card.waiverCondition = fee;
        CreditCardManager manager = CreditCardManager.getInstance();
        manager.saveCard(card);
        // The cache is cleared and the list reread so that the returned card carries the cardId
        // assigned on save; cards are matched by name, so with duplicate names the last match
        // wins.
        manager.clearCardCache();
        for (CreditCard saved : manager.getCards()) {
            if (saved.name.equals(name)) card = saved;
        }
        // A spent of zero adds no transaction; otherwise one transaction in the first category is
        // dated 40 days before today.
        if (spent != 0) {
            Transaction transaction = new Transaction();
            transaction.cardId = card.cardId;
            transaction.category = manager.getCategories().get(0);
            transaction.amount = spent;
            // The L suffix keeps the product in long arithmetic, because 40 * 86400000 =
            // 3,456,000,000 is larger than the int maximum of 2,147,483,647.
            transaction.date = CalendarUtils.today().getTimeInMillis() - 40 * 86400000L;
            manager.addTransaction(transaction);
        }
        return card;
    }

    /**
     * Runs everything queued on the main looper, so that adapter updates, dialogs and menu actions
     * take effect before the test inspects views.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns each laid-out row's card-name text in display order, for example "1111 Alpha"; it
     * returns an empty list when the RecyclerView is hidden, which is how the activity shows an
     * empty view.
     */
    static List<String> shownCards(MainActivity activity) {
        idle();
        RecyclerView list = activity.findViewById(R.id.credit_card_recycler_view);
        List<String> names = new ArrayList<>();
        if (list.getVisibility() != View.VISIBLE) return names;
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.row_card_name)).getText().toString());
        }
        return names;
    }

    /**
     * Each spinner position selects a different card filter and ordering; the resulting rows are
     * read after the looper is idled.
     */
    private static List<String> showView(MainActivity activity, int position) {
        ((Spinner) activity.findViewById(R.id.app_bar_spinner)).setSelection(position);
        return shownCards(activity);
    }

    /** Long-presses the row at position, returns the context menu's entries and picks the one named pick. */
    private static List<String> contextMenu(MainActivity activity, int position, String pick) {
        // A long press opens an AlertDialog whose ListView holds the actions. Its labels are
        // collected before any is chosen, so the returned list is the full menu. Passing null only
        // reads the menu.
        RecyclerView list = activity.findViewById(R.id.credit_card_recycler_view);
        list.getChildAt(position).performLongClick();
        idle();
        ListView menu = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        List<String> items = new ArrayList<>();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            items.add(menu.getAdapter().getItem(i).toString());
        }
        if (pick != null) {
            int i = items.indexOf(pick);
            // performItemClick needs a row view, so the adapter builds one for that position.
            menu.performItemClick(menu.getAdapter().getView(i, null, menu), i, menu.getItemIdAtPosition(i));
        }
        // The dialog is dismissed and the looper idled, so the next long press finds a fresh
        // dialog and the chosen action's effects are visible.
        ShadowDialog.getLatestDialog().dismiss();
        idle();
        return items;
    }

    /**
     * Takes the next recorded launch, so calls must follow the order in which the activity started
     * screens. It asserts the target class and the card id extra, and -1 fails the check when the
     * extra is missing.
     */
    private static Intent started(MainActivity activity, Class<?> screen, int cardId) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        assertEquals(cardId, intent.getIntExtra(CARD_ID, -1));
        return intent;
    }

    /**
     * Seeds three cards. Alpha expires in 37 months with a fee condition and a spend of 10000;
     * Bravo expires next month, is free and has a spend of 30000; Charlie has been expired for 20
     * months, ignores its due date and has its fee marked waived.
     */
    @Test
    public void cardListViewsAndContextActions() {
        CreditCard alpha = addCard("Alpha", "1111", 21, 37, "Fee waived on 12 swipes", 10000);
        CreditCard bravo = addCard("Bravo", "2222", 11, 1, "[Free]", 30000);
        CreditCard charlie = addCard("Charlie", "3333", 16, -20, "Fee", 0);
        charlie.ignoreDueDate = true;
        charlie.markWaived();
        // Charlie's changes are written and the cache cleared before the activity is built, so
        // that the activity loads the updated card.
        CreditCardManager.getInstance().updateCard(charlie);
        CreditCardManager.getInstance().clearCardCache();

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // View 0 lists all three cards.
        assertEquals(List.of("1111 Alpha", "2222 Bravo", "3333 Charlie"), shownCards(activity));

        // In view 1, paying the outstanding amount opens the editor with Bravo's 30000 spend
        // negated to -30000.
        assertEquals(List.of("2222 Bravo", "1111 Alpha"), showView(activity, 1));
        assertEquals(List.of("View transactions", "Add transaction", "Pay outstanding amount"),
                contextMenu(activity, 0, "Pay outstanding amount"));
        assertEquals(-30000, started(activity, AddUpdateTransactionActivity.class, bravo.cardId)
                .getLongExtra("net.gallelix.managecreditcardinstantly.TRANSACTIONAMOUNT", 0));

        // In view 2, paying the statement amount gives the same -30000. Marking the card as
        // settled drops Bravo from this view, stores the settled state, and sends a broadcast
        // whose last intent carries Bravo's id.
        assertEquals(List.of("2222 Bravo", "1111 Alpha"), showView(activity, 2));
        contextMenu(activity, 0, "Pay statement amount");
        assertEquals(-30000, started(activity, AddUpdateTransactionActivity.class, bravo.cardId)
                .getLongExtra("net.gallelix.managecreditcardinstantly.TRANSACTIONAMOUNT", 0));
        contextMenu(activity, 0, "Mark as settled");
        assertEquals(List.of("1111 Alpha"), shownCards(activity));
        assertTrue(CreditCardManager.getInstance().getCardById(bravo.cardId).isSettledOnBilling());
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        assertEquals(bravo.cardId, broadcasts.get(broadcasts.size() - 1).getIntExtra(CARD_ID, -1));

        // View 3 lists all three cards in a different order from view 0. Alpha's add and view
        // actions launch their screens for Alpha's id.
        assertEquals(List.of("1111 Alpha", "3333 Charlie", "2222 Bravo"), showView(activity, 3));
        contextMenu(activity, 0, "Add transaction");
        started(activity, AddUpdateTransactionActivity.class, alpha.cardId);
        contextMenu(activity, 0, "View transactions");
        started(activity, TransactionActivity.class, alpha.cardId);

        // In view 4 only Alpha is listed; once its fee is marked waived the list is empty and the
        // empty view becomes visible.
        assertEquals(List.of("1111 Alpha"), showView(activity, 4));
        contextMenu(activity, 0, "Mark annual fee as waived");
        assertEquals(List.of(), shownCards(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty_view).getVisibility());

        // Expiring cards offer no action beyond their transactions.
        assertEquals(List.of("3333 Charlie", "2222 Bravo"), showView(activity, 5));
        // With null as the pick, only the menu's labels are read and no action runs.
        assertEquals(List.of("View transactions"), contextMenu(activity, 0, null));
        RecyclerView list = activity.findViewById(R.id.credit_card_recycler_view);
        // A plain tap on the second row, Bravo, opens the card's detail screen instead of a menu.
        list.getChildAt(1).performClick();
        started(activity, ViewCreditCardActivity.class, bravo.cardId);
        // The floating button opens the card editor; no card id is checked, because this launch is
        // for a new card.
        activity.findViewById(R.id.fab).performClick();
        assertEquals(AddUpdateCreditCardActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /** Opens the transaction editor with intent and returns its card, amount and notes fields. */
    public static List<String> editorFields(Intent intent) {
        // Builds the transaction editor from the given intent, the way the system would launch it,
        // and reads three fields in order: card, amount and notes.
        AddUpdateTransactionActivity editor = Robolectric.buildActivity(AddUpdateTransactionActivity.class, intent).setup().get();
        List<String> fields = new ArrayList<>();
        for (int id : new int[] {R.id.input_transaction_credit_card, R.id.input_transaction_amount, R.id.input_transaction_notes}) {
            fields.add(((TextView) editor.findViewById(id)).getText().toString());
        }
        return fields;
    }

    private static Intent share(String text) {
        // Mimics another app sharing plain text into this one.
        return new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
    }

    /**
     * Both cards are seeded with no spend, so only the shared text decides what the editor shows.
     */
    @Test
    public void sharedTextOpensEditorPrefilled() {
        addCard("Alpha", "1111", 21, 37, "[Free]", 0);
        addCard("Bravo", "2222", 11, 1, "[Free]", 0);
        String text = "Paid 1,234.56 with card 2222 at Store";
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, share(text)).setup().get();
        Intent editor = shadowOf(activity).getNextStartedActivity();
        // From the text, card 2222 selects Bravo, the amount loses its grouping comma to become
        // "1234.56", and the notes keep the whole shared text.
        assertEquals(List.of("2222 Bravo", "1234.56", text), editorFields(editor));
        // A text naming neither a card nor an amount opens nothing.
        activity = Robolectric.buildActivity(MainActivity.class, share("See you at 7")).setup().get();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /**
     * Triggers the navigation item by its menu id, then advances the looper 300 ms, so that work
     * posted with a delay of up to that long runs, not just work due now.
     */
    private static void drawer(MainActivity activity, int item) {
        NavigationView nav = activity.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(item, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    @Test
    public void drawerAboutConceptsFeedback() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        drawer(activity, R.id.nav_about);
        // The About dialog is looked up through its fragment tag "about" and the version label it
        // shows is checked.
        Dialog about = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("about")).getDialog();
        assertEquals("Version 1.7.4", ((TextView) about.findViewById(R.id.app_version)).getText().toString());
        about.dismiss();

        drawer(activity, R.id.nav_info);
        // The concepts dialog is a plain message dialog, so its text sits in the platform message
        // view.
        TextView concepts = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(activity.getString(R.string.message_important_concepts), concepts.getText().toString());

        drawer(activity, R.id.nav_feedback);
        // Feedback opens a SENDTO intent with a mailto URI and a fixed subject.
        Intent email = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("mailto:", email.getDataString());
        assertEquals("Credit card manager", email.getStringExtra(Intent.EXTRA_SUBJECT));
        // Without an e-mail app nothing opens and nothing fails.
        shadowOf(app).checkActivities(true);
        // With activity checking on, the shadow starts only activities that resolve, so with no
        // mail handler registered the call must start nothing without throwing. Checking is turned
        // off again afterwards so the later drawer items can launch.
        MainActivity.sendFeedbackEmail(activity);
        assertNull(shadowOf(activity).getNextStartedActivity());
        shadowOf(app).checkActivities(false);

        // The settings and transaction drawer items each launch their screen.
        drawer(activity, R.id.nav_settings);
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        drawer(activity, R.id.nav_transaction);
        assertEquals(TransactionActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
