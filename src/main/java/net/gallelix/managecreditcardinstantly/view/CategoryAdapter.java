/*
 * Shows the categories held by CreditCardManager in a list whose rows can be dragged to reorder,
 * one row per category showing its name, and remembers which row was last tapped. loadCategories
 * copies the manager's categories into the DragItemAdapter item list, and bindCategory fills each
 * row. A tap on a row stores that category in selectedCategory and then opens the row's context
 * menu. Whoever handles the Edit or Delete choice reads getSelectedCategory to learn which
 * category the choice applies to.
 */
package net.gallelix.managecreditcardinstantly.view;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.woxthebox.draglistview.DragItemAdapter;

import net.gallelix.managecreditcardinstantly.R;
import net.gallelix.managecreditcardinstantly.data.Category;
import net.gallelix.managecreditcardinstantly.data.CreditCardManager;

public class CategoryAdapter extends DragItemAdapter {

    private Context context;
    private Category selectedCategory = null;

    public CategoryAdapter(Context context){
        super(false);
        this.context = context;
        // Stable ids come from categoryId, so every loaded category needs a distinct id or rows
        // get mixed up on change.
        setHasStableIds(true);
        // Filling the list here means rows exist before the first layout; call loadCategories
        // again after the manager's categories change.
        loadCategories();
    }

    @Override
    public long getItemId(int position) {
        // Row ids are the category ids, which is what the stable-ids setting in the constructor
        // relies on.
        return ((Category) mItemList.get(position)).categoryId;
    }

    public CategoryViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.row_category_default, parent, false);
        return new CategoryViewHolder(view);
    }

    /**
     * Both bind overloads route to bindCategory, so a row is bound the same way whichever one the
     * framework calls.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindCategory((CategoryViewHolder) holder, position);
    }

    @Override
    public void onBindViewHolder(DragItemAdapter.ViewHolder holder, int position) {
        bindCategory((CategoryViewHolder) holder, position);
    }

    public void bindCategory(CategoryViewHolder holder, int position) {
        // The superclass bind runs first so DragItemAdapter does its own per-row binding before
        // the name is set.
        super.onBindViewHolder(holder, position);
        Category category = (Category) mItemList.get(position);
        holder.nameView.setText(category.getName(context));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    public Category getSelectedCategory() {
        return selectedCategory;
    }

    public void loadCategories() {
        setItemList(CreditCardManager.getInstance().getCategories());
    }

    /**
     * Row holder whose drag handle is the view R.id.row_drag_handle; a plain tap, not a long
     * press, opens its context menu.
     */
    public class CategoryViewHolder extends DragItemAdapter.ViewHolder implements View.OnCreateContextMenuListener {
        public TextView nameView;

        public CategoryViewHolder(View itemView) {
            super(itemView, R.id.row_drag_handle);

            itemView.setOnCreateContextMenuListener(this);
            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // just returning true consumes the long click and prevents the context menu from appearing
                    return true;
                }
            });
            nameView = itemView.findViewById(R.id.row_category_name);
        }

        @Override
        public void onItemClicked(View itemView) {
            // The category is stored before the menu opens because the menu callbacks receive no
            // row position, so getSelectedCategory is the only way to tell which row was tapped.
            selectedCategory = (Category) CategoryAdapter.this.mItemList.get(getAdapterPosition());
            itemView.showContextMenu();
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
            menu.setHeaderTitle(R.string.label_select_action);
            menu.add(Menu.NONE,R.id.action_edit, Menu.NONE, R.string.action_edit);
            menu.add(Menu.NONE,R.id.action_delete, Menu.NONE, R.string.action_delete);
        }
    }
}
