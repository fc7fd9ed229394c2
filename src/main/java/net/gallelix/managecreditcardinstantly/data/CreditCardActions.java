/*
 * Carries out user actions on a card and reports each outcome with a toast. Each state change
 * first sets the field on the in-memory CreditCard, then persists it through
 * CreditCardManager.updateCard, and on failure reverts the field so the object matches storage.
 * The two pay actions instead open AddUpdateTransactionActivity, prefilled with the card id, a
 * negated amount, the "Payment" category and a note.
 */
package net.gallelix.managecreditcardinstantly.data;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import net.gallelix.managecreditcardinstantly.AddUpdateTransactionActivity;
import net.gallelix.managecreditcardinstantly.R;

public class CreditCardActions {

    public static boolean deleteCreditCard(Context context, int cardId) {
        // The boolean from deleteCard decides which toast is shown and is returned so the caller
        // can react.
        if (CreditCardManager.getInstance().deleteCard(cardId)) {
            Toast.makeText(context, R.string.message_delete_credit_card_success, Toast.LENGTH_SHORT).show();
            return true;
        }
        Toast.makeText(context, R.string.message_delete_credit_card_fail, Toast.LENGTH_SHORT).show();
        return false;
    }

    public static boolean settleCard(Context context, CreditCard creditCard) {
        // The field must be set before updateCard so the saved row carries the new settledDueDate.
        creditCard.markSettled();
        if (CreditCardManager.getInstance().updateCard(creditCard)) {
            Toast.makeText(context, R.string.message_settle_credit_card_success, Toast.LENGTH_SHORT).show();
            return true;
        }
        // Reverting sets 0, not any earlier settled date the card held before this call.
        creditCard.clearSettled();
        Toast.makeText(context, R.string.message_settle_credit_card_fail, Toast.LENGTH_SHORT).show();
        return false;
    }

    public static boolean unsettleCard(Context context, CreditCard creditCard) {
        creditCard.clearSettled();
        if (CreditCardManager.getInstance().updateCard(creditCard)) {
            Toast.makeText(context, R.string.message_unsettle_credit_card_success, Toast.LENGTH_SHORT).show();
            return true;
        }
        // Restoring re-marks using the current billing date, not the previous settledDueDate value.
        creditCard.markSettled();
        Toast.makeText(context, R.string.message_unsettle_credit_card_fail, Toast.LENGTH_SHORT).show();
        return false;
    }

    public static boolean waiveCard(Context context, CreditCard creditCard) {
        // Same set, persist, revert order as settleCard, applied to waivedFeeDate.
        creditCard.markWaived();
        if (CreditCardManager.getInstance().updateCard(creditCard)) {
            Toast.makeText(context, R.string.message_waive_credit_card_success, Toast.LENGTH_SHORT).show();
            return true;
        }
        // Reverting sets 0, not any earlier waived date the card held before this call.
        creditCard.clearWaived();
        Toast.makeText(context, R.string.message_waive_credit_card_fail, Toast.LENGTH_SHORT).show();
        return false;
    }

    public static boolean unwaiveCard(Context context, CreditCard creditCard) {
        creditCard.clearWaived();
        if (CreditCardManager.getInstance().updateCard(creditCard)) {
            Toast.makeText(context, R.string.message_unwaive_credit_card_success, Toast.LENGTH_SHORT).show();
            return true;
        }
        // Restoring re-marks against the current annual fee date, not the previous waivedFeeDate value.
        creditCard.markWaived();
        Toast.makeText(context, R.string.message_unwaive_credit_card_fail, Toast.LENGTH_SHORT).show();
        return false;
    }

    public static void payStatementBalance(Context context, CreditCard creditCard) {
        Intent intent = new Intent(context, AddUpdateTransactionActivity.class);
        intent.putExtra("net.gallelix.managecreditcardinstantly.CREDITCARDID", creditCard.cardId);
        // Negated because payments are negative amounts, e.g. a remaining statement balance of
        // 12000 opens the form with -12000.
        intent.putExtra("net.gallelix.managecreditcardinstantly.TRANSACTIONAMOUNT", -creditCard.getRemainingBalance());
        intent.putExtra("net.gallelix.managecreditcardinstantly.TRANSACTIONCATEGORY", "Payment");
        intent.putExtra("net.gallelix.managecreditcardinstantly.TRANSACTIONCATENOTES", context.getString(R.string.message_settle_statement));
        context.startActivity(intent);
    }

    public static void payOutstandingBalance(Context context, CreditCard creditCard) {
        Intent intent = new Intent(context, AddUpdateTransactionActivity.class);
        intent.putExtra("net.gallelix.managecreditcardinstantly.CREDITCARDID", creditCard.cardId);
        // Uses the whole balance up to today (pending excluded) rather than the statement
        // remainder; a credit balance gives a positive amount.
        intent.putExtra("net.gallelix.managecreditcardinstantly.TRANSACTIONAMOUNT", -creditCard.getBalanceAsOfToday());
        intent.putExtra("net.gallelix.managecreditcardinstantly.TRANSACTIONCATEGORY", "Payment");
        intent.putExtra("net.gallelix.managecreditcardinstantly.TRANSACTIONCATENOTES", context.getString(R.string.message_settle_outstanding));
        context.startActivity(intent);
    }
}
