/*
 * Shows the details of one credit card and offers actions on it from the options menu. The card
 * comes from the shared CreditCardManager, looked up by the id in the launching intent. onCreate
 * loads the card, binds the views and fills them once, then registers two receivers that only set
 * the needsRefresh flag; onResume repaints while that flag is set, so changes made elsewhere
 * appear when the screen comes back to the foreground. Settle, unsettle, waive and unwaive go
 * through CreditCardActions, and on success the screen broadcasts a data-updated intent for this
 * card and repaints at once. Menu item fields are captured in onCreateOptionsMenu and read in
 * onPrepareOptionsMenu, and both of these run only when a card was found.
 */
package net.gallelix.managecreditcardinstantly;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import net.gallelix.managecreditcardinstantly.data.CreditCard;
import net.gallelix.managecreditcardinstantly.data.CreditCardActions;
import net.gallelix.managecreditcardinstantly.data.CreditCardManager;

public class ViewCreditCardActivity extends AppCompatActivity {
    /**
     * The card shown on this screen (the first card for an unknown id); null when there are no
     * cards, and then populateViews leaves every view as laid out and no menu is inflated.
     */
    private CreditCard creditCard;
    /**
     * Menu item references are assigned only in onCreateOptionsMenu when a card is loaded;
     * onPrepareOptionsMenu then toggles their visibility from the card state.
     */
    private MenuItem settleMenuItem;
    private MenuItem unsettleMenuItem;
    private MenuItem payStatementMenuItem;
    private MenuItem payOutstandingMenuItem;
    private MenuItem waiveMenuItem;
    private MenuItem unwaiveMenuItem;
    private ImageView cardTypeIcon;
    private TextView cardNameTitle;
    private TextView statementDateValue;
    private TextView dueDateValue;
    private TextView statementBalanceValue;
    private TextView outstandingBalanceValue;
    private TextView creditLimitValue;
    private TextView interestRateValue;
    private TextView descriptionValue;
    private TextView hotlineLabel;
    private TextView hotlineValue;
    private TextView annualFeeLabel;
    private TextView annualFeeValue;
    private TextView notesLabel;
    private TextView notesValue;
    private View creditLimitRow;
    private View interestRateRow;
    private View paymentSettledRow;
    private TextView cutOffDateValue;
    private TextView nextDueDateValue;
    private TextView creditSummaryValue;
    private TextView isPaymentSettledValue;
    private TextView feeWaivedValue;
    private ProgressBar creditLimitProgressBar;
    private LinearLayout annualFeeGroup;
    private TextView expiryDateTitle;
    private BroadcastReceiver dataUpdatedReceiver;
    private BroadcastReceiver currencyUpdatedReceiver;
    /**
     * Set by either broadcast receiver and cleared at the end of populateViews; onResume repaints
     * only while it is true, so several broadcasts while paused still cause a single repaint.
     */
    private boolean needsRefresh;
    /**
     * These status colours are resolved once in bindViews, so every repaint can recolour text
     * without looking up resources again.
     */
    private int statusGreenColor;
    private int statusOrangeColor;
    private int statusRedColor;
    private int primaryTextColor;

    //hides label and value if text is null, empty, or "-"
    private void setRowText(TextView rowLabel, TextView rowValue, String text) {
        int visibility = ((text == null) || text.isEmpty() || text.equals("-")) ?
                View.GONE : View.VISIBLE;
        // A null label is allowed, as for the description row, which has only a value view. With
        // text "-", both views become GONE, yet the value view still receives "-" as its text.
        if (rowLabel != null)
            rowLabel.setVisibility(visibility);
        if (rowValue != null) {
            rowValue.setText(text);
            rowValue.setVisibility(visibility);
        }
    }

    private void loadCreditCard() {
        // The same extra key is used when starting the edit, add-transaction and transaction-list
        // screens; a missing extra yields -1.
        int id = getIntent().getIntExtra("net.gallelix.managecreditcardinstantly.CREDITCARDID", -1);
        creditCard = CreditCardManager.getInstance().getCardById(id);
    }

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    private void bindViews() {
        cardTypeIcon = findViewById(R.id.card_type_icon);
        cardNameTitle = findViewById(R.id.card_name_title);
        expiryDateTitle = findViewById(R.id.expiry_date_title);
        statementDateValue = findViewById(R.id.statement_date_value);
        dueDateValue = findViewById(R.id.due_date_value);
        isPaymentSettledValue = findViewById(R.id.is_payment_settled_value);
        statementBalanceValue = findViewById(R.id.statement_balance_value);
        cutOffDateValue = findViewById(R.id.cut_off_date_value);
        nextDueDateValue = findViewById(R.id.next_due_date_value);
        outstandingBalanceValue = findViewById(R.id.outstanding_balance_value);
        creditLimitValue = findViewById(R.id.credit_limit_value);
        interestRateValue = findViewById(R.id.interest_rate_value);
        descriptionValue = findViewById(R.id.description_value);
        creditSummaryValue = findViewById(R.id.credit_summary_value);
        hotlineLabel = findViewById(R.id.hotline_label);
        hotlineValue = findViewById(R.id.hotline_value);
        annualFeeGroup = findViewById(R.id.annual_fee_group);
        annualFeeLabel = findViewById(R.id.annual_fee_label);
        annualFeeValue = findViewById(R.id.annual_fee_value);
        feeWaivedValue = findViewById(R.id.is_fee_waived);
        notesLabel = findViewById(R.id.notes_label);
        notesValue = findViewById(R.id.notes_value);
        creditLimitProgressBar = findViewById(R.id.credit_limit_progress_bar);
        creditLimitRow = findViewById(R.id.credit_limit_table_row);
        interestRateRow = findViewById(R.id.interest_rate_table_row);
        paymentSettledRow = findViewById(R.id.is_payment_settled_table_row);
        // Colours are resolved with a null theme, so only the plain resource values are used.
        statusGreenColor = ResourcesCompat.getColor(getResources(), R.color.colorStatusGreen, null);
        statusOrangeColor = ResourcesCompat.getColor(getResources(), R.color.colorStatusOrange, null);
        statusRedColor = ResourcesCompat.getColor(getResources(), R.color.colorStatusRed, null);
        primaryTextColor = ResourcesCompat.getColor(getResources(), android.R.color.primary_text_light, null);
        if (!"pro".equals("pro")) {
            creditLimitRow.setVisibility(View.GONE);
            interestRateRow.setVisibility(View.GONE);
        }
    }

    /**
     * Repaints every field from the card's current state; it is called on create, after each
     * successful state action, and from onResume when a refresh is pending.
     */
    private void populateViews() {
        if (creditCard != null) {
            Drawable icon = creditCard.getCardIcon(this);
            if (icon != null)
              cardTypeIcon.setImageDrawable(icon);
            cardNameTitle.setText(creditCard.getDisplayName());
            // The billing-time balance is kept in a local because it feeds both the balance text
            // and the red-colour test for settled statements further down.
            long balanceDueOnBilling = creditCard.getBalanceAsOfBilling();
            String balanceText = creditCard.describeBalance(this, balanceDueOnBilling);
            statementBalanceValue.setText(balanceText);
            String statementDate = creditCard.formatBillingDate(this);
            statementDateValue.setText(statementDate);
            String dueDate = creditCard.formatDueStatus(this);
            dueDateValue.setText(dueDate);
            String cutoffDate = creditCard.formatBillingDay(this);
            cutOffDateValue.setText(cutoffDate);
            String nextDueDate = creditCard.formatDueDate(this);
            nextDueDateValue.setText(nextDueDate);
            String outstandingBalanceText = creditCard.formatBalanceToday();
            outstandingBalanceValue.setText(outstandingBalanceText);
            String creditLimitText = creditCard.formatCreditLimit(false);
            creditLimitValue.setText(creditLimitText);
            String interestRateText = creditCard.formatInterestRate(false);
            interestRateValue.setText(interestRateText);
            // The description row has no label; each row hides itself when its text is null,
            // empty or "-".
            setRowText(null, descriptionValue, creditCard.getDescription());
            setRowText(hotlineLabel, hotlineValue, creditCard.getContact());
            setRowText(notesLabel, notesValue, creditCard.getNotes());
            if (creditCard.isExpired()) {
                expiryDateTitle.setText(R.string.message_expired);
                expiryDateTitle.setTextColor(statusOrangeColor);
            }
            else {
                expiryDateTitle.setText(creditCard.formatExpiryText());
                expiryDateTitle.setTextColor(primaryTextColor);
            }
            // Both colours are reset to primary on every pass before the status checks, so a red
            // colour set on an earlier repaint does not linger once its condition no longer holds.
            dueDateValue.setTextColor(primaryTextColor);
            statementBalanceValue.setTextColor(primaryTextColor);
            // Cards with ignoreDueDate have no settled row at all; the same flag hides both the
            // settle and the unsettle menu items in onPrepareOptionsMenu.
            if (creditCard.ignoreDueDate) {
                paymentSettledRow.setVisibility(View.GONE);
            }
            else {
                paymentSettledRow.setVisibility(View.VISIBLE);
                if (creditCard.isSettledOnBilling()) {
                    isPaymentSettledValue.setText(R.string.message_settled);
                    isPaymentSettledValue.setTextColor(statusGreenColor);
                    // A statement marked settled still shows its balance in red when the billing
                    // balance is positive and the balance text lacks the fully-paid message. For
                    // example, a balance of 500 whose text lacks that message turns red, while a
                    // balance of 0 keeps the primary colour.
                    if ((balanceDueOnBilling > 0) && !balanceText.contains(getString(R.string.message_fully_paid)))
                        statementBalanceValue.setTextColor(statusRedColor);
                }
                else {
                    isPaymentSettledValue.setText(R.string.message_not_settled);
                    isPaymentSettledValue.setTextColor(statusRedColor);
                    // For an unsettled statement, the due date turns red when three days or fewer
                    // remain, and this includes zero and negative counts.
                    if (creditCard.getDaysUntilPayment() <= 3)
                        dueDateValue.setTextColor(statusRedColor);
                }
            }
            if (creditCard.hasAnnualFee()) {
                annualFeeGroup.setVisibility(View.VISIBLE);
                String annualFeeText = creditCard.getSummary();
                annualFeeValue.setText(annualFeeText);
                // The waived status is shown only while isAnnualFeeDueSoon is true; otherwise that line is
                // hidden and only the annual fee text remains in the group.
                if (creditCard.isAnnualFeeDueSoon()) {
                    feeWaivedValue.setVisibility(View.VISIBLE);
                    if (creditCard.isAnnualFeeWaived()) {
                        feeWaivedValue.setText(R.string.message_waived);
                        feeWaivedValue.setTextColor(statusGreenColor);
                    }
                    else {
                        feeWaivedValue.setText(R.string.message_not_waived);
                        feeWaivedValue.setTextColor(statusRedColor);
                    }
                }
                else
                    feeWaivedValue.setVisibility(View.GONE);
            }
            else
                annualFeeGroup.setVisibility(View.GONE);
            // The balance including pending amounts drives both the spending summary text and the
            // credit-limit progress bar.
            long pendingSpent = creditCard.getBalanceIncludingPending();
            String creditSummaryText = creditCard.formatSpendingVsLimit(this, pendingSpent);
            creditSummaryValue.setText(creditSummaryText);
            // The ratio is computed only for a positive limit, which avoids dividing by zero; a
            // zero or negative limit leaves the bar empty.
            if (creditCard.creditLimit > 0) {
                double spentRatio = (double) pendingSpent / creditCard.creditLimit;
                double progressValue = spentRatio * 1E09;
                creditLimitProgressBar.setProgress((int)progressValue);
            }
            else
                creditLimitProgressBar.setProgress(0);
        }
        // The flag is cleared even when no card is loaded, so a pending refresh is always consumed
        // by this call.
        needsRefresh = false;
    }

    /**
     * Announces that this card changed, tagged with its id under the same extra key that the
     * receivers compare against. Because this activity registers a receiver for the same action,
     * the broadcast can also reach this activity itself and set needsRefresh.
     */
    private void broadcastDataUpdated() {
        Intent intent = new Intent
                ("net.gallelix.managecreditcardinstantly.custombroadcast.DATAUPDATED");
        intent.putExtra("net.gallelix.managecreditcardinstantly.CREDITCARDID", creditCard.cardId);
        sendBroadcast(intent);
    }

    /**
     * The receivers only raise the flag instead of repainting, so the work is postponed to the
     * next onResume. The data receiver reacts only to broadcasts for this card's id, while the
     * currency receiver reacts to every broadcast it gets.
     */
    private void registerReceivers() {
        dataUpdatedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                if (creditCard != null && intent.getIntExtra("net.gallelix.managecreditcardinstantly.CREDITCARDID", -1) == creditCard.cardId)
                    needsRefresh = true;
            }
        };
        registerReceiver(dataUpdatedReceiver,
                new IntentFilter("net.gallelix.managecreditcardinstantly.custombroadcast.DATAUPDATED"));
        currencyUpdatedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                needsRefresh = true;
            }
        };
        registerReceiver(currencyUpdatedReceiver,
                new IntentFilter("net.gallelix.managecreditcardinstantly.custombroadcast.CURRENCYSYMBOLUPDATED"));
    }

    /**
     * Each field is cleared after it is unregistered, so a second call does nothing instead of
     * unregistering the same receiver twice.
     */
    private void unregisterReceivers() {
        if (dataUpdatedReceiver != null) {
            unregisterReceiver(dataUpdatedReceiver);
            dataUpdatedReceiver = null;
        }
        if (currencyUpdatedReceiver != null) {
            unregisterReceiver(currencyUpdatedReceiver);
            currencyUpdatedReceiver = null;
        }
    }

    @Override
    public void onBackPressed() {
        supportFinishAfterTransition();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_credit_card);
        // The order matters: the card must be loaded and the views bound before populateViews
        // runs, and the receivers compare incoming ids against creditCard.cardId.
        loadCreditCard();
        setupToolbar();
        bindViews();
        populateViews();
        registerReceivers();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Without a card, nothing is inflated and the item fields stay null; onPrepareOptionsMenu
        // checks the same condition before it touches them.
        if (creditCard != null) {
            // Inflate the menu; this adds items to the action bar if it is present.
            getMenuInflater().inflate(R.menu.activity_view_credit_card, menu);
            settleMenuItem = menu.findItem(R.id.action_settle);
            unsettleMenuItem = menu.findItem(R.id.action_unsettle);
            payStatementMenuItem = menu.findItem(R.id.action_pay_statement_amount);
            payOutstandingMenuItem = menu.findItem(R.id.action_pay_outstanding_amount);
            waiveMenuItem = menu.findItem(R.id.action_waive);
            unwaiveMenuItem = menu.findItem(R.id.action_unwaive);
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceivers();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            case R.id.action_edit:
                intent = new Intent(this, AddUpdateCreditCardActivity.class);
                // The edit, add-transaction and view-transactions screens all receive the card id
                // under the extra key that loadCreditCard reads.
                intent.putExtra("net.gallelix.managecreditcardinstantly.CREDITCARDID", creditCard.cardId);
                startActivity(intent);
                return true;
            case R.id.action_delete:
                AlertDialog.Builder builderDelete = new AlertDialog.Builder(this)
                        .setMessage(getString(R.string.message_confirm_delete_credit_card))
                        .setPositiveButton(getString(R.string.action_delete), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Only after a successful delete is the manager cache cleared and
                                // a core-data broadcast sent, so listeners can reload before this
                                // screen closes; a failed delete leaves the screen as it was.
                                if (CreditCardActions.deleteCreditCard(ViewCreditCardActivity.this, creditCard.cardId)) {
                                    CreditCardManager.getInstance().clearCardCache();
                                    sendBroadcast(new Intent("net.gallelix.managecreditcardinstantly.custombroadcast.COREDATAUPDATED"));
                                    supportFinishAfterTransition();
                                }
                            }
                        }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // User cancelled the dialog
                            }
                        });
                AlertDialog dialogDelete = builderDelete.create();
                dialogDelete.show();
                return true;
            case R.id.action_settle:
                // Each state change repaints and notifies other screens only when the action
                // reports success; on failure nothing is redrawn. Menu item visibility is
                // recomputed the next time the menu is prepared.
                if (CreditCardActions.settleCard(this, creditCard)) {
                    broadcastDataUpdated();
                    populateViews();
                }
                return true;
            case R.id.action_unsettle:
                if (CreditCardActions.unsettleCard(this, creditCard)) {
                    broadcastDataUpdated();
                    populateViews();
                }
                return true;
            case R.id.action_waive:
                if (CreditCardActions.waiveCard(this, creditCard)) {
                    broadcastDataUpdated();
                    populateViews();
                }
                return true;
            case R.id.action_unwaive:
                if (CreditCardActions.unwaiveCard(this, creditCard)) {
                    broadcastDataUpdated();
                    populateViews();
                }
                return true;
            case R.id.action_pay_statement_amount:
                // The pay actions neither repaint nor broadcast here; any resulting change appears
                // only after a broadcast sets needsRefresh and the screen resumes.
                CreditCardActions.payStatementBalance(this, creditCard);
                return true;
            case R.id.action_pay_outstanding_amount:
                CreditCardActions.payOutstandingBalance(this, creditCard);
                return true;
            case R.id.action_add_transaction:
                intent = new Intent(this, AddUpdateTransactionActivity.class);
                intent.putExtra("net.gallelix.managecreditcardinstantly.CREDITCARDID", creditCard.cardId);
                startActivity(intent);
                return true;
            case R.id.action_view_transactions:
                intent = new Intent(this, TransactionActivity.class);
                intent.putExtra("net.gallelix.managecreditcardinstantly.CREDITCARDID", creditCard.cardId);
                startActivity(intent);
                return true;
            case android.R.id.home:
                supportFinishAfterTransition();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Item visibility is derived from the same card methods that populateViews uses, so the
        // menu matches the status shown on screen.
        if (creditCard != null) {
            if (creditCard.ignoreDueDate) {
                settleMenuItem.setVisible(false);
                unsettleMenuItem.setVisible(false);
            }
            else {
                if (creditCard.isSettledOnBilling()) {
                    settleMenuItem.setVisible(false);
                    unsettleMenuItem.setVisible(true);
                }
                else {
                    settleMenuItem.setVisible(true);
                    unsettleMenuItem.setVisible(false);
                }
            }
            // When isAnnualFeeDueSoon is false, the waive and unwaive items keep whatever visibility they
            // already had.
            if (creditCard.isAnnualFeeDueSoon()) {
                if (creditCard.isAnnualFeeWaived()) {
                    waiveMenuItem.setVisible(false);
                    unwaiveMenuItem.setVisible(true);
                } else {
                    waiveMenuItem.setVisible(true);
                    unwaiveMenuItem.setVisible(false);
                }
            }
            // The pay-statement item shows only for a positive remaining balance, and
            // pay-outstanding only for a positive balance as of today; a zero or negative balance
            // hides each of them.
            long remainingBalance = creditCard.getRemainingBalance();
            if (remainingBalance > 0)
                payStatementMenuItem.setVisible(true);
            else
                payStatementMenuItem.setVisible(false);
            long outstandingBalance = creditCard.getBalanceAsOfToday();
            if (outstandingBalance > 0)
                payOutstandingMenuItem.setVisible(true);
            else
                payOutstandingMenuItem.setVisible(false);
        }
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume also runs right after onCreate, but populateViews has just cleared the flag, so
        // the first paint is not repeated.
        if (needsRefresh)
            populateViews();
    }
}
