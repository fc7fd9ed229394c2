/*
 * Shared comparators for sorting transactions: one groups by category sortOrder, ascending, with
 * the newest first inside a category; the other orders purely by date, oldest first.
 */
package net.gallelix.managecreditcardinstantly.data;

import java.util.Comparator;

public class TransactionComparators {
    public static Comparator<Transaction> byCategoryAndDate = new Comparator<Transaction>() {
        @Override
        public int compare(Transaction a, Transaction b) {
            int orderDifference = a.category.sortOrder - b.category.sortOrder;
            if (orderDifference == 0)
            {
                // The arguments are swapped so later dates sort first; for example, dates 200 and
                // 100 in the same category put 200 ahead.
                return Long.compare(b.date, a.date);
            }
            else
            {
                return orderDifference;
            }
        }
    };

    public static Comparator<Transaction> byDate = new Comparator<Transaction>() {
        @Override
        public int compare(Transaction a, Transaction b) {
            // Ascending, so this is the reverse of the date tie-break above.
            return (a.date == b.date ? 0 : (a.date > b.date ? 1 : -1));
        }
    };
}
