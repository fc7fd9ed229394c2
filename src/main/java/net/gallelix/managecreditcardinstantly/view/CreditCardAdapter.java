/*
 * Lists credit cards from CreditCardManager in one of six row styles, chosen by an integer filter.
 * applyFilter copies the manager's cards, drops some and sorts the rest for that filter, and then
 * refreshes the list. The same filter value serves as every row's view type, so it picks the
 * layout, decides which views the holder looks up, controls how bindCreditCard fills them and sets
 * which context-menu actions appear. A long press stores the card in selectedCard before the
 * context menu is built, and a tap opens ViewCreditCardActivity for that card.
 */
package net.gallelix.managecreditcardinstantly.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import net.gallelix.managecreditcardinstantly.R;
import net.gallelix.managecreditcardinstantly.ViewCreditCardActivity;
import net.gallelix.managecreditcardinstantly.data.CreditCard;
import net.gallelix.managecreditcardinstantly.data.CreditCardComparators;
import net.gallelix.managecreditcardinstantly.data.CreditCardManager;

public class CreditCardAdapter extends RecyclerView.Adapter {
    /**
     * Cards currently shown, in display order; an adapter position is an index into this list.
     */
    private List<CreditCard> cards = new ArrayList<>();
    private Context context;
    private CreditCard selectedCard = null;
    /**
     * Starts at -1 with an empty list, so nothing shows until applyFilter or refresh runs; -1 and
     * every value outside 1 to 5 select the default row and no filtering.
     */
    private int filter = -1;
    private int redColor;
    private int defaultTextColor;

    public CreditCardAdapter(Context context) {
        this.context = context;
        Resources res = context.getResources();
        // Both colors are resolved once here and used only to color the due-date text under filter
        // 2.
        redColor = ResourcesCompat.getColor(res, R.color.colorStatusRed, null);
        defaultTextColor = ResourcesCompat.getColor(res, android.R.color.primary_text_light, null);
    }

    /**
     * Sets the text, then hides the view when that text is exactly "-"; text must be non-null
     * because equals is called on it.
     */
    private void setTextOrHide(TextView v, String text) {
        v.setText(text);
        v.setVisibility(text.equals("-") ? View.GONE : View.VISIBLE);
    }

    private void setSelectedCard(CreditCard card) {
        selectedCard = card;
    }

    @Override
    public int getItemCount() {
        return cards.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Every row gets the same view type, the current filter, so after a filter change
        // RecyclerView creates holders for the new layout rather than reusing rows whose views
        // were looked up for another filter.
        return filter;
    }

    public CreditCardViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View view = null;

        // viewType is the filter value: 1 to 5 each get their own layout and everything else gets
        // the default row, the same split the holder constructor uses when finding views.
        switch (viewType) {
            case 1:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.row_credit_card_spending_and_limits, parent, false);
                break;
            case 2:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.row_credit_card_incoming_payment_due, parent, false);
                break;
            case 3:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.row_credit_card_longest_grace_period, parent, false);
                break;
            case 4:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.row_credit_card_annual_fee_and_waiver, parent, false);
                break;
            case 5:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.row_credit_card_expiring_soon, parent, false);
                break;
            default:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.row_credit_card_default, parent, false);
                break;
        }

        return new CreditCardViewHolder(view);
    }

    public void applyFilter(int newFilter, boolean force){
        // force lets refresh reload the same filter after card data changes; without it, asking
        // again for the current filter does nothing.
        if (force || newFilter != filter) {
            filter = newFilter;
            // The list is a fresh copy every time, so the removals below never touch the manager's
            // own list.
            cards = new ArrayList<CreditCard>(CreditCardManager.getInstance().getCards());

            switch (filter) {
                case 1:

                    // Filter 1 drops only cards whose balance including pending is exactly zero,
                    // so negative balances stay, then sorts the rest by that balance; removal goes
                    // through the iterator so the list can shrink while it is walked.
                    for (Iterator<CreditCard> i = cards.iterator(); i.hasNext();) {
                        CreditCard card = i.next();
                        if (card.getBalanceIncludingPending() == 0)
                            i.remove();
                    }
                    Collections.sort(cards, CreditCardComparators.byBalanceIncludingPending);
                    break;
                case 2:
                    for (Iterator<CreditCard> i = cards.iterator(); i.hasNext();) {
                        CreditCard card = i.next();
                        // Cards that ignore the due date or are settled on billing are dropped. The rest
                        // are sorted by days until payment.
                        if (card.ignoreDueDate || card.isSettledOnBilling()) // ignores due date or already settled
                            i.remove();
                    }
                    Collections.sort(cards, CreditCardComparators.byDaysUntilPayment);
                    break;
                case 3:
                    // Filter 3 keeps every card and only reorders them.
                    Collections.sort(cards, CreditCardComparators.byDaysUntilDueDescending);
                    break;
                case 4:
                    for (Iterator<CreditCard> i = cards.iterator(); i.hasNext();) {
                        CreditCard card = i.next();
                        // Filter 4 keeps a card only when its annual fee is due soon and has not
                        // been waived.
                        if (!card.isAnnualFeeDueSoon() || card.isAnnualFeeWaived()) // non affected or waived
                            i.remove();
                    }
                    Collections.sort(cards, CreditCardComparators.byDaysUntilAnnualFee);
                    break;
                case 5:
                    for (Iterator<CreditCard> i = cards.iterator(); i.hasNext();) {
                        CreditCard card = i.next();
                        // Filter 5 keeps only cards that are expiring soon, ordered by days until
                        // expiry.
                        if (!card.isExpiringSoon()) // not expiring soon
                            i.remove();
                    }
                    Collections.sort(cards, CreditCardComparators.byDaysUntilExpiry);
                    break;
                default:
                    break; // no filtering here
            }

            // A full refresh is needed because the list contents change and, on a filter change,
            // so does the view type of every row.
            notifyDataSetChanged();
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindCreditCard((CreditCardViewHolder) holder, position);
    }

    public void bindCreditCard(CreditCardViewHolder holder, int position) {
        final CreditCard creditCard = cards.get(position);

        Drawable cardIcon = creditCard.getCardIcon(context);
        // With no icon the image view is cleared, so a recycled row shows no other card's icon.
        if (cardIcon != null)
            holder.cardIcon.setImageDrawable(cardIcon);
        else
            holder.cardIcon.setImageDrawable(null);
        holder.cardName.setText(creditCard.getDisplayName());

        // This branch must match the one the holder constructor took, because the view fields of
        // every other branch are null in this holder.
        switch (filter) {
            case 1:
                long balance = creditCard.getBalanceIncludingPending();
                holder.creditSummary.setText(creditCard.formatSpendingVsLimit(context, balance));
                // A limit of zero or less would make the ratio below divide by zero or go
                // negative, so the bar shows empty instead.
                if (creditCard.creditLimit <= 0)
                    holder.limitProgressBar.setProgress(0);
                else {
                    // A balance of 2500 against a limit of 10000 gives 0.25, and the progress set
                    // is 250000000.
                    double nonScaledProgress = (double) balance / creditCard.creditLimit;
                    // scaling down results in lack of precision; let's retain more precision
                    holder.limitProgressBar.setProgress((int) (nonScaledProgress * 1000000000));
                }

                long balanceToday = creditCard.getBalanceAsOfToday();
                // The as-of-today block appears only when today's balance differs from the balance
                // including pending; for example, 300 today against 450 including pending shows
                // 300.
                if (balanceToday == balance) {
                    holder.outstandingBalanceTable.setVisibility(View.GONE);
                } else {
                    holder.outstandingBalanceTable.setVisibility(View.VISIBLE);
                    holder.outstandingBalanceValue.setText(creditCard.formatAmount(balanceToday));
                }
                break;
            case 2:
                holder.statementBalanceValue.setText(creditCard.getOutstandingDescription(context));
                holder.dueDateValue.setText(creditCard.formatDueStatus(context));
                // A value of 3 or less, such as 2, turns the due text red, while 4 or more uses
                // the default color; the color is set in both cases so a recycled row does not
                // keep red from another card.
                holder.dueDateValue.setTextColor(creditCard.getDaysUntilPayment() <= 3 ? redColor : defaultTextColor);

                break;
            case 3:
                if ("pro".equals("pro"))
                    holder.interestRateValue.setText(creditCard.formatInterestRate(false));
                else
                    holder.interestRateRow.setVisibility(View.GONE);
                holder.nextDueDateValue.setText(creditCard.formatDueDate(context));

                break;
            case 4:
                holder.annualFeeDueDateValue.setText(creditCard.formatAnnualFeeDate(context));

                setTextOrHide(holder.annualFee, creditCard.getSummary());
                break;
            case 5:
                holder.expiryDueDateValue.setText(creditCard.formatExpiryOrDate(context));
                break;
            default:
                holder.expiryDate.setText(creditCard.formatExpiryText());
                setTextOrHide(holder.description, creditCard.getDescription());
                break;
        }

        // A new listener on each bind captures this row's card; returning false lets the long
        // press go on to open the context menu, which reads the card stored here.
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                setSelectedCard(creditCard);
                return false;
            }
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    public CreditCard getSelectedCard() {
        return selectedCard;
    }

    /**
     * Rebuilds the list with the unchanged filter, for use after the manager's cards change.
     */
    public void refresh() {
        applyFilter(filter, true);
    }

    /**
     * Looks up only the views of the layout for the current filter, so it relies on filter being
     * unchanged between onCreateViewHolder and this constructor.
     */
    public class CreditCardViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener,
            View.OnCreateContextMenuListener {
        public TextView cardName;
        public ImageView cardIcon;
        public TextView expiryDate, description, dueDateValue;
        public TextView statementBalanceValue;
        public TextView interestRateValue, nextDueDateValue;
        public TextView annualFeeDueDateValue, annualFee;
        public TextView creditSummary, outstandingBalanceValue, expiryDueDateValue;
        public ProgressBar limitProgressBar;
        public View outstandingBalanceTable;
        public View interestRateRow;

        public CreditCardViewHolder(View itemView) {
            super(itemView);

            // A tap opens the card's details, while a long press builds the context menu after the
            // listener from bindCreditCard has stored the card.
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
            cardIcon = itemView.findViewById(R.id.row_card_type_icon);
            cardName = itemView.findViewById(R.id.row_card_name);

            switch (filter) {
                case 1:
                    creditSummary = itemView.findViewById(R.id.row_credit_summary);
                    limitProgressBar = itemView.findViewById(R.id.row_credit_limit_progress_bar);
                    outstandingBalanceValue = itemView.findViewById(R.id.row_outstanding_balance_value);
                    outstandingBalanceTable = itemView.findViewById(R.id.row_outstanding_balance_table);
                    break;
                case 2:
                    statementBalanceValue = itemView.findViewById(R.id.row_statement_balance_value);
                    dueDateValue = itemView.findViewById(R.id.row_due_date_value);
                    break;
                case 3:
                    interestRateRow = itemView.findViewById(R.id.row_interest_rate);
                    interestRateValue = itemView.findViewById(R.id.row_interest_rate_value);
                    nextDueDateValue = itemView.findViewById(R.id.row_next_due_date_value);
                    break;
                case 4:
                    annualFeeDueDateValue = itemView.findViewById(R.id.row_annual_fee_due_date_value);
                    annualFee = itemView.findViewById(R.id.row_annual_fee);
                    break;
                case 5:
                    expiryDueDateValue = itemView.findViewById(R.id.row_expiry_due_date_value);
                    break;
                default:
                    expiryDate = itemView.findViewById(R.id.row_expiry_date);
                    description = itemView.findViewById(R.id.row_description);
                    break;
            }
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition maps the tapped row back into the filtered cards list.
            CreditCard card = cards.get(getAdapterPosition());
            Intent intent = new Intent(context, ViewCreditCardActivity.class);
            intent.putExtra("net.gallelix.managecreditcardinstantly.CREDITCARDID", card.cardId);
            // context must be an Activity, both for this cast and for the shared-element
            // transition, which animates the icon into a view with the transition name "tCardIcon"
            // in the opened screen.
            Activity activity = (Activity) context;
            ActivityOptionsCompat opts = ActivityOptionsCompat.makeSceneTransitionAnimation(activity, cardIcon, "tCardIcon");
            activity.startActivity(intent, opts.toBundle());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
            // The header is set before the null check, so with no card selected the menu shows
            // only the header and no actions.
            menu.setHeaderTitle(R.string.label_select_action);
            CreditCard creditCard = getSelectedCard();
            if (creditCard == null)
                return;
            // View transactions is offered under every filter once a card is selected.
            menu.add(Menu.NONE, R.id.action_view_transactions, Menu.NONE, R.string.action_view_transactions);
            int menuAction, menuText;
            // Filter 1 adds add-transaction, plus pay-outstanding only when the balance is
            // positive. Filter 2 adds pay-statement when the remaining balance is positive, and
            // always adds settle. Filter 4 adds waive, filter 5 adds nothing more, and filter 3
            // and all other values fall to default, which adds add-transaction.
            switch (filter){
                case 1:
                    menu.add(Menu.NONE, R.id.action_add_transaction, Menu.NONE, R.string.title_activity_add_transaction);
                    if (creditCard.getBalanceIncludingPending() <= 0)
                        return;
                    menuAction = R.id.action_pay_outstanding_amount;
                    menuText = R.string.action_pay_outstanding;
                    break;
                case 2:
                    long statementBalance = creditCard.getRemainingBalance();
                    if (statementBalance > 0)
                        menu.add(Menu.NONE, R.id.action_pay_statement_amount, Menu.NONE, R.string.action_pay_statement);
                    menuAction = R.id.action_settle;
                    menuText = R.string.action_settle;
                    break;
                case 4:
                    menuAction = R.id.action_waive;
                    menuText = R.string.action_waive;
                    break;
                case 5:
                    return; // no actions are applicable here
                default:
                    menu.add(Menu.NONE, R.id.action_add_transaction, Menu.NONE, R.string.title_activity_add_transaction);
                    return;
            }
            // Reached only from filters 1, 2 and 4, each of which sets both menuAction and
            // menuText; every other path returns earlier.
            menu.add(Menu.NONE, menuAction, Menu.NONE, menuText);
        }
    }
}
