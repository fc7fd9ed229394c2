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
    public int cardId;
    public String name;
    public String cardType;
    public String contact;
    public String memo;
    public String note;
    public String bankCode;
    public long creditLimit;
    public String statementDay;
    public String dueDay;
    public String expiryMonth;
    public String expiryYear;
    public long statementBalance;
    public String feeLabel;
    public boolean payAfterDue;
    public long minimumPayment;
    public long settledTime;
    public long waivedTime;

    /**
     * Distance in days between the current billing date and today, via the transaction sum call;
     * the absolute value keeps it non-negative whichever way round the dates fall.
     */
    private long daysSinceBillingDate() {
        return Math.abs(CreditCardManager.getInstance().computeAmountBetween(this.cardId, getCurrentBillingDate().getTimeInMillis(), CalendarUtils.today().getTimeInMillis(), true, false));
    }

    /**
     * When z is false a negative offset means the date has passed, so it shows the overdue
     * message; when z is true a negative count is printed as it is, e.g. "-3" days.
     */
    public static String formatDaysFromToday(Context context, int i, boolean z) {
        if (!z && i < 0) {
            return context.getString(R.string.message_overdue);
        }
        if (i == 0) {
            return context.getString(R.string.message_today);
        }
        Object[] objArr = new Object[1];
        objArr[0] = Integer.valueOf(i);
        // Singular wording is chosen by absolute value, so both 1 and -1 use the one-day string.
        return String.format(context.getString(Math.abs(i) == 1 ? R.string.value_day : R.string.value_days), objArr);
    }

    private String formatDateWithOffset(Context context, Calendar calendar, boolean z) {
        String str = CalendarUtils.formatDate(calendar);
        int i = CalendarUtils.daysBetween(calendar, null);
        return String.format(context.getString(R.string.value_date_with_offset), str, formatDaysFromToday(context, i, z));
    }

    /**
     * Next occurrence of the statement day; statementDay must parse as an integer or this throws
     * NumberFormatException.
     */
    public Calendar getBillingDate() {
        return CalendarUtils.getNextDayOfMonth(Integer.parseInt(this.statementDay), null);
    }

    /**
     * Due date is the next billing date plus the cycle length; add mutates only the fresh Calendar
     * returned by getBillingDate.
     */
    public Calendar getNextDueDate() {
        Calendar billingDate = getBillingDate();
        billingDate.add(Calendar.DATE, getPaymentCycleDays());
        return billingDate;
    }

    public Calendar getMonthDate() {
        return CalendarUtils.getMonthRelativeTo(Integer.parseInt(this.expiryMonth), null);
    }

    /**
     * Expiry is the first day of the expiry month, with the stored two-digit year placed in a
     * century near the current year.
     */
    public Calendar getExpiryDate() {
        Calendar firstDayOfMonth = CalendarUtils.firstDayOfMonth();
        int i = firstDayOfMonth.get(Calendar.YEAR);
        int i2 = i % 100;
        int i3 = i - i2;
        int parseInt = Integer.parseInt(this.expiryYear);
        int parseInt2 = Integer.parseInt(this.expiryMonth);
        // Move the two-digit year into the neighbouring century when it lies across a century boundary
        if (i2 > 80 && parseInt < 10) {
            i3 += 100;
        } else if (parseInt > 80 && i2 < 10) {
            i3 -= 100;
        }
        firstDayOfMonth.set(Calendar.YEAR, i3 + parseInt);
        // Calendar months are zero-based, so expiry month 1 becomes 0.
        firstDayOfMonth.set(Calendar.MONTH, parseInt2 - 1);
        return firstDayOfMonth;
    }

    public int getDaysUntilPayment() {
        return CalendarUtils.daysBetween(getCurrentDueDate(), null);
    }

    public int getDaysUntilDue() {
        return CalendarUtils.daysBetween(getNextDueDate(), null);
    }

    public int getDaysUntilMonth() {
        return CalendarUtils.daysBetween(getMonthDate(), null);
    }

    public int getDaysUntilExpiry() {
        return CalendarUtils.daysBetween(getExpiryDate(), null);
    }

    /**
     * Days from statement day to due day. If the due day is on or before the statement day it
     * falls in the next month, counted as a fixed 30 days: statement 25, due 10 gives -15 + 30 =
     * 15; equal days give 30.
     */
    public int getPaymentCycleDays() {
        int parseInt = Integer.parseInt(this.dueDay) - Integer.parseInt(this.statementDay);
        return parseInt <= 0 ? parseInt + 30 : parseInt;
    }

    /**
     * Amount still owed after subtracting the days-since-billing figure from j; never negative,
     * and zero or negative input gives 0.
     */
    public long getAmountRemaining(long j) {
        if (j <= 0) {
            return 0;
        }
        long daysSinceBillingDate = daysSinceBillingDate();
        return daysSinceBillingDate >= j ? 0 : j - daysSinceBillingDate;
    }

    public String getDisplayName() {
        // The bank code is shown as a prefix only when it is exactly 4 characters long.
        return ((this.bankCode != null && this.bankCode.length() == 4) ? this.bankCode + " " : "") + this.name;
    }

    public String getOutstandingDescription(Context context) {
        return describeBalance(context, getBalanceAsOfBilling());
    }

    /**
     * Spent amount, then its share of the limit and the remaining limit with its share, e.g. 250
     * of 1000 gives "250(25%) | 750(75%)".
     */
    public String formatSpendingVsLimit(Context context, long j) {
        String format2 = new Money(j).format2(false, false);
        // This comparison is always true, so the limit breakdown is always appended.
        if ("pro".equals("pro")) {
            if (this.creditLimit > 0) {
                double d = (((double) j) / ((double) this.creditLimit)) * 100.0d;
                DecimalFormat decimalFormat = new DecimalFormat();
                decimalFormat.setMinimumFractionDigits(0);
                decimalFormat.setMaximumFractionDigits(2);
                double d2 = 100.0d - d;
                long j2 = this.creditLimit - j;
                // Over the limit, the remaining amount and its percentage are clamped to zero
                // rather than shown negative.
                if (j2 < 0) {
                    d2 = 0.0d;
                    j2 = 0;
                }
                Money money = new Money(j2);
                format2 = format2 + "(" + decimalFormat.format(d) + "%)" + " | " + money.format2(false, false) + "(" + decimalFormat.format(d2) + "%)";
            } else {
                format2 = format2 + " | " + context.getString(R.string.label_credit_limit_unavailable);
            }
        }
        return format2;
    }

    /**
     * With z set, no symbol and no "%" suffix are added and zero gives an empty string; otherwise
     * "%" is appended and zero shows "-".
     */
    public String formatMinimumPayment(boolean z) {
        if (this.minimumPayment > 0) {
            Money money = new Money(this.minimumPayment);
            StringBuilder append = new StringBuilder().append(money.format2(z, true));
            Object obj = "";
            if (!z) {
                obj = "%";
            }
            return append.append(obj).toString();
        }
        return z ? "" : "-";
    }

    /**
     * Maps a localized label to the stored English name by its position in the array; the array
     * order must match getCardTypeName and getCardIcon. Unknown labels are stored as given.
     */
    public void setCardType(Context context, String str) {
        String[] stringArray = context.getResources().getStringArray(R.array.credit_card_type_array);
        if (str.equals(stringArray[0])) {
            this.cardType = "Visa";
        } else if (str.equals(stringArray[1])) {
            this.cardType = "MasterCard";
        } else if (str.equals(stringArray[2])) {
            this.cardType = "American Express";
        } else if (str.equals(stringArray[3])) {
            this.cardType = "JCB";
        } else if (str.equals(stringArray[4])) {
            this.cardType = "Discover Card";
        } else if (str.equals(stringArray[5])) {
            this.cardType = "Diners Club International";
        } else {
            this.cardType = str;
        }
    }

    public void setMinimumPayment(String str) {
        this.minimumPayment = new Money(str).getCents();
    }

    public long getRemainingBalance() {
        return getAmountRemaining(this.getBalanceAsOfBilling());
    }

    public String formatAmount(long j) {
        return new Money(j).format2(false, false);
    }

    /**
     * Reverse of setCardType: stored English name to localized label; custom types are returned
     * unchanged.
     */
    public String getCardTypeName(Context context) {
        String[] stringArray = context.getResources().getStringArray(R.array.credit_card_type_array);
        return this.cardType.equals("Visa") ? stringArray[0] : this.cardType.equals("MasterCard") ? stringArray[1] : this.cardType.equals("American Express") ? stringArray[2] : this.cardType.equals("JCB") ? stringArray[3] : this.cardType.equals("Discover Card") ? stringArray[4] : this.cardType.equals("Diners Club International") ? stringArray[5] : this.cardType;
    }

    /**
     * Positive balances get a paid or unpaid suffix; zero or credit balances show only the amount.
     */
    public String describeBalance(Context context, long j) {
        String format2 = new Money(j).format2(false, false);
        if (j > 0) {
            String str = format2 + " (";
            long amountRemaining = getAmountRemaining(j);
            format2 = str + (amountRemaining == 0 ? "" + context.getText(R.string.message_fully_paid) : "" + String.format(context.getString(R.string.value_unpaid), new Money(amountRemaining).format2(false, false)));
            format2 = format2 + ")";
        }
        return format2;
    }

    public String formatStatementBalance(boolean z) {
        return (this.statementBalance != 0 || !z) ? new Money(this.statementBalance).format2(z, false) : "";
    }

    public void setStatementBalance(String str) {
        this.statementBalance = new Money(str).getCents();
    }

    /**
     * Sum of all transactions from time 0 up to the current billing date.
     */
    public long getBalanceAsOfBilling() {
        return CreditCardManager.getInstance().computeAmountBetween(this.cardId, 0, getCurrentBillingDate().getTimeInMillis(), false, false);
    }

    public Drawable getCardIcon(Context context) {
        // Unknown card types are treated as a thumbnail key for a custom image.
        return this.cardType.equals("Visa") ? ResourcesCompat.getDrawable(context.getResources(), R.drawable.visa_icon, null) : this.cardType.equals("MasterCard") ? ResourcesCompat.getDrawable(context.getResources(), R.drawable.mastercard_icon, null) : this.cardType.equals("American Express") ? ResourcesCompat.getDrawable(context.getResources(), R.drawable.amex_icon, null) : this.cardType.equals("JCB") ? ResourcesCompat.getDrawable(context.getResources(), R.drawable.jcb_icon, null) : this.cardType.equals("Discover Card") ? ResourcesCompat.getDrawable(context.getResources(), R.drawable.discover_icon, null) : this.cardType.equals("Diners Club International") ? ResourcesCompat.getDrawable(context.getResources(), R.drawable.dci_icon, null) : ThumbnailLoader.loadSmallThumbnail(this.cardType);
    }

    public String formatCreditLimit(boolean z) {
        return this.creditLimit > 0 ? new Money(this.creditLimit).format2(z, false) : z ? "" : "-";
    }

    public void setCreditLimit(String str) {
        this.creditLimit = new Money(str).getCents();
    }

    public long getBalanceAsOfToday() {
        return CreditCardManager.getInstance().computeAmountBetween(this.cardId, 0, CalendarUtils.today().getTimeInMillis(), false, false);
    }

    public String formatBillingDate(Context context) {
        return formatDateWithOffset(context, getCurrentBillingDate(), true);
    }

    public String formatBalanceToday() {
        return formatAmount(getBalanceAsOfToday());
    }

    public String formatDueStatus(Context context) {
        // Overdue wording is suppressed when the card pays after the due date or is settled for
        // this billing cycle.
        return formatDateWithOffset(context, getCurrentDueDate(), this.payAfterDue || isSettledOnBilling());
    }

    public long getBalanceIncludingPending() {
        return CreditCardManager.getInstance().computeAmountBetween(this.cardId, 0, CalendarUtils.today().getTimeInMillis(), false, true);
    }

    public String formatBillingDay(Context context) {
        return formatDateWithOffset(context, getBillingDate(), true);
    }

    /**
     * Any fee label other than exactly "[Free]" counts as having a fee; a null feeLabel throws
     * here.
     */
    public boolean hasAnnualFee() {
        if (!this.feeLabel.equals("[Free]")) {
            return true;
        }
        return false;
    }

    public String formatDueDate(Context context) {
        return formatDateWithOffset(context, getNextDueDate(), true);
    }

    public void setFreeFee() {
        this.feeLabel = "[Free]";
    }

    public String formatMonthDate(Context context) {
        return formatDateWithOffset(context, getMonthDate(), true);
    }

    /**
     * True when a fee applies and the month date is at most 60 days away, including dates already
     * past.
     */
    public boolean isDueSoon() {
        return hasAnnualFee() && getDaysUntilMonth() <= 60;
    }

    public String formatExpiryOrDate(Context context) {
        return isExpired() ? context.getString(R.string.message_expired) : formatDateWithOffset(context, getExpiryDate(), true);
    }

    public boolean isExpired() {
        return getDaysUntilExpiry() <= 0;
    }

    public boolean isExpiringSoon() {
        return getDaysUntilExpiry() <= 60;
    }

    /**
     * Settlement is recorded as the billing date it covers, so isSettledOnBilling goes false once
     * a new cycle starts.
     */
    public void markSettled() {
        this.settledTime = getCurrentBillingDate().getTimeInMillis();
    }

    public void clearSettled() {
        this.settledTime = 0;
    }

    /**
     * Waiver is recorded against the current month date, so it lapses when that date moves on.
     */
    public void markWaived() {
        this.waivedTime = getMonthDate().getTimeInMillis();
    }

    public void clearWaived() {
        this.waivedTime = 0;
    }

    /**
     * Calendar.equals also compares the calendar's settings besides the instant, so both sides
     * must come from the same CalendarUtils construction.
     */
    public boolean isSettledOnBilling() {
        return getSettledDate().equals(getCurrentBillingDate());
    }

    public boolean isWaivedOnMonth() {
        return getWaivedDate().equals(getMonthDate());
    }

    public Calendar getSettledDate() {
        return CalendarUtils.calendarFromMillis(this.settledTime);
    }

    public Calendar getWaivedDate() {
        return CalendarUtils.calendarFromMillis(this.waivedTime);
    }

    public String getNotes() {
        return (this.memo == null || this.memo.isEmpty()) ? "-" : this.memo;
    }

    public String getContact() {
        return (this.contact == null || this.contact.isEmpty()) ? "-" : this.contact;
    }

    /**
     * Joins statement balance and fee label with " - ", leaving out empty parts; shows "-" when
     * both are empty.
     */
    public String getSummary() {
        String formatStatementBalance = this.statementBalance == 0 ? "" : formatStatementBalance(false);
        String str = (this.feeLabel == null || this.feeLabel.isEmpty()) ? "" : this.feeLabel;
        formatStatementBalance = (formatStatementBalance.isEmpty() ? "" : formatStatementBalance) + (str.isEmpty() ? "" : (formatStatementBalance.isEmpty() ? "" : " - ") + this.feeLabel);
        if (formatStatementBalance.isEmpty()) {
            formatStatementBalance = "-";
        }
        return formatStatementBalance;
    }

    public String getRemarks() {
        return (this.note == null || this.note.isEmpty()) ? "-" : this.note;
    }

    public String formatExpiryText() {
        return String.format("%s/%s", this.expiryMonth, this.expiryYear);
    }

    /**
     * Most recent statement day; getBillingDate gives the next one.
     */
    public Calendar getCurrentBillingDate() {
        return CalendarUtils.getPreviousDayOfMonth(Integer.parseInt(this.statementDay), null);
    }

    public Calendar getCurrentDueDate() {
        Calendar currentBillingDate = getCurrentBillingDate();
        currentBillingDate.add(Calendar.DATE, getPaymentCycleDays());
        return currentBillingDate;
    }
}
