/*
 * Shared Comparator instances for sorting card lists by name or by a computed value. The date
 * comparators recompute each card's day counts on every comparison. The balance comparator runs
 * two transaction sums through CreditCardManager per comparison, so one sort triggers many
 * database queries.
 */
package net.gallelix.managecreditcardinstantly.data;

import java.util.Comparator;

public class CreditCardComparators {
    public static Comparator<CreditCard> byName = new Comparator<CreditCard>() {
        public int compare(CreditCard a, CreditCard b) {
            // Case-insensitive order; a card with a null name throws.
            return a.name.compareToIgnoreCase(b.name);
        }
    };
    public static Comparator<CreditCard> byDaysUntilAnnualFee = new Comparator<CreditCard>() {
        public int compare(CreditCard a, CreditCard b) {
            // Ascending day count, so the nearest annual fee date comes first and dates already
            // past sort before them.
            return a.getDaysUntilAnnualFee() - b.getDaysUntilAnnualFee();
        }
    };
    public static Comparator<CreditCard> byDaysUntilExpiry = new Comparator<CreditCard>() {
        public int compare(CreditCard a, CreditCard b) {
            return a.getDaysUntilExpiry() - b.getDaysUntilExpiry();
        }
    };
    public static Comparator<CreditCard> byDaysUntilPayment = new Comparator<CreditCard>() {
        public int compare(CreditCard a, CreditCard b) {
            return a.getDaysUntilPayment() - b.getDaysUntilPayment();
        }
    };
    public static Comparator<CreditCard> byDaysUntilDueDescending = new Comparator<CreditCard>() {
        public int compare(CreditCard a, CreditCard b) {
            // Arguments are swapped, so the card whose next due date is farthest away comes first.
            return b.getDaysUntilDue() - a.getDaysUntilDue();
        }
    };
    public static Comparator<CreditCard> byBalanceIncludingPending = new Comparator<CreditCard>() {
        public int compare(CreditCard a, CreditCard b) {
            long difference = b.getBalanceIncludingPending() - a.getBalanceIncludingPending();
            // Maps the long difference to -1, 0 or 1 instead of casting it to int; b minus a puts
            // the larger balance first.
            return difference > 0 ? 1 : difference == 0 ? 0 : -1;
        }
    };
}
