/*
 * Groups a card's transactions into collapsible period sections for a RecyclerView, each section
 * headed by a title and a total. bindCreditCard and reloadTransactions fetch transactions from
 * CreditCardManager, and rebuildItems walks them in order, adding a header row each time a
 * transaction falls outside the current period, then reverses the rows so each header sits above
 * its transactions. The walk expects ascending dates, because the period calendar only ever moves
 * forward. expandedMonth is shared: header toggles record it, and rebuilds use it to choose which
 * section to expand. In selection mode, rows show checkboxes that save the settled flag and
 * broadcast a data update.
 */
package net.gallelix.managecreditcardinstantly.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.AppCompatCheckBox;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.sections.adapter.SectionedRecyclerAdapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import net.gallelix.managecreditcardinstantly.R;
import net.gallelix.managecreditcardinstantly.ViewTransactionActivity;
import net.gallelix.managecreditcardinstantly.data.CreditCard;
import net.gallelix.managecreditcardinstantly.data.CreditCardManager;
import net.gallelix.managecreditcardinstantly.data.Transaction;
import net.gallelix.managecreditcardinstantly.utils.CalendarUtils;

public class TransactionAdapter extends SectionedRecyclerAdapter<TransactionAdapter.RowItem> {
    /**
     * View type ids stored in RowItem; onCreateViewHolder treats any type other than TYPE_HEADER
     * as a transaction row.
     */
    private static final int TYPE_HEADER = 1000;
    private static final int TYPE_TRANSACTION = 1001;

    private CreditCard creditCard;
    private List<Transaction> transactions;
    /**
     * Read at bind and click time, so a change shows on a row only once that row is bound again.
     */
    public boolean selectionMode;
    private int categoryId = 0;
    /**
     * Header title of the section to expand, or the "[UserContracted]" marker after the user
     * collapsed a section; addHeader compares it with each header title.
     */
    private String expandedMonth = "";
    /**
     * With a card set, 0 groups rows by statement period ending on the card's statement day; any
     * other value groups them by calendar month.
     */
    private int viewMode = 0;
    private boolean includeCredits = true;
    /**
     * Adapter position of the last long-pressed transaction row, used as an index into items.
     */
    private int selectedPosition;
    private TotalMode totalMode = TotalMode.ACCUMULATIVE;
    private Context context;
    /**
     * Resolved once here so binding a row does not look up resources.
     */
    private int negativeColor, textColor;

    public enum TotalMode {
        ACCUMULATIVE, INDEPENDENT
    }

    public TransactionAdapter(Context context, int viewMode, String expandedMonth) {
        super(context);
        this.viewMode = viewMode;
        this.expandedMonth = expandedMonth;
        this.context = context;
        this.negativeColor = ResourcesCompat.getColor(context.getResources(), R.color.colorStatusRed, null);
        this.textColor = ResourcesCompat.getColor(context.getResources(), android.R.color.primary_text_light, null);
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        switch (viewType) {
            case TYPE_HEADER:
                return new HeaderViewHolder(inflate(R.layout.row_transaction_header, viewGroup));
            default:
                return new TransactionViewHolder(inflate(R.layout.row_transaction_default, viewGroup));
        }
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        if (getItemViewType(position) != TYPE_HEADER) {
            ((TransactionViewHolder) holder).bind(position);
        } else {
            ((HeaderViewHolder) holder).bind(position);
        }
    }

    /**
     * Stores the category filter and card, then reloads and rebuilds the rows right away.
     */
    public void bindCreditCard(CreditCard creditCard, int categoryId) {
        this.categoryId = categoryId;
        this.creditCard = creditCard;
        reloadTransactions();
    }

    public String getExpandedMonth() {
        return expandedMonth;
    }

    public Transaction getSelectedTransaction() {
        return items.get(selectedPosition).transaction;
    }

    public TotalMode getTotalMode() {
        return totalMode;
    }

    /**
     * None of these setters rebuild the rows; call rebuildItems afterwards for the change to show.
     */
    public void setTotalMode(TotalMode totalMode) {
        this.totalMode = totalMode;
    }

    public void setViewMode(int viewMode) {
        this.viewMode = viewMode;
    }

    public void setIncludeCredits(boolean includeCredits) {
        this.includeCredits = includeCredits;
    }

    public boolean isIncludeCredits() {
        return includeCredits;
    }

    public void reloadTransactions() {
        this.transactions = CreditCardManager.getInstance().getTransactions(creditCard, this.categoryId);
        rebuildItems();
    }

    public void clearItems() {
        setItems(new ArrayList<RowItem>());
    }

    /**
     * In statement mode c is the period's closing date, and a transaction belongs to the period if
     * it is dated at or before it; otherwise it must fall in the same calendar month as c.
     */
    private boolean isInPeriod(Transaction t, Calendar c) {
        if (creditCard != null && viewMode == 0) {
            return t.date <= c.getTimeInMillis();
        } else {
            return CalendarUtils.isSameMonth(CalendarUtils.calendarFromMillis(t.date), c);
        }
    }

    /**
     * Emits a header with the total gathered so far and returns whether its title matches
     * expandedMonth. Statement mode uses the closing date as the title; month mode uses a UTC "MMM
     * yyyy" label.
     */
    private boolean addHeader(List<RowItem> rows, Transaction runningTotal, Calendar periodCal) {
        String title;
        if (creditCard != null && viewMode == 0) {
            title = CalendarUtils.formatDate(periodCal);
        } else {
            SimpleDateFormat formatter = new SimpleDateFormat("MMM yyyy", Locale.US);
            formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
            title = formatter.format(periodCal.getTime());
        }
        rows.add(new RowItem(title, runningTotal.formatAmount(false)));

        if (totalMode == TotalMode.INDEPENDENT) {
            // The header has already captured the formatted total, so zeroing here only makes the
            // next section start from nothing; ACCUMULATIVE keeps the sum running across sections.
            runningTotal.amount = 0;
        }

        return expandedMonth.equals(title);
    }

    private void accumulate(List<RowItem> rows, Transaction runningTotal, Transaction t) {
        rows.add(new RowItem(t));
        runningTotal.amount += t.amount;
    }

    public void rebuildItems() {
        List<RowItem> rows = new ArrayList<>();
        if (transactions != null && transactions.size() > 0) {
            // The first transaction's date seeds the first period.
            Calendar periodCal = CalendarUtils.calendarFromMillis(transactions.get(0).date);
            int periodDay = periodCal.get(Calendar.DAY_OF_MONTH);
            if (creditCard != null && viewMode == 0) {
                // statementDay is stored as text; Integer.parseInt throws NumberFormatException if
                // it is not numeric.
                periodDay = Integer.parseInt(creditCard.statementDay);
                periodCal = CalendarUtils.getNextDayOfMonth(periodDay, periodCal);
            }
            // Scratch Transaction used only to hold the running amount and to format it.
            Transaction runningTotal = new Transaction();
            int indexExpanded = -1;
            int index = 0;

            for (final Transaction t : transactions) {
                // When credits are excluded, negative amounts add no row, change no total and
                // never close a period.
                if (includeCredits || t.amount >= 0) {
                    // The finished period is closed before the first transaction of a later one.
                    // Empty periods in between get no header: with transactions only in months 1
                    // and 4, one header closes month 1 and periodCal then jumps straight to month
                    // 4.
                    if (!isInPeriod(t, periodCal)) {
                        index += 1;
                        if (addHeader(rows, runningTotal, periodCal)) {
                            indexExpanded = index;
                        }
                        while (!isInPeriod(t, periodCal)) {
                            periodCal.add(Calendar.MONTH, 1);
                            // The day is set again after each step because Calendar.add clips day
                            // 31 to the end of a shorter month, and without a reset later months
                            // would stay on that smaller day.
                            CalendarUtils.setDayClamped(periodCal, periodDay);
                        }
                    }
                    accumulate(rows, runningTotal, t);
                }
            }

            // The last, still-open period always gets a header, with a zero total if every
            // transaction was skipped.
            index += 1;
            if (addHeader(rows, runningTotal, periodCal)) {
                indexExpanded = index;
            }

            //revert order
            Collections.reverse(rows);

            setItems(rows);

            // headers are counted from the end, so the expanded one is re-indexed from the top
            if (indexExpanded != -1) {
                // Headers are numbered from 1 in build order. With three headers (index 3), a
                // match on the second one becomes section 3 - 2 = 1 after reversal, the middle of
                // the three counting from 0 at the top.
                int sectionToExpand = index - indexExpanded;
                expandSection(sectionToExpand, false);
            } else {
                // With no title match, the newest section at the top is expanded, unless the user
                // last collapsed a section.
                if (!expandedMonth.equals("[UserContracted]")) {
                    expandSection(0, false);
                }
            }
        } else {
            // An empty or null transaction list clears the list.
            setItems(rows);
        }
    }

    /**
     * Header rows carry only a title and amount; their transaction stays null, so code reading
     * transaction must only reach transaction rows.
     */
    public static class RowItem extends SectionedRecyclerAdapter.Item {
        public Transaction transaction;
        public String sectionTitle;
        public String sectionAmount;

        public RowItem(String title, String amount) {
            super(TYPE_HEADER);
            sectionTitle = title;
            sectionAmount = amount;
        }

        public RowItem(Transaction t) {
            super(TYPE_TRANSACTION);
            transaction = t;
        }
    }

    public class HeaderViewHolder extends SectionViewHolder {
        TextView headerLabel;
        TextView headerAmount;

        public HeaderViewHolder(View sectionView) {
            super(sectionView, (ImageView) sectionView.findViewById(R.id.header_arrow));
            headerLabel = sectionView.findViewById(R.id.header_label);
            headerAmount = sectionView.findViewById(R.id.header_amount);
        }

        @Override
        public void bind(int idx) {
            super.bind(idx);
            headerLabel.setText(items.get(idx).sectionTitle);
            headerAmount.setText(items.get(idx).sectionAmount);
        }

        @Override
        protected void onToggled() {
            // The base toggle runs first, so the expansion check sees the new state; storing the
            // title lets the next rebuild re-expand the same section by matching it.
            super.onToggled();
            // remember the expanded month, or that the user collapsed it
            expandedMonth = isSectionExpanded(getAdapterPosition()) ? headerLabel.getText().toString() : "[UserContracted]";
        }
    }

    public class TransactionViewHolder extends BaseViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        public View rootLayout;
        public AppCompatCheckBox checkBox;
        public ImageView categoryIcon;
        public ImageView photoIndicator;
        public TextView dateText;
        public TextView descriptionText;
        public TextView amountText;

        public TransactionViewHolder(View view) {
            super(view);
            rootLayout = view.findViewById(R.id.row_root_layout);
            categoryIcon = view.findViewById(R.id.row_category_icon);
            photoIndicator = view.findViewById(R.id.row_photo_indicator);
            dateText = view.findViewById(R.id.row_transaction_date);
            descriptionText = view.findViewById(R.id.row_transaction_description);
            amountText = view.findViewById(R.id.row_transaction_amount);
            checkBox = view.findViewById(R.id.row_checkbox);
            view.setOnClickListener(this);
            view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Returning false lets the long press go on to open the context menu; the
                    // stored position lets the chosen action find this row through
                    // getSelectedTransaction.
                    selectedPosition = getAdapterPosition();
                    return false;
                }
            });
            checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppCompatCheckBox checkBox = (AppCompatCheckBox) v;
                    // The checkbox has already toggled itself on this click, so its current state
                    // is saved as is; a click on the row toggles it by hand instead.
                    persistCheck(checkBox.isChecked());
                }
            });
        }

        private void setHighlight(boolean highlight) {
            rootLayout.setBackgroundColor(context.getResources().getColor(highlight ? R.color.colorChecked : R.color.colorMaterialGrey200));
        }

        /**
         * Updates the highlight, sets settled on the shared Transaction, saves it, and broadcasts
         * the card id so listeners of that action can refresh.
         */
        private void persistCheck(boolean checked) {
            setHighlight(checked);
            final Transaction t = items.get(getAdapterPosition()).transaction;
            t.settled = checked;
            CreditCardManager.getInstance().saveCheckState(t);
            Intent intent = new Intent("net.gallelix.managecreditcardinstantly.custombroadcast.DATAUPDATED");
            intent.putExtra("net.gallelix.managecreditcardinstantly.CREDITCARDID", t.cardId);
            context.sendBroadcast(intent);
        }

        public void bind(int idx) {
            final Transaction t = items.get(idx).transaction;
            // The context menu is only offered outside selection mode; the checkbox takes over the
            // row there.
            if (selectionMode) {
                itemView.setOnCreateContextMenuListener(null);
                checkBox.setVisibility(View.VISIBLE);
            } else {
                itemView.setOnCreateContextMenuListener(this);
                checkBox.setVisibility(View.GONE);
            }
            Drawable categoryIconDrawable = t.getCategoryIcon(context);
            categoryIcon.setImageDrawable(categoryIconDrawable);
            if (t.imageFileName != null) {
                photoIndicator.setVisibility(View.VISIBLE);
            } else {
                photoIndicator.setVisibility(View.GONE);
            }
            dateText.setText(t.getDateText());
            descriptionText.setText(t.getDescription(context));
            amountText.setText(t.formatAmount(false));
            // Negative amounts (credits) are drawn in the red status color.
            amountText.setTextColor(t.amount < 0 ? negativeColor : textColor);

            // Outside selection mode the background is reset to transparent, clearing any
            // highlight left on a recycled view.
            if(selectionMode) {
                checkBox.setChecked(t.settled);
                setHighlight(t.settled);
            } else {
                rootLayout.setBackgroundColor(context.getResources().getColor(R.color.colorTransparent));
            }
        }

        @Override
        public void onClick(View v) {
            if (selectionMode) {
                checkBox.toggle();
                persistCheck(checkBox.isChecked());
            } else {
                final Transaction t = items.get(getAdapterPosition()).transaction;
                Intent intent = new Intent(context, ViewTransactionActivity.class);
                intent.putExtra("net.gallelix.managecreditcardinstantly.TRANSACTIONID", t.transactionId);
                // The cast requires the adapter's context to be an Activity, or it throws
                // ClassCastException.
                Activity activity = (Activity) context;
                ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(activity,
                        categoryIcon, "tCategoryIcon");
                activity.startActivity(intent, options.toBundle());
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            // Built only after the long-press listener has recorded selectedPosition, so the
            // chosen action can act on this row.
            menu.setHeaderTitle(R.string.label_select_action);
            menu.add(Menu.NONE, R.id.action_make_a_copy, Menu.NONE, R.string.action_make_a_copy);
            menu.add(Menu.NONE, R.id.action_delete, Menu.NONE, R.string.action_delete);
        }
    }
}
