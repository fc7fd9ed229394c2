/*
 * Deletes a transaction through the shared CreditCardManager and reports the outcome with a short
 * toast, or opens AddUpdateTransactionActivity prefilled from a transaction so it can be saved as
 * a new one. Both methods are static and keep no state.
 */
package net.gallelix.managecreditcardinstantly.data;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import net.gallelix.managecreditcardinstantly.AddUpdateTransactionActivity;
import net.gallelix.managecreditcardinstantly.R;

public class TransactionActions {
    /**
     * Returns exactly what the manager reported, after showing the toast that matches it.
     */
    public static boolean deleteTransaction(Context context, Transaction transaction)
    {
        if (CreditCardManager.getInstance().deleteTransaction(transaction))
        {
            Toast.makeText(context, R.string.message_delete_transaction_success, Toast.LENGTH_SHORT).show();
            return true;
        }
        else
        {
            Toast.makeText(context, R.string.message_delete_transaction_fail, Toast.LENGTH_SHORT).show();
            return false;
        }
    }

    /**
     * Opens the editor in add mode, prefilled from this transaction, so saving makes a copy. The
     * extra keys must match what AddUpdateTransactionActivity reads and what SmsReceiver sends.
     */
    public static void copyTransaction(Context context, Transaction transaction)
    {
        Intent copyIntent = new Intent(context, AddUpdateTransactionActivity.class);
        copyIntent.putExtra("net.gallelix.managecreditcardinstantly.CREDITCARDID", transaction.cardId);
        copyIntent.putExtra("net.gallelix.managecreditcardinstantly.TRANSACTIONAMOUNT", transaction.amount);
        // Only the category's name goes into the intent, not the category object.
        copyIntent.putExtra("net.gallelix.managecreditcardinstantly.TRANSACTIONCATEGORY", transaction.category.name);
        copyIntent.putExtra("net.gallelix.managecreditcardinstantly.TRANSACTIONCATENOTES", transaction.notes);
        copyIntent.putExtra("net.gallelix.managecreditcardinstantly.REPETITION", transaction.installmentCount);
        context.startActivity(copyIntent);
    }
}
