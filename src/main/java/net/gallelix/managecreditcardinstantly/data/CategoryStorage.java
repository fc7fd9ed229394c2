/*
 * Thin wrappers around CreditCardManager for adding, updating and deleting categories. Each one
 * reports its outcome with a short toast and returns whether it counted as a success.
 */
package net.gallelix.managecreditcardinstantly.data;

import android.content.Context;
import android.widget.Toast;

import net.gallelix.managecreditcardinstantly.R;

public class CategoryStorage {

    /**
     * The result and the toast shown both follow whether mgr.deleteCategory deleted categoryId.
     */
    public static boolean deleteCategory(Context context, int categoryId) {
        CreditCardManager mgr = CreditCardManager.getInstance();
        boolean success = false;
        if (mgr.deleteCategory(categoryId)) {
            success = true;
            Toast.makeText(context, R.string.message_delete_category_success, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(context, R.string.message_delete_category_fail, Toast.LENGTH_SHORT).show();
        }
        return success;
    }

    /**
     * A false from mgr.addCategory, for whatever reason, shows the fail toast and returns false.
     */
    public static boolean addCategory(Context context, String categoryName) {
        CreditCardManager mgr = CreditCardManager.getInstance();
        boolean success = false;
        if (mgr.addCategory(categoryName)) {
            success = true;
            Toast.makeText(context, R.string.message_add_category_success, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(context, R.string.message_add_category_fail, Toast.LENGTH_SHORT).show();
        }
        return success;
    }

    /**
     * Saves the whole Category object through mgr.saveCategory; the toast and the return value
     * both follow its boolean result.
     */
    public static boolean updateCategory(Context context, Category category) {
        CreditCardManager mgr = CreditCardManager.getInstance();
        boolean success = false;
        if (mgr.saveCategory(category)) {
            success = true;
            Toast.makeText(context, R.string.message_update_category_success, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(context, R.string.message_update_category_fail, Toast.LENGTH_SHORT).show();
        }
        return success;
    }
}
