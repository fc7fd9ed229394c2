/*
 * Singleton created on first use that fronts CreditCardDatabase and caches the card and category
 * lists. initialize must run with a Context before any method that reaches the database, and only
 * its first call takes effect. The lists load on first read and stay until clearCardCache,
 * clearCategoryCache or clearCache drops them. Writes such as saveCard, updateCard and deleteCard
 * go straight to the database without touching the cache, so callers clear it to see the changes.
 */
package net.gallelix.managecreditcardinstantly.data;

import android.content.Context;

import java.util.List;

import net.gallelix.managecreditcardinstantly.utils.FileManager;

public class CreditCardManager {
    private static CreditCardManager instance;
    private CreditCardDatabase database;
    private Context context;
    private List<CreditCard> cards;
    private List<Category> categories;

    protected CreditCardManager() {
    }

    public static CreditCardManager getInstance() {
        if (instance == null) {
            // Created with no database; initialize supplies one.
            instance = new CreditCardManager();
        }
        return instance;
    }

    private void loadCards() {
        // The database is read only when nothing is cached, so later database changes stay
        // invisible until the card cache is cleared.
        if (this.cards == null) {
            this.cards = this.database.getCards();
        }
    }

    public int indexOfCard(int cardId) {
        loadCards();
        for (CreditCard creditCard : this.cards) {
            if (creditCard.cardId == cardId) {
                return this.cards.indexOf(creditCard);
            }
        }
        // Returned when no cached card has this id.
        return -1;
    }

    public long computeAmountBetween(int cardId, long since, long until, boolean ignorePositiveValues, boolean includePending) {
        // Direct pass-through; CreditCard passes 0 as since for running balances and toggles the
        // two flags to pick payments only or to include pending transactions.
        return this.database.sumTransactions(cardId, since, until, ignorePositiveValues, includePending);
    }

    public List<Transaction> getTransactions(CreditCard creditCard, int categoryId) {
        return this.database.getTransactions(creditCard, getCategories(), categoryId);
    }

    public void initialize(Context context) {
        if (this.database == null) {
            this.context = context;
            // The stored context is used later by deleteTransaction to remove image files.
            this.database = new CreditCardDatabase(context);
        }
    }

    public boolean addCategory(String name) {
        return this.database.addCategory(name, -1);
    }

    public boolean saveCategory(Category category) {
        return this.database.updateCategory(category);
    }

    public boolean saveCard(CreditCard creditCard) {
        return this.database.addCard(creditCard);
    }

    public boolean updateCard(CreditCard creditCard) {
        return this.database.updateCard(creditCard);
    }

    public CreditCard getCardAt(int index) {
        loadCards();
        int size = this.cards.size();
        // Index 0, negative or too-large indexes all fall to the code below, which returns the
        // first card or null when the list is empty.
        if (index > 0 && index < size) {
            return this.cards.get(index);
        }
        if (size <= 0) {
            return null;
        }
        return this.cards.get(0);
    }

    public boolean updateTransaction(Transaction transaction) {
        return this.database.saveTransaction(transaction);
    }

    public void clearCache() {
        clearCardCache();
        clearCategoryCache();
    }

    public void clearCardCache() {
        this.cards = null;
    }

    public CreditCard getCardById(int cardId) {
        loadCards();
        for (CreditCard creditCard : this.cards) {
            if (creditCard.cardId == cardId) {
                return creditCard;
            }
        }
        // An unknown id yields the first card, not null; null comes back only when there are no
        // cards.
        if (this.cards.size() > 0) {
            return this.cards.get(0);
        }
        return null;
    }

    /**
     * The image files (imageFileName holds comma-separated names) are removed only after the
     * database row is deleted.
     */
    public boolean deleteTransaction(Transaction transaction) {
        if (this.database.deleteTransaction(transaction.transactionId)) {
            if (transaction.imageFileName != null) {
                for (String fileName : transaction.imageFileName.split(",")) {
                    FileManager.deleteNamedFile(this.context, fileName);
                }
            }
            return true;
        }
        return false;
    }

    public void clearCategoryCache() {
        this.categories = null;
    }

    public boolean deleteCard(int cardId) {
        return this.database.deleteCard(cardId);
    }

    public boolean saveCheckState(Transaction transaction) {
        return this.database.saveCheckState(transaction);
    }

    public int getCardCount() {
        loadCards();
        return this.cards.size();
    }

    public Transaction getTransaction(int transactionId) {
        return this.database.getTransaction(transactionId);
    }

    public List<CreditCard> getCards() {
        loadCards();
        // Returns the cached list itself, so changes to it are visible to later callers until the
        // cache is cleared.
        return this.cards;
    }

    public void deleteCardTransactions(int cardId) {
        this.database.deleteTransactionsForCard(cardId);
    }

    public void deleteAllTransactions() {
        this.database.deleteAllTransactions();
    }

    public boolean deleteCategory(int categoryId) {
        return this.database.deleteCategory(categoryId);
    }

    public List<Category> getCategories() {
        if (this.categories == null) {
            this.categories = this.database.getCategories();
        }
        return this.categories;
    }

    /**
     * Persists the order of the cached list, so changes made to the list returned by getCategories
     * are what gets saved; it does nothing if categories were never loaded or the cache was
     * cleared.
     */
    public void saveCategories() {
        if (this.categories != null) {
            this.database.saveCategoryOrder(this.categories);
        }
    }

    public boolean addTransaction(Transaction transaction) {
        return this.database.addTransaction(transaction);
    }
}
