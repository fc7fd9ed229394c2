/*
 * Shows the stored spending categories in a drag-sortable list and lets the user add, rename,
 * delete and reorder them. Each change goes through CategoryStorage or CreditCardManager, then
 * follows the same sequence: clear the manager's category cache, reload the adapter, switch
 * between the list and the empty view, and send a CATEGORYDATAUPDATED broadcast so other receivers
 * can refresh. Adding and renaming share one dialog, deleting starts from a row's context menu
 * with a confirmation dialog, and reordering is saved when a drag ends. A help dialog listing the
 * localized category names appears automatically until the user confirms it once, and again on
 * demand from the menu.
 */
package net.gallelix.managecreditcardinstantly;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.woxthebox.draglistview.DragItem;
import com.woxthebox.draglistview.DragListView;

import java.util.List;

import net.gallelix.managecreditcardinstantly.data.Category;
import net.gallelix.managecreditcardinstantly.data.CategoryStorage;
import net.gallelix.managecreditcardinstantly.data.CreditCardManager;
import net.gallelix.managecreditcardinstantly.view.CategoryAdapter;

public class CategoryActivity extends AppCompatActivity {

    private DragListView categoryList;
    /**
     * Besides holding the rows, the adapter reports which category the context menu was opened
     * for, which onContextItemSelected reads.
     */
    private CategoryAdapter categoryAdapter;
    private TextView emptyView;
    private FloatingActionButton addButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_category);
        setupToolbar();

        // The views must be looked up before initDragList, because its final updateEmptyState call
        // uses emptyView.
        initViews();
        initDragList();
        // Passing false shows the help only if the user has not yet confirmed it with OK.
        showCategoryHelp(false);
    }

    @Override
    public void onBackPressed() {
        this.finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_category, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.action_help:
                // Forced display always shows the dialog and never records it as seen.
                showCategoryHelp(true);
                return true;

            case android.R.id.home:
                this.finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // When no category is selected, the menu item does nothing here and the call falls through
        // to the superclass.
        final Category category = categoryAdapter.getSelectedCategory();

        if (category != null) {
            final int itemId = item.getItemId();
            switch (itemId) {
                case R.id.action_edit:
                    showCategoryDialog(category);
                    break;
                case R.id.action_delete:
                    AlertDialog.Builder confirmDialogBuilder = new AlertDialog.Builder(this);
                    confirmDialogBuilder.setMessage(getString(R.string.message_confirm_delete_category))
                            .setPositiveButton(getString(R.string.action_delete), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                    // The cache clear, reload and broadcast happen only when
                                    // storage reports success, so a failed delete leaves the
                                    // screen unchanged without a message.
                                    if (CategoryStorage.deleteCategory(CategoryActivity.this, category.categoryId)) {
                                        CreditCardManager.getInstance().clearCategoryCache();
                                        refreshList();
                                        CategoryActivity.this.sendBroadcast(new Intent("net.gallelix.managecreditcardinstantly.custombroadcast.CATEGORYDATAUPDATED"));
                                    }

                                }
                            })
                            .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            });

                    AlertDialog confirmDialog = confirmDialogBuilder.create();
                    confirmDialog.show();
                    break;
            }
        }
        // The superclass result is returned even when an item was handled above.
        return super.onContextItemSelected(item);
    }

    private void showCategoryDialog(final Category category) {
        // A null category means the dialog adds a new category, and a non-null one means it
        // renames that category.
        final boolean isEdit = category != null;
        final EditText editText = new EditText(this);
        editText.setSingleLine(true);
        editText.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        if (isEdit) {
            // The field shows the display form of the name, which the OK handler converts back to
            // a key with Category.toKey.
            editText.setText(category.getName(this));
            editText.selectAll();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.label_enter_category_name).setView(editText)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Surrounding spaces are dropped, so "  Food  " is stored as "Food" and "
                        // " counts as empty.
                        String name = editText.getText().toString().trim();
                        // The dialog closes on OK either way, so an empty name only shows the
                        // toast and the user must reopen the dialog.
                        if (name.isEmpty()) {
                            Toast.makeText(CategoryActivity.this, R.string.message_category_name_empty, Toast.LENGTH_SHORT).show();
                            return;
                        }

                        // The typed name is mapped to its stored key (a displayed built-in name
                        // becomes its key), so the duplicate check compares keys.
                        name = Category.toKey(CategoryActivity.this, name);
                        if (isCategoryNameTaken(name)) {
                            Toast.makeText(CategoryActivity.this, R.string.message_category_name_existed, Toast.LENGTH_SHORT).show();
                            return;
                        }

                        if (isEdit) {
                            // A fresh Category carrying the old id and the new name is passed to
                            // storage, and the selected object is not modified.
                            Category newCategory = new Category();
                            newCategory.categoryId = category.categoryId;
                            newCategory.name = name;

                            if (CategoryStorage.updateCategory(CategoryActivity.this, newCategory)) {
                                CreditCardManager.getInstance().clearCategoryCache();
                                refreshList();
                                CategoryActivity.this.sendBroadcast(new Intent("net.gallelix.managecreditcardinstantly.custombroadcast.CATEGORYDATAUPDATED"));
                            }
                        } else {
                            if (CategoryStorage.addCategory(CategoryActivity.this, name)) {
                                CreditCardManager.getInstance().clearCategoryCache();
                                refreshList();
                                // Unlike the rename path, adding also calls saveCategories once
                                // the list has been reloaded.
                                CreditCardManager.getInstance().saveCategories();
                                CategoryActivity.this.sendBroadcast(new Intent("net.gallelix.managecreditcardinstantly.custombroadcast.CATEGORYDATAUPDATED"));
                            }
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {}
                });

        AlertDialog dialog = builder.create();
        // The keyboard opens together with the dialog, so the user can type at once.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.show();
    }

    /**
     * The built-in "other" category name is reserved even though it is not in the stored list. The
     * comparison is exact and case-sensitive, on the stored key.
     */
    private boolean isCategoryNameTaken(String name) {
        if (name.equals(getString(R.string.category_other))) {
            return true;
        }

        List<Category> categories = CreditCardManager.getInstance().getCategories();
        for (Category c : categories) {
            if (c.name.equals(name)) {
                return true;
            }
        }

        return false;
    }

    private void showCategoryHelp(final boolean force) {
        final boolean isNewUser;
        {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
            // A missing key reads as false, so on a first run isNewUser is true.
            isNewUser = pref.getBoolean("ShownCategoryHelp", false) == false;

            if (!force) {
                if (!isNewUser) {
                    return;
                }
            }
        }

        final List<String> names = Category.getLocalizedNames(this);
        // Each name goes on its own dash line, for example "\n- Food\n- Travel" for two names, and
        // an empty list adds nothing to the message.
        String tips = "";
        for (String name : names) {
            tips += "\n- " + name;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.action_help).setMessage(getString(R.string.message_category_help) + tips)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Only OK on the automatic showing records the flag, so closing that
                        // dialog any other way lets it appear again the next time the activity is
                        // created.
                        if (!force) {
                            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(CategoryActivity.this);
                            SharedPreferences.Editor editor = pref.edit();
                            editor.putBoolean("ShownCategoryHelp", true);
                            editor.apply();
                        }
                    }
                });

        AlertDialog helpDialog = builder.create();
        helpDialog.show();
    }

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            // The up arrow arrives in onOptionsItemSelected as android.R.id.home, which finishes
            // the activity.
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    private void initViews() {
        emptyView = findViewById(R.id.empty_view);

        addButton = findViewById(R.id.fab);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCategoryDialog(null);
            }
        });
    }

    /**
     * Supplies the view that follows the finger during a drag, built from the row layout passed to
     * the constructor.
     */
    private static class CategoryDragItem extends DragItem {

        public CategoryDragItem(Context context, int layoutId) {
            super(context, layoutId);
        }

        @Override
        public void onBindDragView(View dragView, View itemView) {
            CharSequence name = ((TextView) dragView.findViewById(R.id.row_category_name)).getText();
            ((TextView) itemView.findViewById(R.id.row_category_name)).setText(name);
            // The name is copied from the first view into the second, and the second gets the list
            // item background colour so it looks like a normal row.
            itemView.setBackgroundColor(ResourcesCompat.getColor(itemView.getResources(), R.color.colorListItemBackground, null));
        }
    }

    private void initDragList() {
        categoryList = findViewById(R.id.category_draglistview);
        categoryList.setLayoutManager(new LinearLayoutManager(this));
        categoryAdapter = new CategoryAdapter(this);
        // The second argument tells the list that its rows have a fixed size; rows are dragged by
        // their handle.
        categoryList.setAdapter(categoryAdapter, true);
        // Drags are limited to vertical movement within the single column.
        categoryList.setCanDragHorizontally(false);
        categoryList.setCustomDragItem(new CategoryDragItem(this, R.layout.row_category_default));
        categoryList.getRecyclerView().setVerticalScrollBarEnabled(true);
        categoryList.setDragListListener(new DragListView.DragListListenerAdapter() {
            @Override
            public void onItemDragEnded(int fromPosition, int toPosition) {
                // Persist the new order once an item was actually moved
                if (fromPosition != toPosition) {
                    CreditCardManager.getInstance().saveCategories();
                    CategoryActivity.this.sendBroadcast(new Intent("net.gallelix.managecreditcardinstantly.custombroadcast.CATEGORYDATAUPDATED"));
                }
            }
        });

        // This sets the initial visibility from whatever the adapter loaded when it was created.
        updateEmptyState();
    }

    private void refreshList() {
        // After every storage change, the adapter is reloaded before the empty state is checked,
        // so the visibility follows the new row count.
        categoryAdapter.loadCategories();
        updateEmptyState();
    }

    private void updateEmptyState() {
        // For example, with zero rows the list is hidden and the empty message is shown, and after
        // adding one category they switch back.
        if (categoryAdapter.getItemCount() > 0) {
            categoryList.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        } else {
            categoryList.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }
    }
}
