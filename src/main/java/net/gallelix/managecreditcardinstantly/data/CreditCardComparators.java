package net.gallelix.managecreditcardinstantly.data;

import java.util.Comparator;

public class CreditCardComparators {
    public static Comparator<CreditCard> byName = new Comparator<CreditCard>() {
        public int compare(CreditCard creditCard, CreditCard creditCard2) {
            return creditCard.name.compareToIgnoreCase(creditCard2.name);
        }
    };
    /**
     * Int subtraction is fine here because day counts are small.
     */
    public static Comparator<CreditCard> byDaysUntilAnnualFee = new Comparator<CreditCard>() {
        public int compare(CreditCard creditCard, CreditCard creditCard2) {
            return creditCard.getDaysUntilAnnualFee() - creditCard2.getDaysUntilAnnualFee();
        }
    };
    public static Comparator<CreditCard> byDaysUntilExpiry = new Comparator<CreditCard>() {
        public int compare(CreditCard creditCard, CreditCard creditCard2) {
            return creditCard.getDaysUntilExpiry() - creditCard2.getDaysUntilExpiry();
        }
    };
    public static Comparator<CreditCard> byDaysUntilPayment = new Comparator<CreditCard>() {
        public int compare(CreditCard creditCard, CreditCard creditCard2) {
            return creditCard.getDaysUntilPayment() - creditCard2.getDaysUntilPayment();
        }
    };
    /**
     * Arguments are swapped to sort from the latest due date to the earliest.
     */
    public static Comparator<CreditCard> byDaysUntilDueDescending = new Comparator<CreditCard>() {
        public int compare(CreditCard creditCard, CreditCard creditCard2) {
            return creditCard2.getDaysUntilDue() - creditCard.getDaysUntilDue();
        }
    };
    /**
     * Descending by balance; the long difference is reduced to its sign because casting it to int
     * could overflow.
     */
    public static Comparator<CreditCard> byBalanceIncludingPending = new Comparator<CreditCard>() {
        public int compare(CreditCard creditCard, CreditCard creditCard2) {
            long balanceIncludingPending = creditCard2.getBalanceIncludingPending() - creditCard.getBalanceIncludingPending();
            return balanceIncludingPending > 0 ? 1 : balanceIncludingPending == 0 ? 0 : -1;
        }
    };
}
