/*
 * Holds one card's stored settings as public fields and derives from them its billing, due, annual
 * fee and expiry dates, day countdowns, balances and display strings. The day, month and year
 * fields are text and go through Integer.parseInt on each use, so a non-numeric value throws when
 * a date is derived. Balances are sums of this card's transactions from the CreditCardManager
 * singleton, with the current billing date as the line between statement activity and later
 * activity. Amounts are whole hundredths and are formatted through Money. Settled and waived
 * states are stored as millisecond times and hold only while they equal the current billing date
 * or annual fee date.
 */
package net.gallelix.managecreditcardinstantly.data;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.res.ResourcesCompat;

import java.text.DecimalFormat;
import java.util.Calendar;

import net.gallelix.managecreditcardinstantly.R;
import net.gallelix.managecreditcardinstantly.utils.CalendarUtils;
import net.gallelix.managecreditcardinstantly.utils.ThumbnailLoader;

public class CreditCard {
    /**
     * Key that links this card to its transactions in every balance query made through
     * CreditCardManager.
     */
    public int cardId;
    public String name;
    public String cardType;
    public String contact;
    public String description;
    public String notes;
    public String cardNumber;
    /**
     * Credit limit, annual fee and interest rate are all parsed by Money into hundredths, so the
     * text 12.5 is stored as 1250.
     */
    public long creditLimit;
    /**
     * Day of month as text, parsed on each call that derives a billing or due date.
     */
    public String statementDay;
    public String dueDay;
    public String expiryMonth;
    public String expiryYear;
    public long annualFee;
    public String waiverCondition;
    /**
     * When set, formatDueStatus prints a past due date as a negative day count instead of the
     * overdue message.
     */
    public boolean ignoreDueDate;
    public long interestRate;
    /**
     * Millisecond time of the billing date that was marked settled, or 0 after clearSettled;
     * isSettledOnBilling compares it with the current billing date.
     */
    public long settledDueDate;
    /**
     * Millisecond time of the annual fee date that was marked waived, or 0 after clearWaived.
     */
    public long waivedFeeDate;

    /**
     * Payments (negative amounts) from the current billing date to today, as a positive sum.
     */
    private long paidSinceBillingDate() {
        // The fourth argument true makes the sum skip positive amounts, so only payments remain;
        // that sum is zero or negative, which Math.abs turns into a paid total.
        return Math.abs(CreditCardManager.getInstance().computeAmountBetween(this.cardId, getCurrentBillingDate().getTimeInMillis(), CalendarUtils.today().getTimeInMillis(), true, false));
    }

    /**
     * When showNegative is false a negative offset means the date has passed, so it shows the
     * overdue message; when it is true a negative count is printed as it is, e.g. "-3" days.
     */
    public static String formatDaysFromToday(Context context, int days, boolean showNegative) {
        if (!showNegative && days < 0) {
            return context.getString(R.string.message_overdue);
        }
        if (days == 0) {
            return context.getString(R.string.message_today);
        }
        // The singular or plural string is picked by magnitude, so both 1 and -1 use value_day,
        // while the signed count itself is what gets printed.
        return String.format(context.getString(Math.abs(days) == 1 ? R.string.value_day : R.string.value_days), days);
    }

    /**
     * Joins the formatted date with its day offset from daysBetween(calendar, null); the
     * format*Date methods below all go through here and differ only in the date and the
     * showNegative flag.
     */
    private String formatDateWithOffset(Context context, Calendar calendar, boolean showNegative) {
        String date = CalendarUtils.formatDate(calendar);
        int days = CalendarUtils.daysBetween(calendar, null);
        return String.format(context.getString(R.string.value_date_with_offset), date, formatDaysFromToday(context, days, showNegative));
    }

    /**
     * Upcoming statement day from getNextDayOfMonth; getCurrentBillingDate uses
     * getPreviousDayOfMonth instead, and the "next" and "current" helpers each build on one of the
     * two.
     */
    public Calendar getBillingDate() {
        return CalendarUtils.getNextDayOfMonth(Integer.parseInt(this.statementDay), null);
    }

    /**
     * Upcoming due date is the upcoming billing date plus the payment cycle, e.g. statementDay 25
     * and dueDay 15 give a 20-day cycle, so the due date falls 20 days after the next 25th.
     */
    public Calendar getNextDueDate() {
        Calendar billingDate = getBillingDate();
        billingDate.add(Calendar.DATE, getPaymentCycleDays());
        return billingDate;
    }

    /**
     * The annual fee date is keyed to the expiry month and placed by getMonthRelativeTo relative
     * to today.
     */
    public Calendar getAnnualFeeDate() {
        return CalendarUtils.getMonthRelativeTo(Integer.parseInt(this.expiryMonth), null);
    }

    /**
     * Starts from the first day of the current month and then replaces its year and month, so the
     * expiry date is always the first day of the expiry month.
     */
    public Calendar getExpiryDate() {
        Calendar firstDayOfMonth = CalendarUtils.firstDayOfMonth();
        int currentYear = firstDayOfMonth.get(Calendar.YEAR);
        int yearOfCentury = currentYear % 100;
        int century = currentYear - yearOfCentury;
        int year = Integer.parseInt(this.expiryYear);
        int month = Integer.parseInt(this.expiryMonth);
        // Move the two-digit year into the neighbouring century when it lies across a century boundary
        if (yearOfCentury > 80 && year < 10) {
            century += 100;
        } else if (year > 80 && yearOfCentury < 10) {
            century -= 100;
        }
        // Worked example: current year 2098 gives yearOfCentury 98 and century 2000; expiryYear 3
        // moves the century to 2100, giving 2103. With current year 2003 and expiryYear 95, the
        // result is 1900 + 95 = 1995.
        firstDayOfMonth.set(Calendar.YEAR, century + year);
        // Calendar months are zero-based, so expiryMonth 1 becomes January.
        firstDayOfMonth.set(Calendar.MONTH, month - 1);
        return firstDayOfMonth;
    }

    public int getDaysUntilPayment() {
        // Counts to the due date of the current statement, which can already be past, while
        // getDaysUntilDue counts to the next statement's due date.
        return CalendarUtils.daysBetween(getCurrentDueDate(), null);
    }

    public int getDaysUntilDue() {
        return CalendarUtils.daysBetween(getNextDueDate(), null);
    }

    public int getDaysUntilAnnualFee() {
        return CalendarUtils.daysBetween(getAnnualFeeDate(), null);
    }

    public int getDaysUntilExpiry() {
        return CalendarUtils.daysBetween(getExpiryDate(), null);
    }

    /**
     * A due day on or before the statement day is taken to fall in the following month, assuming
     * 30 days: dueDay 5 with statementDay 20 gives -15 + 30 = 15, and equal days give 30.
     */
    public int getPaymentCycleDays() {
        int days = Integer.parseInt(this.dueDay) - Integer.parseInt(this.statementDay);
        return days <= 0 ? days + 30 : days;
    }

    /**
     * Amount still owed after subtracting the payments since the billing date; never negative,
     * and zero or negative input gives 0.
     */
    public long getAmountRemaining(long amount) {
        if (amount <= 0) {
            return 0;
        }
        // Reached only for a positive amount, so a zero or credit balance needs no transaction
        // sum.
        long paidSinceBillingDate = paidSinceBillingDate();
        return paidSinceBillingDate >= amount ? 0 : amount - paidSinceBillingDate;
    }

    public String getDisplayName() {
        // The card number is shown as a prefix only when it is exactly 4 characters long.
        return ((this.cardNumber != null && this.cardNumber.length() == 4) ? this.cardNumber + " " : "") + this.name;
    }

    /**
     * Statement balance up to the current billing date, shown with its paid or unpaid state by
     * describeBalance.
     */
    public String getOutstandingDescription(Context context) {
        return describeBalance(context, getBalanceAsOfBilling());
    }

    /**
     * Shows the spent amount; with a positive limit it adds the spent percentage and the remaining
     * credit with its percentage. For example, spent 25000 against a limit of 100000 gives
     * "$250(25%) | $750(75%)" when the symbol is "$" placed before the amount.
     */
    public String formatSpendingVsLimit(Context context, long spent) {
        String text = new Money(spent).format(false, false);
        if ("pro".equals("pro")) {
            if (this.creditLimit > 0) {
                double spentPercent = ((double) spent / this.creditLimit) * 100.0d;
                // Prints at most two decimals and drops trailing zeros, so 33.3333 shows as 33.33
                // and 25.0 as 25.
                DecimalFormat decimalFormat = new DecimalFormat();
                decimalFormat.setMinimumFractionDigits(0);
                decimalFormat.setMaximumFractionDigits(2);
                double remainingPercent = 100.0d - spentPercent;
                long remaining = this.creditLimit - spent;
                // Spending beyond the limit clamps the remainder and its percentage to zero, while
                // spentPercent can still exceed 100.
                if (remaining < 0) {
                    remainingPercent = 0.0d;
                    remaining = 0;
                }
                Money money = new Money(remaining);
                text = text + "(" + decimalFormat.format(spentPercent) + "%)" + " | " + money.format(false, false) + "(" + decimalFormat.format(remainingPercent) + "%)";
            } else {
                text = text + " | " + context.getString(R.string.label_credit_limit_unavailable);
            }
        }
        return text;
    }

    /**
     * With plain set, no "%" suffix is added and zero gives an empty string; otherwise "%" is
     * appended and zero shows "-".
     */
    public String formatInterestRate(boolean plain) {
        if (this.interestRate > 0) {
            Money money = new Money(this.interestRate);
            // Formatted without a currency symbol, so 1500 gives "15%" and 1250 gives "12.50%".
            return money.format(plain, true) + (plain ? "" : "%");
        }
        return plain ? "" : "-";
    }

    /**
     * Maps a label from credit_card_type_array back to a fixed English key by position, and stores
     * any other label unchanged. The first six array entries must keep this order, because
     * getCardTypeName and getCardIcon rely on the same mapping.
     */
    public void setCardType(Context context, String label) {
        String[] stringArray = context.getResources().getStringArray(R.array.credit_card_type_array);
        if (label.equals(stringArray[0])) {
            this.cardType = "Visa";
        } else if (label.equals(stringArray[1])) {
            this.cardType = "MasterCard";
        } else if (label.equals(stringArray[2])) {
            this.cardType = "American Express";
        } else if (label.equals(stringArray[3])) {
            this.cardType = "JCB";
        } else if (label.equals(stringArray[4])) {
            this.cardType = "Discover Card";
        } else if (label.equals(stringArray[5])) {
            this.cardType = "Diners Club International";
        } else {
            this.cardType = label;
        }
    }

    public void setInterestRate(String text) {
        // Text goes through Money parsing, so "12.5" is stored as 1250 and non-numeric text
        // throws.
        this.interestRate = new Money(text).getCents();
    }

    public long getRemainingBalance() {
        // Statement balance minus payments made since the billing date, never below zero;
        // payStatementBalance uses it as the amount to pay.
        return getAmountRemaining(this.getBalanceAsOfBilling());
    }

    public String formatAmount(long amount) {
        return new Money(amount).format(false, false);
    }

    public String getCardTypeName(Context context) {
        String[] stringArray = context.getResources().getStringArray(R.array.credit_card_type_array);
        // Reverse of setCardType: the six known keys become localized labels, and any custom type
        // is returned as stored.
        return this.cardType.equals("Visa") ? stringArray[0] : this.cardType.equals("MasterCard") ? stringArray[1] : this.cardType.equals("American Express") ? stringArray[2] : this.cardType.equals("JCB") ? stringArray[3] : this.cardType.equals("Discover Card") ? stringArray[4] : this.cardType.equals("Diners Club International") ? stringArray[5] : this.cardType;
    }

    public String describeBalance(Context context, long balance) {
        String text = new Money(balance).format(false, false);
        // Only a positive balance gets the paid or unpaid suffix; a zero or credit balance shows
        // the amount alone.
        if (balance > 0) {
            long amountRemaining = getAmountRemaining(balance);
            // Shows fully paid when payments since the billing date cover the balance; otherwise
            // it shows the unpaid remainder, e.g. balance 10000 with 4000 paid reports 6000
            // unpaid.
            text = text + " (" + (amountRemaining == 0 ? "" + context.getText(R.string.message_fully_paid) : "" + String.format(context.getString(R.string.value_unpaid), new Money(amountRemaining).format(false, false)));
            text = text + ")";
        }
        return text;
    }

    public String formatAnnualFee(boolean plain) {
        // In the plain (edit) form a zero fee is empty text; the display form still shows the zero
        // amount.
        return (this.annualFee != 0 || !plain) ? new Money(this.annualFee).format(plain, false) : "";
    }

    public void setAnnualFee(String text) {
        this.annualFee = new Money(text).getCents();
    }

    public long getBalanceAsOfBilling() {
        // Running balance from time 0 up to the current billing date, with all signs included and
        // pending transactions excluded.
        return CreditCardManager.getInstance().computeAmountBetween(this.cardId, 0, getCurrentBillingDate().getTimeInMillis(), false, false);
    }

    public Drawable getCardIcon(Context context) {
        // The six known types use bundled icons; any other cardType is passed to
        // ThumbnailLoader.loadSmallThumbnail as a custom image name.
        return this.cardType.equals("Visa") ? ResourcesCompat.getDrawable(context.getResources(), R.drawable.visa_icon, null) : this.cardType.equals("MasterCard") ? ResourcesCompat.getDrawable(context.getResources(), R.drawable.mastercard_icon, null) : this.cardType.equals("American Express") ? ResourcesCompat.getDrawable(context.getResources(), R.drawable.amex_icon, null) : this.cardType.equals("JCB") ? ResourcesCompat.getDrawable(context.getResources(), R.drawable.jcb_icon, null) : this.cardType.equals("Discover Card") ? ResourcesCompat.getDrawable(context.getResources(), R.drawable.discover_icon, null) : this.cardType.equals("Diners Club International") ? ResourcesCompat.getDrawable(context.getResources(), R.drawable.dci_icon, null) : ThumbnailLoader.loadSmallThumbnail(this.cardType);
    }

    public String formatCreditLimit(boolean plain) {
        // A limit of zero or less counts as unset and shows as empty text in plain form or "-"
        // otherwise.
        return this.creditLimit > 0 ? new Money(this.creditLimit).format(plain, false) : plain ? "" : "-";
    }

    public void setCreditLimit(String text) {
        this.creditLimit = new Money(text).getCents();
    }

    public long getBalanceAsOfToday() {
        // Balance up to today without pending transactions, whereas getBalanceIncludingPending
        // passes true as the last flag to include them.
        return CreditCardManager.getInstance().computeAmountBetween(this.cardId, 0, CalendarUtils.today().getTimeInMillis(), false, false);
    }

    public String formatBillingDate(Context context) {
        return formatDateWithOffset(context, getCurrentBillingDate(), true);
    }

    public String formatBalanceToday() {
        return formatAmount(getBalanceAsOfToday());
    }

    public String formatDueStatus(Context context) {
        // When due dates are ignored or the current statement is settled, a past due date shows
        // its negative day count instead of the overdue message.
        return formatDateWithOffset(context, getCurrentDueDate(), this.ignoreDueDate || isSettledOnBilling());
    }

    public long getBalanceIncludingPending() {
        return CreditCardManager.getInstance().computeAmountBetween(this.cardId, 0, CalendarUtils.today().getTimeInMillis(), false, true);
    }

    public String formatBillingDay(Context context) {
        return formatDateWithOffset(context, getBillingDate(), true);
    }

    /**
     * Any waiver condition other than exactly "[Free]" counts as having a fee; a null
     * waiverCondition throws here.
     */
    public boolean hasAnnualFee() {
        if (!this.waiverCondition.equals("[Free]")) {
            return true;
        }
        return false;
    }

    public String formatDueDate(Context context) {
        return formatDateWithOffset(context, getNextDueDate(), true);
    }

    public void setFreeFee() {
        this.waiverCondition = "[Free]";
    }

    public String formatAnnualFeeDate(Context context) {
        return formatDateWithOffset(context, getAnnualFeeDate(), true);
    }

    /**
     * True when a fee applies and the annual fee date is at most 60 days away, including dates already
     * past.
     */
    public boolean isAnnualFeeDueSoon() {
        return hasAnnualFee() && getDaysUntilAnnualFee() <= 60;
    }

    public String formatExpiryOrDate(Context context) {
        return isExpired() ? context.getString(R.string.message_expired) : formatDateWithOffset(context, getExpiryDate(), true);
    }

    public boolean isExpired() {
        // The expiry date is the first of the expiry month, so the card counts as expired from
        // that day on.
        return getDaysUntilExpiry() <= 0;
    }

    public boolean isExpiringSoon() {
        // A negative count also passes this check, so expired cards count as expiring soon too.
        return getDaysUntilExpiry() <= 60;
    }

    public void markSettled() {
        // Stores the current billing date; isSettledOnBilling stays true only until the statement
        // day rolls over and getCurrentBillingDate moves on.
        this.settledDueDate = getCurrentBillingDate().getTimeInMillis();
    }

    public void clearSettled() {
        this.settledDueDate = 0;
    }

    /**
     * Waiver is recorded against the current annual fee date, so it lapses when that date moves on.
     */
    public void markWaived() {
        this.waivedFeeDate = getAnnualFeeDate().getTimeInMillis();
    }

    public void clearWaived() {
        this.waivedFeeDate = 0;
    }

    public boolean isSettledOnBilling() {
        // Calendar.equals compares the millisecond time and the calendar settings, so the stored
        // time must match the computed billing date exactly, including time of day.
        return getSettledDate().equals(getCurrentBillingDate());
    }

    public boolean isAnnualFeeWaived() {
        return getWaivedDate().equals(getAnnualFeeDate());
    }

    public Calendar getSettledDate() {
        return CalendarUtils.calendarFromMillis(this.settledDueDate);
    }

    public Calendar getWaivedDate() {
        return CalendarUtils.calendarFromMillis(this.waivedFeeDate);
    }

    public String getDescription() {
        return (this.description == null || this.description.isEmpty()) ? "-" : this.description;
    }

    public String getContact() {
        return (this.contact == null || this.contact.isEmpty()) ? "-" : this.contact;
    }

    /**
     * Joins annual fee and waiver condition with " - ", leaving out empty parts; shows "-" when
     * both are empty.
     */
    public String getSummary() {
        String summary = this.annualFee == 0 ? "" : formatAnnualFee(false);
        String condition = (this.waiverCondition == null || this.waiverCondition.isEmpty()) ? "" : this.waiverCondition;
        // Example: a fee of 5000 with the condition "Spend 1000" gives "$50 - Spend 1000", and
        // with no fee it gives just "Spend 1000".
        summary = (summary.isEmpty() ? "" : summary) + (condition.isEmpty() ? "" : (summary.isEmpty() ? "" : " - ") + this.waiverCondition);
        if (summary.isEmpty()) {
            summary = "-";
        }
        return summary;
    }

    public String getNotes() {
        return (this.notes == null || this.notes.isEmpty()) ? "-" : this.notes;
    }

    public String formatExpiryText() {
        return String.format("%s/%s", this.expiryMonth, this.expiryYear);
    }

    public Calendar getCurrentBillingDate() {
        // Most recent statement day. It separates statement balance from later activity and is the
        // date that markSettled records.
        return CalendarUtils.getPreviousDayOfMonth(Integer.parseInt(this.statementDay), null);
    }

    public Calendar getCurrentDueDate() {
        // Current statement's due date; it can lie in the past, which formatDueStatus may show as
        // overdue.
        Calendar currentBillingDate = getCurrentBillingDate();
        currentBillingDate.add(Calendar.DATE, getPaymentCycleDays());
        return currentBillingDate;
    }
}
