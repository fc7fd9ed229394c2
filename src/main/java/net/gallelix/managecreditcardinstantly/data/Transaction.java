/*
 * Holds one transaction row as public fields and builds its display text: the date, the amount
 * through Money, the notes with "-" for empty, and the category name or icon.
 */
package net.gallelix.managecreditcardinstantly.data;

import android.content.Context;
import android.graphics.drawable.Drawable;

import net.gallelix.managecreditcardinstantly.R;
import net.gallelix.managecreditcardinstantly.utils.CalendarUtils;

public class Transaction {
    public int cardId;
    public Category category;
    /**
     * Milliseconds, converted by CalendarUtils for display.
     */
    public long date;
    public String notes;
    /**
     * In hundredths; CreditCard treats negative amounts as payments.
     */
    public long amount;
    public int installmentNumber;
    public int installmentCount;
    public boolean settled;
    /**
     * Comma-separated saved file names, each removed by CreditCardManager.deleteTransaction.
     */
    public String imageFileName;
    public int transactionId;

    public String getDateText() {
        return CalendarUtils.formatDate(CalendarUtils.calendarFromMillis(this.date));
    }

    public String getDescription(Context context) {
        String notes = this.getNotes();
        if (this.installmentCount > 0) {
            // Shows the installment position ahead of the notes, e.g. "(3/12) Rent"; a count of
            // 999999 is shown as the infinity sign.
            return String.format("(%s/%s) %s", this.installmentNumber, this.installmentCount == 999999 ? "\u221e" : this.installmentCount, notes);
        }
        // With no notes, the category name is shown instead.
        return "-".equals(notes) ? this.getCategoryName(context) : notes;
    }

    public void setAmount(String text) {
        this.amount = new Money(text).getCents();
    }

    public String formatAmount(boolean plain) {
        return new Money(this.amount).format(plain, false);
    }

    public String getNotes() {
        return (this.notes == null || this.notes.isEmpty()) ? "-" : this.notes;
    }

    public Drawable getCategoryIcon(Context context) {
        return this.category != null ? this.category.getIcon(context) : null;
    }

    public String getCategoryName(Context context) {
        return this.category != null ? this.category.getName(context) : context.getString(R.string.category_other);
    }
}
