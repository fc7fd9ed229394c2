/*
 * Stores credit cards, spending categories, transactions and the settled state of each monthly
 * installment in one SQLite file, and rebuilds or migrates that file as its schema version
 * changes. onCreate builds the current schema and default categories. onUpgrade first brings the
 * tables forward, then fixes the data. Most public methods open the database, call a query or
 * write helper that takes an SQLiteDatabase, and close it; during onUpgrade those helpers run on
 * the database handed in. A recurring transaction is one stored row whose repetition count is
 * expanded into monthly installments when read (expandRecurring) or summed month by month
 * (sumRecurring), and the settled flag of each installment is kept in recurring_transaction under
 * the parent id and a 1-based installment number.
 */
package net.gallelix.managecreditcardinstantly.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import net.gallelix.managecreditcardinstantly.utils.CalendarUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

public class CreditCardDatabase extends SQLiteOpenHelper {
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade with the old number, so a new version
     * needs a matching case at the end of the first switch in onUpgrade and the same change in
     * onCreate.
     */
    private static final int DATABASE_VERSION = 20;

    /**
     * Lets callers pick the database file name; the null argument selects the default cursor
     * factory.
     */
    public CreditCardDatabase(Context context, String name) {
        super(context, name, null, DATABASE_VERSION);
    }

    public CreditCardDatabase(Context context) {
        this(context, "CreditCard.db");
    }

    @Override
    public void onConfigure(SQLiteDatabase db) {
        // SQLite leaves foreign keys off on each new connection, so this runs on every open;
        // without it the ON DELETE CASCADE clauses below do nothing, and deleting a card or
        // transaction would leave orphan transaction and installment rows.
        db.setForeignKeyConstraintsEnabled(true);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // _id INTEGER PRIMARY KEY aliases the SQLite rowid, so inserts that omit _id get a fresh
        // id; statement and due days are stored as TEXT and the other dates as INTEGER
        // milliseconds.
        db.execSQL("CREATE TABLE credit_card (" +
                "_id INTEGER PRIMARY KEY," +
                "cardname TEXT," +
                "cardtype TEXT," +
                "cardnumber TEXT," +
                "expirymonth TEXT," +
                "expiryyear TEXT," +
                "statementdate TEXT," +
                "duedate TEXT," +
                "description TEXT," +
                "annualfee INTEGER," +
                "waivercondition TEXT," +
                "notes TEXT," +
                "settledduedate INTEGER," +
                "waivedfeedate INTEGER," +
                "hotline TEXT," +
                "creditlimit INTEGER," +
                "interestrate INTEGER," +
                "ignoreduedate INTEGER" +
                ")");
        // AUTOINCREMENT stops ids of deleted categories from being handed out again; transactions
        // point at categories only through categoryid, with no foreign key.
        db.execSQL("CREATE TABLE credit_card_category (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "categoryname TEXT," +
                "categoryorder INTEGER" +
                ")");
        // A repetition of NULL or 0 marks a one-off transaction, and any positive value is the
        // number of monthly installments; deleting a card removes its transactions through the
        // cascade.
        db.execSQL("CREATE TABLE credit_card_transaction (" +
                "_id INTEGER PRIMARY KEY," +
                "creditcardid INTEGER," +
                "categoryid INTEGER," +
                "transactionamount INTEGER," +
                "transactiondate INTEGER," +
                "transactionnotes TEXT," +
                "repetition INTEGER," +
                "imagepath TEXT," +
                "ischecked INTEGER," +
                "FOREIGN KEY(creditcardid) REFERENCES credit_card(_id) ON DELETE CASCADE" +
                ")");
        // The composite key allows one row per installment of a transaction, which the INSERT OR
        // REPLACE in saveCheckState depends on to overwrite an earlier settled state.
        db.execSQL("CREATE TABLE recurring_transaction (" +
                "transactionid INTEGER," +
                "repetitionindex INTEGER," +
                "ischecked INTEGER," +
                "PRIMARY KEY(transactionid,repetitionindex)," +
                "FOREIGN KEY(transactionid) REFERENCES credit_card_transaction(_id) ON DELETE CASCADE" +
                ")");
        insertDefaultCategories(db);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // With an old version above every case, such as 21, the first switch matches nothing and
        // the second reaches default and returns, so a downgrade leaves the tables as they are
        // instead of failing, which is what SQLiteOpenHelper does by default.
        this.onUpgrade(db, oldVersion, newVersion);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // There is no break in this switch, so each case falls through to every later step: a file
        // at version 12 adds interestrate, then repetition, rebuilds the category table, adds
        // imagepath, cardnumber and ignoreduedate, and finally creates recurring_transaction.
        switch (oldVersion) {
            case 1:
                db.execSQL("ALTER TABLE credit_card ADD COLUMN description TEXT");
            case 2:
                db.execSQL("ALTER TABLE credit_card ADD COLUMN settledduedate INTEGER");
            case 3:
                db.execSQL("ALTER TABLE credit_card ADD COLUMN hotline TEXT");
            case 4:
                db.execSQL("ALTER TABLE credit_card ADD COLUMN waivedfeedate INTEGER");
            case 5:
                // These tables are created without categoryorder or AUTOINCREMENT; the steps at
                // cases 6 and 14 supply both.
                db.execSQL("CREATE TABLE credit_card_category (" +
                        "_id INTEGER PRIMARY KEY," +
                        "categoryname TEXT" +
                        ")");
                db.execSQL("CREATE TABLE credit_card_transaction (" +
                        "_id INTEGER PRIMARY KEY," +
                        "creditcardid INTEGER," +
                        "categoryid INTEGER," +
                        "transactionamount INTEGER," +
                        "transactiondate INTEGER," +
                        "transactionnotes TEXT," +
                        "repetition INTEGER," +
                        "imagepath TEXT," +
                        "ischecked INTEGER," +
                        "FOREIGN KEY(creditcardid) REFERENCES credit_card(_id) ON DELETE CASCADE" +
                        ")");
            case 6:
                // From here on, ALTER steps swallow errors so that a column which already exists
                // does not abort the upgrade.
                try { db.execSQL("ALTER TABLE credit_card_category ADD COLUMN categoryorder INTEGER"); } catch (Exception ignored) { }
            case 7:
                try { db.execSQL("ALTER TABLE credit_card ADD COLUMN creditlimit INTEGER"); } catch (Exception ignored) { }
            // Old versions 8 to 11 share this single schema step.
            case 8: case 9: case 10: case 11:
                try { db.execSQL("ALTER TABLE credit_card ADD COLUMN annualfee INTEGER"); }
                catch (Exception ignored) { }
            case 12:
                try { db.execSQL("ALTER TABLE credit_card ADD COLUMN interestrate INTEGER"); } catch (Exception ignored) { }
            case 13:
                // A file coming through case 5 already has repetition, imagepath and ischecked in
                // its new transaction table, so this ALTER and the later ones on that table would
                // fail without the try.
                try { db.execSQL("ALTER TABLE credit_card_transaction ADD COLUMN repetition INTEGER"); } catch (Exception ignored) { }
            // The table is rebuilt through a copy because ALTER TABLE cannot turn an existing key
            // into AUTOINCREMENT; ids are copied explicitly so that transactions' categoryid
            // values still match after the rename.
            case 14: case 15:
                db.execSQL("CREATE TABLE tempCategoryTable (" +
                        "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                        "categoryname TEXT," +
                        "categoryorder INTEGER" +
                        ")");
                db.execSQL("INSERT INTO tempCategoryTable SELECT _id,categoryname,categoryorder FROM credit_card_category");
                db.execSQL("DROP TABLE credit_card_category");
                db.execSQL("ALTER TABLE tempCategoryTable RENAME TO credit_card_category");
            case 16:
                try { db.execSQL("ALTER TABLE credit_card_transaction ADD COLUMN imagepath TEXT"); } catch (Exception ignored) { }
            case 17:
                try { db.execSQL("ALTER TABLE credit_card ADD COLUMN cardnumber TEXT"); } catch (Exception ignored) { }
            case 18:
                try { db.execSQL("ALTER TABLE credit_card ADD COLUMN ignoreduedate INTEGER"); } catch (Exception ignored) { }
            case 19:
                // Not wrapped in try, so a file that already holds this table stops the upgrade
                // here.
                db.execSQL("CREATE TABLE recurring_transaction (" +
                        "transactionid INTEGER," +
                        "repetitionindex INTEGER," +
                        "ischecked INTEGER," +
                        "PRIMARY KEY(transactionid,repetitionindex)," +
                        "FOREIGN KEY(transactionid) REFERENCES credit_card_transaction(_id) ON DELETE CASCADE" +
                        ")");
                try { db.execSQL("ALTER TABLE credit_card_transaction ADD COLUMN ischecked INTEGER"); } catch (Exception ignored) { }
        }
        // Data steps run only after the schema switch because the read helpers they call ask for
        // columns such as imagepath, ischecked and categoryorder, and read recurring_transaction,
        // all of which exist only after the first switch. This switch also falls through until a
        // break.
        switch (oldVersion) {
            // Versions 1 to 5 get the eleven original names, including Utilities and
            // Pharmaceutical, which the renames at the end later change.
            case 1: case 2: case 3: case 4: case 5:
                insertLegacyCategories(db);
            // Adds six more names, then gives all seventeen orders from 1001 to 1017.
            case 6:
                insertSecondaryCategories(db);
                orderUpgradedCategories(db);
            case 7:
                migrateTransactionDates(db);
                settleDueDates(db);
            // Inserted without a check, so a file coming from version 8 or lower gains Payment
            // here, and case 9 then finds it present and does nothing.
            case 8:
                insertCategory(db, "Payment");
                updateCategoryOrderByName(db, "Payment", 1018);
            case 9:
                // ensureCategory returns true only when it inserts a row, so a Payment that
                // already exists keeps the order it has.
                if (ensureCategory(db, "Payment")) {
                    updateCategoryOrderByName(db, "Payment", 1018);
                }
                break;
            // Versions 10 to 14 skip the data steps but still get the renames below.
            case 10: case 11: case 12: case 13: case 14:
                break;
            default:
                // Newer schemas already carry the renamed categories
                return;
        }
        // Reached from versions 1 to 14; a name that is not present makes the update match no row.
        renameCategory(db, "Utilities", "Household");
        renameCategory(db, "Pharmaceutical", "Healthcare");
    }

    /**
     * Adds one Transaction per month of the source to the list. Each date is the original year,
     * month and day plus i months, recomputed each time rather than stepped from the previous
     * date, so a start on 31 January gives a date in February clamped by Calendar, then 31 March,
     * and does not drift. Installments after today stop the loop, but the first is kept even if it
     * lies in the future. The 999999 open-ended count therefore ends at the current month.
     */
    private void expandRecurring(SQLiteDatabase db, List<Transaction> transactions, Transaction source) {
        Calendar calendar = CalendarUtils.calendarFromMillis(source.date);
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        Calendar now = CalendarUtils.today();
        // Fetched once per source; the list holds 1-based installment numbers written by
        // saveCheckState.
        List<Integer> settledRepetitions = querySettledRepetitionIndexes(db, source.transactionId);

        for (int i = 0; i < source.installmentCount; i++) {
            // The fields are reset before each add because the previous pass left the calendar
            // moved.
            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.MONTH, month);
            calendar.set(Calendar.DAY_OF_MONTH, day);
            calendar.add(Calendar.MONTH, i);

            // Each later date is larger than the one before, so the first one past today ends the
            // loop.
            if (i > 0 && calendar.after(now)) {
                break;
            }
            Transaction installment = new Transaction();
            installment.transactionId = source.transactionId;
            installment.cardId = source.cardId;
            // Each installment gets its own Category copy, so changing one entry's category does
            // not touch the others.
            installment.category = new Category();
            installment.category.name = source.category.name;
            installment.category.categoryId = source.category.categoryId;
            installment.category.sortOrder = source.category.sortOrder;
            installment.amount = source.amount;
            installment.date = calendar.getTimeInMillis();
            installment.notes = source.notes;
            installment.installmentNumber = i + 1;
            installment.installmentCount = source.installmentCount;
            // installmentNumber is autoboxed, and List.contains compares by equals, so number 3
            // matches a stored repetitionindex of 3.
            installment.settled = settledRepetitions.contains(installment.installmentNumber);
            transactions.add(installment);
        }
    }

    /**
     * For new installs, this is zero-based ordering that already uses the new names. Upgraded
     * databases instead get orders from 1001 upward in orderUpgradedCategories, with "Payment" at
     * 1018.
     */
    private void insertDefaultCategories(SQLiteDatabase db) {
        insertCategoryOrdered(db, "Dining", 0);
        insertCategoryOrdered(db, "Petrol", 1);
        insertCategoryOrdered(db, "Cinema", 2);
        insertCategoryOrdered(db, "Online", 3);
        insertCategoryOrdered(db, "Travel", 4);
        insertCategoryOrdered(db, "Fashion", 5);
        insertCategoryOrdered(db, "Groceries", 6);
        insertCategoryOrdered(db, "Household", 7);
        insertCategoryOrdered(db, "Insurance", 8);
        insertCategoryOrdered(db, "Education", 9);
        insertCategoryOrdered(db, "Healthcare", 10);
        insertCategoryOrdered(db, "Entertainment", 11);
        insertCategoryOrdered(db, "Accommodation", 12);
        insertCategoryOrdered(db, "Transportation", 13);
        insertCategoryOrdered(db, "Telecommunication", 14);
        insertCategoryOrdered(db, "Shopping and retail", 15);
        insertCategoryOrdered(db, "Loans", 16);
        insertCategoryOrdered(db, "Payment", 17);
    }

    /**
     * Inserted without an order, so categoryorder stays NULL until orderUpgradedCategories gives
     * them one.
     */
    private void insertLegacyCategories(SQLiteDatabase db) {
        insertCategory(db, "Dining");
        insertCategory(db, "Petrol");
        insertCategory(db, "Cinema");
        insertCategory(db, "Online");
        insertCategory(db, "Travel");
        insertCategory(db, "Fashion");
        insertCategory(db, "Groceries");
        insertCategory(db, "Utilities");
        insertCategory(db, "Entertainment");
        insertCategory(db, "Pharmaceutical");
        insertCategory(db, "Telecommunication");
    }

    private void insertSecondaryCategories(SQLiteDatabase db) {
        insertCategory(db, "Insurance");
        insertCategory(db, "Education");
        insertCategory(db, "Accommodation");
        insertCategory(db, "Transportation");
        insertCategory(db, "Loans");
        insertCategory(db, "Shopping and retail");
    }

    /**
     * Matching is by name, so a category the user has renamed keeps a NULL order. The 1001 range
     * interleaves the six later names with the legacy ones; saveCategoryOrder later replaces all
     * of these with 0-based positions.
     */
    private void orderUpgradedCategories(SQLiteDatabase db) {
        updateCategoryOrderByName(db, "Dining", 1001);
        updateCategoryOrderByName(db, "Petrol", 1002);
        updateCategoryOrderByName(db, "Cinema", 1003);
        updateCategoryOrderByName(db, "Online", 1004);
        updateCategoryOrderByName(db, "Travel", 1005);
        updateCategoryOrderByName(db, "Fashion", 1006);
        updateCategoryOrderByName(db, "Groceries", 1007);
        updateCategoryOrderByName(db, "Utilities", 1008);
        updateCategoryOrderByName(db, "Insurance", 1009);
        updateCategoryOrderByName(db, "Education", 1010);
        updateCategoryOrderByName(db, "Pharmaceutical", 1011);
        updateCategoryOrderByName(db, "Entertainment", 1012);
        updateCategoryOrderByName(db, "Accommodation", 1013);
        updateCategoryOrderByName(db, "Transportation", 1014);
        updateCategoryOrderByName(db, "Telecommunication", 1015);
        updateCategoryOrderByName(db, "Shopping and retail", 1016);
        updateCategoryOrderByName(db, "Loans", 1017);
    }

    /**
     * A null card and category id 0 return rows of every card, with recurring rows already
     * expanded into installments. Each row keeps its year, month and day, and its other calendar
     * fields come from CalendarUtils.today().
     */
    private void migrateTransactionDates(SQLiteDatabase db) {
        List<Transaction> transactions = queryTransactions(db, null, null, 0);
        for (Transaction transaction : transactions) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(transaction.date);
            Calendar updateCalendar = CalendarUtils.today();
            updateCalendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR));
            updateCalendar.set(Calendar.MONTH, calendar.get(Calendar.MONTH));
            updateCalendar.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH));
            long newDate = updateCalendar.getTimeInMillis();

            String[] selectArgs = new String[] { String.valueOf(transaction.transactionId) };
            ContentValues values = new ContentValues();
            values.put("transactiondate", newDate);
            db.update(TABLE_TRANSACTION, values, "_id=?", selectArgs);
        }
    }

    /**
     * A card for which isSettledOnBilling() is true gets its current billing date in milliseconds,
     * and every other card gets 0.
     */
    private void settleDueDates(SQLiteDatabase db) {
        List<CreditCard> cards = queryCards(db);
        for (CreditCard card : cards) {
            long settledDueDate = 0;
            if (card.isSettledOnBilling()) {
                settledDueDate = card.getCurrentBillingDate().getTimeInMillis();
            }
            String[] selectArgs = new String[]{String.valueOf(card.cardId)};
            ContentValues values = new ContentValues();
            values.put("settledduedate", settledDueDate);
            db.update(TABLE_CARD, values, "_id=?", selectArgs);
        }
    }

    /**
     * Renames every row whose name equals oldName exactly; a call with no match changes nothing.
     */
    public void renameCategory(SQLiteDatabase db, String oldName, String newName) {
        String[] selectArgs = new String[] { oldName };
        ContentValues values = new ContentValues();
        values.put("categoryname", newName);
        db.update(TABLE_CATEGORY, values, "categoryname=?", selectArgs);
    }

    /**
     * Returns false both when the name already exists and when the insert fails, and true only
     * when a new row was added.
     */
    private boolean ensureCategory(SQLiteDatabase db, String category) {
        Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_CATEGORY + " WHERE categoryname = ?", new String[] { category });
        if (cursor != null) {
            boolean exists = cursor.moveToFirst();
            cursor.close();
            if (exists) {
                return false;
            }
        }
        return insertCategory(db, category);
    }

    /**
     * Leaves categoryorder NULL; with ORDER BY categoryorder ascending, SQLite puts NULLs first,
     * so such a row heads getCategories until it gets an order.
     */
    private boolean insertCategory(SQLiteDatabase db, String category) {
        ContentValues values = new ContentValues();
        values.put("categoryname", category);
        long id = db.insert(TABLE_CATEGORY, null, values);
        return (id != -1);
    }

    /**
     * SQLiteDatabase.insert returns -1 on failure, so the result is false only then.
     */
    private boolean insertCategoryOrdered(SQLiteDatabase db, String category, int order) {
        ContentValues values = new ContentValues();
        values.put("categoryname", category);
        values.put("categoryorder", order);
        long id = db.insert(TABLE_CATEGORY, null, values);
        return (id != -1);
    }

    public void updateCategoryOrder(SQLiteDatabase db, int categoryId, int newOrder) {
        String[] selectArgs = new String[] { String.valueOf(categoryId) };
        ContentValues values = new ContentValues();
        values.put("categoryorder", newOrder);
        db.update(TABLE_CATEGORY, values, "_id=?", selectArgs);
    }

    /**
     * Changes every row with that name, and none if the name is absent.
     */
    public void updateCategoryOrderByName(SQLiteDatabase db, String name, int newOrder) {
        String[] selectArgs = new String[] { name };
        ContentValues values = new ContentValues();
        values.put("categoryorder", newOrder);
        db.update(TABLE_CATEGORY, values, "categoryname=?", selectArgs);
    }

    /**
     * Columns are found by name, so this works with SELECT * whatever the column order;
     * ignoreduedate is stored as 1 or 0 by ContentValues and read back as true for any non-zero
     * value.
     */
    private CreditCard readCard(Cursor cursor) {
        CreditCard card = new CreditCard();
        card.cardId = cursor.getInt(cursor.getColumnIndex("_id"));
        card.name = cursor.getString(cursor.getColumnIndex("cardname"));
        card.cardType = cursor.getString(cursor.getColumnIndex("cardtype"));
        card.cardNumber = cursor.getString(cursor.getColumnIndex("cardnumber"));
        card.expiryMonth = cursor.getString(cursor.getColumnIndex("expirymonth"));
        card.expiryYear = cursor.getString(cursor.getColumnIndex("expiryyear"));
        card.statementDay = cursor.getString(cursor.getColumnIndex("statementdate"));
        card.dueDay = cursor.getString(cursor.getColumnIndex("duedate"));
        card.description = cursor.getString(cursor.getColumnIndex("description"));
        card.annualFee = cursor.getLong(cursor.getColumnIndex("annualfee"));
        card.waiverCondition = cursor.getString(cursor.getColumnIndex("waivercondition"));
        card.notes = cursor.getString(cursor.getColumnIndex("notes"));
        card.settledDueDate = cursor.getLong(cursor.getColumnIndex("settledduedate"));
        card.waivedFeeDate = cursor.getLong(cursor.getColumnIndex("waivedfeedate"));
        card.contact = cursor.getString(cursor.getColumnIndex("hotline"));
        card.creditLimit = cursor.getLong(cursor.getColumnIndex("creditlimit"));
        card.interestRate = cursor.getLong(cursor.getColumnIndex("interestrate"));
        card.ignoreDueDate = cursor.getInt(cursor.getColumnIndex("ignoreduedate")) != 0;
        return card;
    }

    private Category readCategory(Cursor cursor) {
        Category category = new Category();
        category.categoryId = cursor.getInt(cursor.getColumnIndex("_id"));
        category.name = cursor.getString(cursor.getColumnIndex("categoryname"));
        category.sortOrder = cursor.getInt(cursor.getColumnIndex("categoryorder"));
        return category;
    }

    /**
     * Callers pass rows from a join of transactions and categories, which holds two _id columns.
     * SELECT * puts the transaction's columns first, so index 0 is the transaction id, while
     * getColumnIndex("_id") could resolve to the category's.
     */
    private Transaction readTransaction(Cursor cursor) {
        Transaction transaction = new Transaction();
        transaction.transactionId = cursor.getInt(0);
        transaction.cardId = cursor.getInt(cursor.getColumnIndex("creditcardid"));
        transaction.amount = cursor.getLong(cursor.getColumnIndex("transactionamount"));
        transaction.date = cursor.getLong(cursor.getColumnIndex("transactiondate"));
        transaction.notes = cursor.getString(cursor.getColumnIndex("transactionnotes"));
        // installmentCount of 0 marks a one-off transaction.
        transaction.installmentCount = cursor.getInt(cursor.getColumnIndex("repetition"));
        transaction.imageFileName = cursor.getString(cursor.getColumnIndex("imagepath"));
        transaction.settled = cursor.getInt(cursor.getColumnIndex("ischecked")) != 0;
        transaction.category = new Category();
        // Every query that feeds this uses a LEFT JOIN, so a transaction whose category row is
        // gone comes back with a NULL name, and its category is left as a fresh, unfilled
        // Category.
        String name = cursor.getString(cursor.getColumnIndex("categoryname"));
        if (name != null) {
            transaction.category.name = name;
            transaction.category.categoryId = cursor.getInt(cursor.getColumnIndex("categoryid"));
            transaction.category.sortOrder = cursor.getInt(cursor.getColumnIndex("categoryorder"));
        }
        return transaction;
    }

    public List<CreditCard> getCards() {
        SQLiteDatabase db = getReadableDatabase();
        List<CreditCard> cards = queryCards(db);
        db.close();
        return cards;
    }
    /**
     * Sorted by card name; with no cards the list is empty.
     */
    public List<CreditCard> queryCards(SQLiteDatabase db) {
        List<CreditCard> cards = new ArrayList<>();
        Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_CARD + " ORDER BY cardname", null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    CreditCard card = readCard(cursor);
                    cards.add(card);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return cards;
    }

    public long sumTransactions(int cardId, long since, long until, boolean ignorePositiveValues, boolean includePending) {
        SQLiteDatabase db = getReadableDatabase();
        long total = sumTransactionsIn(db, cardId, since, until, ignorePositiveValues, includePending);
        db.close();
        return total;
    }
    /**
     * The total is the SQL sum of one-off transactions dated in the window plus each recurring
     * transaction's installments. A since or until of 0 drops that bound from the SQL. The lower
     * bound is exclusive and the upper inclusive: with since at 31 January and until at 28
     * February, a one-off row dated exactly 31 January is left out and one dated 28 February is
     * counted. ignorePositiveValues keeps only negative amounts.
     */
    public long sumTransactionsIn(SQLiteDatabase db, int cardId, long since, long until, boolean ignorePositiveValues, boolean includePending) {
        long total = 0;
        String string = "SELECT SUM(transactionamount) FROM " + TABLE_TRANSACTION + " WHERE creditcardid = " + cardId +
                " AND (repetition ISNULL OR repetition = 0)" + (since == 0 ? "" : " AND transactiondate > " + since) +
                (until == 0 ? "" : " AND transactiondate <= " + until) + (ignorePositiveValues ? " AND transactionamount < 0" : "");
        Cursor cursor = db.rawQuery(string, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // SUM without GROUP BY gives one row, so only the first row is read.
                do {
                    total = cursor.getLong(0);
                    break;
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        // Only rows whose first installment is not after until are fetched; since is not checked
        // in SQL, and isStillActive drops rows whose last installment is not after it.
        string = "SELECT * FROM " + TABLE_TRANSACTION + " LEFT JOIN " + TABLE_CATEGORY + " ON " + TABLE_TRANSACTION + ".categoryid = " + TABLE_CATEGORY + "._id WHERE creditcardid = " +
                cardId + " AND repetition > 0" + (until == 0 ? "" : " AND transactiondate <= " + until) + (ignorePositiveValues ? " AND transactionamount < 0" : "");
        Cursor cursorRepetition = db.rawQuery(string, null);
        if (cursorRepetition != null) {
            if (cursorRepetition.moveToFirst()) {
                do {
                    Transaction transaction = readTransaction(cursorRepetition);
                    // When it is active, the amount is repeated for each month that sumRecurring
                    // counts.
                    if (isStillActive(transaction, since)) {
                        total += sumRecurring(transaction, since, until, includePending);
                    }
                } while (cursorRepetition.moveToNext());
            }
            cursorRepetition.close();
        }
        return total;
    }
    public List<Transaction> getTransactions(CreditCard card, List<Category> exclusion, int categoryId) {
        SQLiteDatabase db = getReadableDatabase();
        List<Transaction> transactions = queryTransactions(db, card, exclusion, categoryId);
        db.close();
        return transactions;
    }
    /**
     * A categoryId above 0 keeps one category; -1 removes each excluded category; 0, or any other
     * value, applies no filter. A null card matches all cards through creditcardid > 0.
     */
    public List<Transaction> queryTransactions(SQLiteDatabase db, CreditCard card, List<Category> exclusion, int categoryId) {
        List<Transaction> transactions = new ArrayList<>();
        String categoryCriteria = "";
        if (categoryId > 0) {
            categoryCriteria = " AND categoryid = " + categoryId;
        }
        else if (categoryId == -1) {
            // -1 selects every category except the excluded ones
            if (exclusion != null && exclusion.size() > 0) {
                for (Category category : exclusion) {
                    // A row whose categoryid is NULL fails every <> test in SQL, so once any
                    // exclusion is given such rows are left out.
                    categoryCriteria += " AND categoryid <> " + category.categoryId;
                }
            }
        }
        String string = "SELECT * FROM " + TABLE_TRANSACTION + " LEFT JOIN " + TABLE_CATEGORY + " ON " + TABLE_TRANSACTION + ".categoryid = " + TABLE_CATEGORY + "._id WHERE creditcardid"
                + (card == null ? " > 0" : " = " + card.cardId) + categoryCriteria + " AND (repetition ISNULL OR repetition = 0)";
        Cursor cursor = db.rawQuery(string, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    Transaction transaction = readTransaction(cursor);
                    transactions.add(transaction);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        // The same filters, now for recurring rows, each expanded into installments up to today.
        string = "SELECT * FROM " + TABLE_TRANSACTION + " LEFT JOIN " + TABLE_CATEGORY + " ON " + TABLE_TRANSACTION + ".categoryid = " + TABLE_CATEGORY + "._id WHERE creditcardid"
                + (card == null ? " > 0" : " = " + card.cardId) + categoryCriteria + " AND repetition > 0";
        Cursor cursorRepetition = db.rawQuery(string, null);
        if (cursorRepetition != null) {
            if (cursorRepetition.moveToFirst()) {
                do {
                    Transaction transaction = readTransaction(cursorRepetition);
                    expandRecurring(db, transactions, transaction);
                } while (cursorRepetition.moveToNext());
            }
            cursorRepetition.close();
        }
        // One-off rows and installments are merged into one list before sorting with
        // TransactionComparators.byDate.
        Collections.sort(transactions, TransactionComparators.byDate);
        return transactions;
    }

    /**
     * since of 0 keeps everything. Otherwise the last installment falls installmentCount - 1
     * months after the start: a row starting 15 January with 3 installments ends 15 March, so it
     * is active for since on 14 March and inactive for since on 15 March. A count of 0 never
     * arrives here because the caller's query needs repetition > 0.
     */
    private boolean isStillActive(Transaction transaction, long since) {
        if (since == 0) {
            return true;
        }
        // 999999 repetitions marks an open-ended recurring transaction
        if (transaction.installmentCount == 999999) {
            return true;
        }
        Calendar calendar = CalendarUtils.calendarFromMillis(transaction.date);
        calendar.add(Calendar.MONTH, transaction.installmentCount - 1);
        return calendar.getTimeInMillis() > since;
    }

    /**
     * Adds the amount for each installment dated strictly after since. The loop stops at the first
     * installment after until, except that positive amounts with includePending set keep going
     * to the final installment, unless the transaction is open-ended. Both bounds of 0 are turned
     * into calendars and are not skipped.
     */
    private long sumRecurring(Transaction transaction, long since, long until, boolean includePending) {
        // Example: amount -100, start 10 January, 6 installments, since 1 February, until 30
        // April. January is not after since; February, March and April add up to -300; May is
        // after until and stops the loop. With amount +100 and includePending set, the loop
        // instead runs through June and gives +500.
        long total = 0;
        Calendar calendar = CalendarUtils.calendarFromMillis(transaction.date);
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        Calendar sinceDate = CalendarUtils.calendarFromMillis(since);
        Calendar untilDate = CalendarUtils.calendarFromMillis(until);

        // Non-positive amounts never extend past until, whatever includePending says.
        boolean runToLastInstallment = transaction.amount <= 0 ? false : includePending;
        for (int i = 0; i < transaction.installmentCount; i++) {
            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.MONTH, month);
            calendar.set(Calendar.DAY_OF_MONTH, day);
            calendar.add(Calendar.MONTH, i);
            // The open-ended case always respects until, so that the loop does not run through all
            // 999999 months.
            if ((transaction.installmentCount == 999999 || !runToLastInstallment) && calendar.after(untilDate)) {
                break;
            }
            if (calendar.after(sinceDate)) {
                total += transaction.amount;
            }
        }
        return total;
    }

    /**
     * Writes every column from the card fields. db.update returns the number of rows changed, so
     * the result is true also when no row has this id.
     */
    public boolean updateCard(CreditCard card) {
        SQLiteDatabase db = getWritableDatabase();

        String[] selectArgs = new String[] { String.valueOf(card.cardId) };
        ContentValues values = new ContentValues();
        values.put("cardname", card.name);
        values.put("cardtype", card.cardType);
        values.put("cardnumber", card.cardNumber);
        values.put("expirymonth", card.expiryMonth);
        values.put("expiryyear", card.expiryYear);
        values.put("statementdate", card.statementDay);
        values.put("duedate", card.dueDay);
        values.put("description", card.description);
        values.put("annualfee", card.annualFee);
        values.put("waivercondition", card.waiverCondition);
        values.put("notes", card.notes);
        values.put("settledduedate", card.settledDueDate);
        values.put("waivedfeedate", card.waivedFeeDate);
        values.put("hotline", card.contact);
        values.put("creditlimit", card.creditLimit);
        values.put("interestrate", card.interestRate);
        values.put("ignoreduedate", card.ignoreDueDate);
        int result = db.update(TABLE_CARD, values, "_id=?", selectArgs);

        db.close();
        return (result != -1);
    }

    /**
     * The caller owns db and closes it; saveTransaction is the wrapper that opens one. All columns
     * are written, including ischecked on the stored row.
     */
    public boolean updateTransaction(SQLiteDatabase db, Transaction transaction) {
        String[] selectArgs = new String[] { String.valueOf(transaction.transactionId) };
        ContentValues values = new ContentValues();
        values.put("categoryid", transaction.category.categoryId);
        values.put("creditcardid", transaction.cardId);
        values.put("transactionamount", transaction.amount);
        values.put("transactiondate", transaction.date);
        values.put("transactionnotes", transaction.notes);
        values.put("repetition", transaction.installmentCount);
        values.put("imagepath", transaction.imageFileName);
        values.put("ischecked", transaction.settled);
        int result = db.update(TABLE_TRANSACTION, values, "_id=?", selectArgs);
        return (result != -1);
    }

    /**
     * Changes only the name; order is handled by saveCategoryOrder.
     */
    public boolean updateCategory(Category category) {
        SQLiteDatabase db = getWritableDatabase();

        String[] selectArgs = new String[] { String.valueOf(category.categoryId) };
        ContentValues values = new ContentValues();
        values.put("categoryname", category.name);
        int result = db.update(TABLE_CATEGORY, values, "_id=?", selectArgs);

        db.close();
        return (result != -1);
    }

    /**
     * _id is not supplied, so SQLite assigns a new one, and card.cardId is not updated with it.
     */
    public boolean addCard(CreditCard card) {
        SQLiteDatabase db = getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("cardname", card.name);
        values.put("cardtype", card.cardType);
        values.put("cardnumber", card.cardNumber);
        values.put("expirymonth", card.expiryMonth);
        values.put("expiryyear", card.expiryYear);
        values.put("statementdate", card.statementDay);
        values.put("duedate", card.dueDay);
        values.put("description", card.description);
        values.put("annualfee", card.annualFee);
        values.put("waivercondition", card.waiverCondition);
        values.put("notes", card.notes);
        values.put("settledduedate", card.settledDueDate);
        values.put("waivedfeedate", card.waivedFeeDate);
        values.put("hotline", card.contact);
        values.put("creditlimit", card.creditLimit);
        values.put("interestrate", card.interestRate);
        values.put("ignoreduedate", card.ignoreDueDate);
        long id = db.insert(TABLE_CARD, null, values);

        db.close();
        return (id != -1);
    }

    public boolean addCategory(String name, int order) {
        SQLiteDatabase db = getWritableDatabase();

        boolean result = insertCategoryOrdered(db, name, order);
        db.close();
        return result;
    }

    /**
     * With foreign keys on, this also removes the card's transactions and, through them, their
     * installment rows.
     */
    public boolean deleteCard(int cardId) {
        SQLiteDatabase db = getWritableDatabase();

        String[] selectArgs = new String[] { String.valueOf(cardId) };
        int result = db.delete(TABLE_CARD, "_id=?", selectArgs);
        db.close();
        return (result != -1);
    }

    /**
     * Transactions keep the deleted categoryid, so later joins return them with an empty category.
     */
    public boolean deleteCategory(int categoryId) {
        SQLiteDatabase db = getWritableDatabase();

        String[] selectArgs = new String[] { String.valueOf(categoryId) };
        int result = db.delete(TABLE_CATEGORY, "_id=?", selectArgs);
        db.close();
        return (result != -1);
    }

    /**
     * The cascade on transaction ids also removes recurring_transaction rows of these
     * transactions.
     */
    public void deleteTransactionsForCard(int cardId) {
        SQLiteDatabase db = getWritableDatabase();

        String string = "DELETE FROM " + TABLE_TRANSACTION + " WHERE creditcardid = " + cardId;
        db.execSQL(string);
        db.close();
    }

    public boolean addTransaction(Transaction transaction) {
        SQLiteDatabase db = getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("categoryid", transaction.category.categoryId);
        values.put("creditcardid", transaction.cardId);
        values.put("transactionamount", transaction.amount);
        values.put("transactiondate", transaction.date);
        values.put("transactionnotes", transaction.notes);
        values.put("repetition", transaction.installmentCount);
        values.put("imagepath", transaction.imageFileName);
        values.put("ischecked", transaction.settled);
        long id = db.insert(TABLE_TRANSACTION, null, values);

        db.close();
        return (id != -1);
    }

    public boolean saveTransaction(Transaction transaction) {
        SQLiteDatabase db = getWritableDatabase();
        boolean success = updateTransaction(db, transaction);
        db.close();
        return success;
    }

    /**
     * Ordered by categoryorder, so rows with a NULL order come first.
     */
    public List<Category> getCategories() {
        List<Category> categories = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();

        Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_CATEGORY + " ORDER BY categoryorder", null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    Category category = readCategory(cursor);
                    categories.add(category);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        db.close();
        return categories;
    }

    /**
     * Replaces each stored order with the list position: a list of Travel (id 5) then Dining (id
     * 1) stores order 0 for id 5 and 1 for id 1. Each row is written by a separate update.
     */
    public void saveCategoryOrder(List<Category> categories) {
        SQLiteDatabase db = getWritableDatabase();

        int order = 0;
        for (Category category : categories) {
            updateCategoryOrder(db, category.categoryId, order);
            order++;
        }
        db.close();
    }

    /**
     * Only rows marked settled are returned, so a row stored with ischecked 0 counts as not
     * settled, just like a missing row.
     */
    public List<Integer> querySettledRepetitionIndexes(SQLiteDatabase db, int transactionId) {
        List<Integer> repetitionIndexes = new ArrayList<>();
        String string = "SELECT repetitionindex FROM " + TABLE_REPETITION + " WHERE transactionid = " + transactionId + " AND ischecked = 1";
        Cursor cursor = db.rawQuery(string, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    int index = cursor.getInt(cursor.getColumnIndex(COLUMN_REPETITION_INDEX));
                    repetitionIndexes.add(index);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return repetitionIndexes;
    }

    /**
     * An installment, one whose installmentCount is above 0, is upserted into
     * recurring_transaction under its parent id and installmentNumber, so the number must come
     * from expandRecurring. Marking installment 3 of transaction 42 stores (42, 3, 1), and
     * clearing it later replaces that with (42, 3, 0). A one-off transaction instead updates
     * ischecked on its own row.
     */
    public boolean saveCheckState(Transaction transaction) {
        SQLiteDatabase db = getWritableDatabase();
        boolean result = true;

        if (transaction.installmentCount > 0) {
            String string = String.format("INSERT OR REPLACE INTO %s (%s, %s, %s) VALUES (%s, %s, %s)",
                    TABLE_REPETITION, COLUMN_REPETITION_PARENT_ID, COLUMN_REPETITION_INDEX, COLUMN_REPETITION_SETTLED,
                    transaction.transactionId, transaction.installmentNumber, transaction.settled ? "1" : "0");
            try {
                db.execSQL(string);
            }
            catch (Exception e) {
                result = false;
            }
        }
        else {
            String[] selectArgs = new String[] { String.valueOf(transaction.transactionId) };
            ContentValues values = new ContentValues();
            values.put("ischecked", transaction.settled);
            int updates = db.update(TABLE_TRANSACTION, values, "_id=?", selectArgs);
            result = (updates != -1);
        }

        db.close();
        return result;
    }

    public Transaction getTransaction(int transactionId) {
        Transaction transaction = null;
        SQLiteDatabase db = getReadableDatabase();

        // _id is qualified with the table name because both joined tables have that column; the
        // stored row comes back unexpanded.
        String string = "SELECT * FROM " + TABLE_TRANSACTION + " LEFT JOIN " + TABLE_CATEGORY + " ON " + TABLE_TRANSACTION + ".categoryid = " + TABLE_CATEGORY + "._id WHERE " + TABLE_TRANSACTION + "._id = " + transactionId;
        Cursor cursor = db.rawQuery(string, null);
        if (cursor != null) {
            // Only the first row is read, and the result stays null when no transaction has the
            // id.
            if (cursor.moveToFirst()) {
                do {
                    transaction = readTransaction(cursor);
                    break;
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        db.close();
        return transaction;
    }

    /**
     * The cascade also removes the installment rows of this transaction.
     */
    public boolean deleteTransaction(int transactionId) {
        SQLiteDatabase db = getWritableDatabase();

        String[] selectArgs = new String[] { String.valueOf(transactionId) };
        int result = db.delete(TABLE_TRANSACTION, "_id=?", selectArgs);
        db.close();
        return (result != -1);
    }

    /**
     * Clears transactions of every card; their installment rows go with them through the cascade.
     */
    public void deleteAllTransactions() {
        SQLiteDatabase db = getWritableDatabase();

        String string = "DELETE FROM " + TABLE_TRANSACTION;
        db.execSQL(string);
        db.close();
    }

    /**
     * These must match the names spelled out in the SQL of onCreate and onUpgrade, which use
     * literals and not these constants.
     */
    public static final String TABLE_CARD = "credit_card";
    public static final String TABLE_CATEGORY = "credit_card_category";
    public static final String TABLE_TRANSACTION = "credit_card_transaction";
    public static final String TABLE_REPETITION = "recurring_transaction";

    /**
     * The settled column of recurring_transaction shares the name ischecked with the column of
     * credit_card_transaction.
     */
    public static final String COLUMN_REPETITION_PARENT_ID = "transactionid";
    public static final String COLUMN_REPETITION_INDEX = "repetitionindex";
    public static final String COLUMN_REPETITION_SETTLED = "ischecked";
}
