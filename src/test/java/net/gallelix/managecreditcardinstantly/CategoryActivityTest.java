/*
 * Drives CategoryActivity in Robolectric and checks the stored category list after each action by
 * reading CreditCardDatabase directly rather than the screen. The dialog helpers idle the main
 * looper before taking ShadowDialog's latest dialog and again after pressing a button, so that
 * posted work, such as a dialog still to show or a button's listener, has run. One test walks the
 * whole flow in order: first-visit help, rejected names, add, rename, drag reorder, delete, icon
 * colour and a second visit. Each step's row positions depend on the steps before it.
 */
package net.gallelix.managecreditcardinstantly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.woxthebox.draglistview.DragListView;

import net.gallelix.managecreditcardinstantly.data.Category;
import net.gallelix.managecreditcardinstantly.data.CreditCardDatabase;
import net.gallelix.managecreditcardinstantly.data.CreditCardManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.List;

public class CategoryActivityTest extends AppTestBase {

    /**
     * If no dialog has opened since the last call, this returns the earlier dialog again, and the
     * final check of the test relies on that.
     */
    private static AlertDialog latest() {
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void ok(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types the name into the add/rename dialog that is showing and presses OK. */
    private static void enterName(String name) {
        AlertDialog dialog = latest();
        // The dialog's own view sits in the AppCompat custom frame, and its first child is taken
        // as the name field.
        ViewGroup custom = dialog.findViewById(android.support.v7.appcompat.R.id.custom);
        ((EditText) custom.getChildAt(0)).setText(name);
        ok(dialog);
    }

    /**
     * Each call reads the categories through a new CreditCardDatabase, so every check sees what
     * has been stored.
     */
    private static List<String> storedNames(CategoryActivity activity) {
        List<String> names = new java.util.ArrayList<>();
        for (Category c : new CreditCardDatabase(activity).getCategories()) names.add(c.name);
        return names;
    }

    /** Taps a row (which opens its context menu) and picks the action. */
    private static void rowAction(CategoryActivity activity, int position, int actionId) {
        // The rows live in the DragListView's inner RecyclerView. findViewHolderForAdapterPosition
        // returns null for a row that is not laid out, so the position must be on screen. After
        // the tap, the action is delivered by calling onContextItemSelected directly with an item
        // that carries only the id.
        RecyclerView list = ((DragListView) activity.findViewById(R.id.category_draglistview)).getRecyclerView();
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        activity.onContextItemSelected(new RoboMenuItem(actionId));
    }

    @Test
    public void addRenameDeleteReorderAndHelpOnce() throws Exception {
        CategoryActivity activity = Robolectric.buildActivity(CategoryActivity.class).setup().get();
        // First visit: the help dialog lists the default names; OK marks it shown.
        AlertDialog help = latest();
        // The help text puts each default name on its own line after a dash, so the test searches
        // for the dining name in that form.
        assertTrue(((TextView) help.findViewById(android.R.id.message)).getText().toString().contains("\n- " + app.getString(R.string.category_dining)));
        ok(help);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("ShownCategoryHelp", false));
        // count is the number of default categories, and every later size check is relative to it.
        int count = storedNames(activity).size();

        // Empty and duplicate names are refused.
        activity.findViewById(R.id.fab).performClick();
        // A name made only of spaces gets the empty-name message.
        enterName("   ");
        assertEquals(app.getString(R.string.message_category_name_empty), ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.fab).performClick();
        enterName(app.getString(R.string.category_dining));
        assertEquals(app.getString(R.string.message_category_name_existed), ShadowToast.getTextOfLatestToast());
        // Neither refused name added a row.
        assertEquals(count, storedNames(activity).size());

        // Add: the new one goes first.
        activity.findViewById(R.id.fab).performClick();
        enterName("Pets");
        // The new category is stored at index 0, which is why the rename below acts on row 0.
        assertEquals("Pets", storedNames(activity).get(0));
        assertEquals(count + 1, storedNames(activity).size());

        // Rename through the row's context menu.
        rowAction(activity, 0, R.id.action_edit);
        enterName("Pet care");
        assertEquals("Pet care", storedNames(activity).get(0));

        // Reorder: the drag moves the row in the adapter, then the listener gets the end.
        DragListView dragList = activity.findViewById(R.id.category_draglistview);
        // changeItemPosition moves row 0 to index 2 in the adapter only. The activity's drag
        // listener is private, so it is read by reflection and told the drag ended, and only after
        // that is the stored order checked.
        dragList.getAdapter().changeItemPosition(0, 2);
        Field listener = DragListView.class.getDeclaredField("mDragListListener");
        listener.setAccessible(true);
        ((DragListView.DragListListener) listener.get(dragList)).onItemDragEnded(0, 2);
        assertEquals("Pet care", storedNames(activity).get(2));

        // Delete after confirming.
        shadowOf(Looper.getMainLooper()).idle();
        rowAction(activity, 2, R.id.action_delete);
        // Delete waits for a confirmation dialog, and pressing OK on it removes the row.
        ok(latest());
        assertFalse(storedNames(activity).contains("Pet care"));
        // The count is back to the defaults, this time checked through the manager instead of the
        // database.
        assertEquals(count, CreditCardManager.getInstance().getCategories().size());

        // Each category's icon keeps its own colour when another is built after it.
        Category dining = new Category(), petrol = new Category();
        dining.name = "Dining";
        petrol.name = "Petrol";
        LayerDrawable diningIcon = (LayerDrawable) dining.getIcon(app);
        petrol.getIcon(app);
        assertEquals(ResourcesCompat.getColor(app.getResources(), R.color.colorCategoryDining, null),
                ((GradientDrawable) diningIcon.findDrawableByLayerId(R.id.icon_category_shape)).getColor().getDefaultColor());

        // A second visit shows no help.
        AlertDialog before = latest();
        Robolectric.buildActivity(CategoryActivity.class).setup();
        assertSame(before, latest());
    }
}
