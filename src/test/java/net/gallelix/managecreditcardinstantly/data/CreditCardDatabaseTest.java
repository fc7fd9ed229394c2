/*
 * Exercises the card database through the CreditCardManager singleton and a real SQLite file. It
 * covers the seeded categories of a fresh install, an upgrade from a hand-built version 6 schema,
 * and the totals and listings that computeAmountBetween and getTransactions derive from one-off
 * and recurring transactions. Helpers build dates as epoch milliseconds: UTC midnight for the
 * values the app stores, local noon for legacy rows. Cards are saved and read back to learn their
 * assigned ids, and transactions are added with installmentCount 0 for a one-off or n for n
 * monthly instalments.
 */
package net.gallelix.managecreditcardinstantly.data;

import android.database.sqlite.SQLiteDatabase;

import net.gallelix.managecreditcardinstantly.AppTestBase;
import net.gallelix.managecreditcardinstantly.utils.CalendarUtils;

import org.junit.Test;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class CreditCardDatabaseTest extends AppTestBase {

    /**
     * Epoch milliseconds of UTC midnight on a 1-based month date; clear() zeroes the time fields,
     * so two calls for the same day compare equal, and stored transaction dates are expected to
     * match these values exactly.
     */
    private static long day(int year, int month, int day) {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.clear();
        calendar.set(year, month - 1, day);
        return calendar.getTimeInMillis();
    }

    /**
     * Noon in the device's default zone, used only for the legacy rows; after the upgrade, 10
     * March local noon must read back as exactly day(2024, 3, 10), UTC midnight of the same
     * calendar day.
     */
    private static long localNoon(int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month - 1, day, 12, 0);
        return calendar.getTimeInMillis();
    }

    /**
     * Category names in list order, so assertions can check both order and membership by name.
     */
    private static List<String> names(List<Category> categories) {
        List<String> names = new ArrayList<>();
        for (Category category : categories) names.add(category.name);
        return names;
    }

    /**
     * The card cache is cleared so getCards rereads the database and returns the stored copy that
     * carries the assigned cardId, which the unsaved object never learns. The first card with a
     * matching name wins, so names must be unique within a test; a missing card fails with the
     * name as its message.
     */
    private CreditCard addCard(String name) {
        CreditCard card = new CreditCard();
        card.name = name;
        card.cardType = "Visa";
        card.statementDay = "15";
        card.dueDay = "5";
        card.expiryMonth = "12";
        card.expiryYear = "30";
        card.setFreeFee();
        CreditCardManager manager = CreditCardManager.getInstance();
        manager.saveCard(card);
        manager.clearCardCache();
        for (CreditCard saved : manager.getCards()) if (saved.name.equals(name)) return saved;
        throw new AssertionError(name);
    }

    /**
     * repetitions goes into installmentCount: 0 for a one-off, n for n monthly instalments
     * starting at date.
     */
    private void addTransaction(CreditCard card, Category category, long amount, long date, int repetitions) {
        Transaction transaction = new Transaction();
        transaction.cardId = card.cardId;
        transaction.category = category;
        transaction.amount = amount;
        transaction.date = date;
        transaction.installmentCount = repetitions;
        CreditCardManager.getInstance().addTransaction(transaction);
    }

    /**
     * Totals the card's amounts dated after since and up to and including until. An until of 0
     * means no upper bound (see the 6700 case), creditsOnly keeps only negative amounts, and
     * includePending also counts later instalments, as the recurring test shows.
     */
    private long sum(CreditCard card, long since, long until, boolean creditsOnly, boolean includePending) {
        return CreditCardManager.getInstance().computeAmountBetween(card.cardId, since, until, creditsOnly, includePending);
    }

    @Test
    public void newInstallGetsTheDefaultCategoriesInOrder() {
        List<Category> categories = CreditCardManager.getInstance().getCategories();
        // sortOrder is 0-based, so Payment, the last of the 18, has 17.
        assertEquals(18, categories.size());
        assertEquals("Dining", categories.get(0).name);
        assertEquals("Payment", categories.get(17).name);
        assertEquals(17, categories.get(17).sortOrder);
        assertTrue(names(categories).containsAll(Arrays.asList("Household", "Healthcare")));
    }

    /**
     * Version 6 is the oldest with cards, categories and transactions together (case 5 creates the last two
     * tables); the schema below is what onUpgrade's steps from 6 on add to, rebuild and copy.
     */
    @Test
    public void version6DatabaseUpgradesKeepingItsData() {
        // The file is built by hand at the path the app opens, so the first manager call below
        // finds version 6 and runs the upgrade on it.
        File file = app.getDatabasePath("CreditCard.db");
        file.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        db.execSQL("CREATE TABLE credit_card (_id INTEGER PRIMARY KEY, cardname TEXT, cardtype TEXT, expirymonth TEXT,"
                + " expiryyear TEXT, statementdate TEXT, duedate TEXT, waivercondition TEXT, notes TEXT,"
                + " description TEXT, settledduedate INTEGER, hotline TEXT, waivedfeedate INTEGER)");
        db.execSQL("CREATE TABLE credit_card_category (_id INTEGER PRIMARY KEY, categoryname TEXT)");
        db.execSQL("CREATE TABLE credit_card_transaction (_id INTEGER PRIMARY KEY, creditcardid INTEGER, categoryid INTEGER,"
                + " transactionamount INTEGER, transactiondate INTEGER, transactionnotes TEXT,"
                + " FOREIGN KEY(creditcardid) REFERENCES credit_card(_id) ON DELETE CASCADE)");
        // The settled date is the card's current billing date as computed now, so
        // isSettledOnBilling still sees this cycle as settled after the upgrade; a fixed date
        // would go stale as the calendar moves on.
        CreditCard probe = new CreditCard();
        probe.statementDay = "15";
        long settled = probe.getCurrentBillingDate().getTimeInMillis();
        db.execSQL("INSERT INTO credit_card VALUES (1, 'Old card', 'JCB', '11', '29', '15', '5', 'Spend 1000', 'n', 'memo', ?, '555', 0)",
                new Object[] { settled });
        // Inserted into an empty table, these get _id 1 to 12 in array order, so the transaction
        // rows below point at 8 (Utilities), 10 (Pharmaceutical) and 12 (Pets).
        String[] legacy = { "Dining", "Petrol", "Cinema", "Online", "Travel", "Fashion", "Groceries", "Utilities",
                "Entertainment", "Pharmaceutical", "Telecommunication", "Pets" };
        for (String name : legacy) db.execSQL("INSERT INTO credit_card_category (categoryname) VALUES (?)", new Object[] { name });
        db.execSQL("INSERT INTO credit_card_transaction VALUES (1, 1, 8, 1250, ?, 'Power')", new Object[] { localNoon(2024, 3, 10) });
        db.execSQL("INSERT INTO credit_card_transaction VALUES (2, 1, 10, -500, ?, 'Refund')", new Object[] { localNoon(2024, 3, 12) });
        db.execSQL("INSERT INTO credit_card_transaction VALUES (3, 1, 12, 300, ?, 'Food')", new Object[] { localNoon(2024, 3, 14) });
        // SQLiteOpenHelper compares this user_version with its own version on open to decide
        // whether onUpgrade runs.
        db.setVersion(6);
        db.close();

        CreditCardManager manager = CreditCardManager.getInstance();
        List<CreditCard> cards = manager.getCards();
        assertEquals(1, cards.size());
        CreditCard card = cards.get(0);
        // Every legacy column survives under its new field: hotline becomes contact, and the
        // two-digit expiry month and year read back as 11/29.
        assertEquals("Old card|JCB|11/29|15|5|Spend 1000|memo|555", card.name + "|" + card.cardType + "|" + card.formatExpiryText()
                + "|" + card.statementDay + "|" + card.dueDay + "|" + card.waiverCondition + "|" + card.description + "|" + card.contact);
        assertTrue(card.isSettledOnBilling());
        // The columns the upgrade adds come up empty: the numeric ones sum to 0, cardNumber is
        // null and ignoreDueDate is false.
        assertEquals(0, card.creditLimit + card.annualFee + card.interestRate);
        assertNull(card.cardNumber);
        assertFalse(card.ignoreDueDate);

        List<String> categories = names(manager.getCategories());
        // 12 legacy categories become 19. Utilities and Pharmaceutical are replaced by Household
        // and Healthcare under the same ids 8 and 10, as the transactions below show, Pets stays,
        // and Payment is appended last exactly once, since indexOf equals lastIndexOf.
        assertEquals(19, categories.size());
        assertTrue(categories.containsAll(Arrays.asList("Household", "Healthcare", "Insurance", "Loans", "Pets")));
        assertFalse(categories.contains("Utilities"));
        assertEquals("Payment", categories.get(18));
        assertEquals(categories.indexOf("Payment"), categories.lastIndexOf("Payment"));

        // Category 0 means no filter; rows come back oldest first.
        List<Transaction> transactions = manager.getTransactions(card, 0);
        assertEquals(3, transactions.size());
        Transaction first = transactions.get(0);
        assertEquals("Household|8|1250|Power", first.category.name + "|" + first.category.categoryId + "|" + first.amount + "|" + first.notes);
        assertEquals(day(2024, 3, 10), first.date);
        assertEquals(0, first.installmentCount);
        assertNull(first.imageFileName);
        assertFalse(first.settled);
        assertEquals("Healthcare", transactions.get(1).category.name);
        assertEquals("Pets", transactions.get(2).category.name);
        // 1250 - 500 + 300 = 1050: the refund's negative amount is netted in.
        assertEquals(1050, sum(card, 0, day(2024, 12, 31), false, false));

        // The columns and table the upgrade adds take a recurring transaction and its settled installment.
        addTransaction(card, transactions.get(0).category, 100, day(2024, 4, 1), 2);
        // Filtering by category 8 lists Power on 10 March, then the instalments of 1 April and 1
        // May, so index 2 is the second instalment.
        Transaction recurring = manager.getTransactions(card, 8).get(2);
        recurring.settled = true;
        assertTrue(manager.saveCheckState(recurring));
        // The list is reread from the database to show the flag was persisted, not just set on the
        // object.
        assertTrue(manager.getTransactions(card, 8).get(2).settled);
    }

    @Test
    public void sumsOneOffTransactionsInTheWindow() {
        CreditCard card = addCard("A");
        Category dining = CreditCardManager.getInstance().getCategories().get(0);
        addTransaction(card, dining, 1000, day(2024, 1, 10), 0);
        addTransaction(card, dining, 2000, day(2024, 2, 10), 0);
        addTransaction(card, dining, -300, day(2024, 2, 15), 0);
        addTransaction(card, dining, 4000, day(2024, 3, 10), 0);
        // Card B's amount lies inside every window below, so any total would show it if amounts
        // from other cards were counted.
        addTransaction(addCard("B"), dining, 99999, day(2024, 2, 1), 0);

        // An until of 0 is unbounded: 1000 + 2000 - 300 + 4000 = 6700. In the next window, 10
        // January is excluded and 15 February included, giving 2000 - 300 = 1700.
        assertEquals(6700, sum(card, 0, 0, false, false));
        // since is exclusive, until inclusive
        assertEquals(1700, sum(card, day(2024, 1, 10), day(2024, 2, 15), false, false));
        // creditsOnly keeps only the -300 refund.
        assertEquals(-300, sum(card, 0, 0, true, false));
        // Nothing is dated after 10 March, so an unbounded window from then is empty.
        assertEquals(0, sum(card, day(2024, 3, 10), 0, false, false));
    }

    @Test
    public void sumsRecurringTransactionsPerRepetitionInTheWindow() {
        CreditCard card = addCard("A");
        Category dining = CreditCardManager.getInstance().getCategories().get(0);
        // Jan 31, Feb 29, Mar 31 2024
        addTransaction(card, dining, 100, day(2024, 1, 31), 3);
        // Jan 31, Feb 29, Mar 31 2024
        addTransaction(card, dining, -50, day(2024, 1, 31), 3);
        // Jan 1, Feb 1, ... without end
        addTransaction(card, dining, 10, day(2024, 1, 1), 999999);
        // starts after every window below
        addTransaction(card, dining, 7000, day(2025, 1, 1), 2);

        // Up to 28 February, this counts the 100 and -50 of 31 January plus the 10s of 1 January
        // and 1 February; the clamped 29 February instalments fall outside.
        assertEquals(100 - 50 + 10 + 10, sum(card, 0, day(2024, 2, 28), false, false));
        // One day later, both 29 February instalments and the 1 March 10 join: 200 - 100 + 30 =
        // 130.
        assertEquals(200 - 100 + 30, sum(card, 0, day(2024, 3, 1), false, false));
        // 31 January is excluded as since and 31 March included as until, leaving the February and
        // March instalments and the 10s of 1 February and 1 March.
        assertEquals(200 - 100 + 20, sum(card, day(2024, 1, 31), day(2024, 3, 31), false, false));
        // past its last instalment only the open-ended one counts
        assertEquals(10, sum(card, day(2024, 3, 31), day(2024, 4, 1), false, false));
        // Only the credits count: -50 on 31 January and -50 on 29 February.
        assertEquals(-100, sum(card, 0, day(2024, 2, 29), true, false));
        // includePending: every positive instalment, but neither credits nor open-ended ones past until
        assertEquals(300 - 50 + 10, sum(card, 0, day(2024, 1, 31), false, true));
    }

    @Test
    public void queryExpandsRecurringTransactionsAndFiltersByCategory() {
        CreditCard card = addCard("A");
        CreditCardManager manager = CreditCardManager.getInstance();
        Category dining = manager.getCategories().get(0);
        Category petrol = manager.getCategories().get(1);
        addTransaction(card, dining, 100, day(2020, 1, 31), 3);
        addTransaction(card, petrol, 500, day(2020, 2, 15), 0);
        // A blank Category stands for no category; the -1 filter below returns exactly this row.
        addTransaction(card, new Category(), 700, day(2020, 2, 20), 0);
        // only its first instalment is shown until the others are due
        addTransaction(card, petrol, 900, CalendarUtils.today().getTimeInMillis() + 40L * 24 * 3600 * 1000, 5);

        List<Transaction> all = manager.getTransactions(card, 0);
        // The 31 January 2020 start expands into three rows, 29 February being the leap-year
        // month's clamped end; with the two one-offs and the future transaction's single row, that
        // makes 6.
        assertEquals(6, all.size());
        long[] dates = { day(2020, 1, 31), day(2020, 2, 15), day(2020, 2, 20), day(2020, 2, 29), day(2020, 3, 31) };
        for (int i = 0; i < dates.length; i++) assertEquals(dates[i], all.get(i).date);
        // Index 3 is the second instalment: it shares the first row's transactionId, differs by
        // installmentNumber, and getDescription prefixes it as (2/3).
        Transaction second = all.get(3);
        assertEquals(2, second.installmentNumber);
        assertEquals(all.get(0).transactionId, second.transactionId);
        assertEquals("(2/3) -", second.getDescription(app));

        // the settled flag is kept per instalment in the repetition table, and on the row for a one-off
        second.settled = true;
        all.get(1).settled = true;
        manager.saveCheckState(second);
        manager.saveCheckState(all.get(1));
        // After reloading, index 0 is still false although it shares its transactionId with index
        // 3, so the flag is not stored per transaction.
        all = manager.getTransactions(card, 0);
        assertEquals("false true false true false", all.get(0).settled + " " + all.get(1).settled + " "
                + all.get(2).settled + " " + all.get(3).settled + " " + all.get(4).settled);

        // Dining has its three instalments; Petrol has the one-off plus the single shown
        // instalment of the future transaction.
        assertEquals(3, manager.getTransactions(card, dining.categoryId).size());
        assertEquals(2, manager.getTransactions(card, petrol.categoryId).size());
        // -1 leaves out every known category: what remains is "Other"
        List<Transaction> other = manager.getTransactions(card, -1);
        assertEquals(1, other.size());
        assertEquals(700, other.get(0).amount);
        // A null card lists the transactions of every card; only one card exists here, so the
        // count is again 6.
        assertEquals(6, manager.getTransactions(null, 0).size());
    }
}
