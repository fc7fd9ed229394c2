/*
 * Runs one form screen that either adds a new credit card or edits an existing one, chosen by
 * whether the starting intent carries a card id that the shared CreditCardManager resolves.
 * onCreate resolves the card, builds the toolbar, binds views, fills the spinners and then copies
 * the card into the form, in that order. On save, submitForm validates every field and writes the
 * form back into the card. It then stores the card through the manager and broadcasts an update
 * before closing; a failed save leaves the screen open. Back asks before discarding, while the
 * toolbar close button exits at once.
 */
package net.gallelix.managecreditcardinstantly;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import net.gallelix.managecreditcardinstantly.data.CreditCard;
import net.gallelix.managecreditcardinstantly.data.CreditCardManager;
import net.gallelix.managecreditcardinstantly.utils.FloatingLabelCurrencyInput;
import net.gallelix.managecreditcardinstantly.utils.FloatingLabelSpinner;

public class AddUpdateCreditCardActivity extends AppCompatActivity {

    private EditText cardNameInput;
    private FloatingLabelSpinner cardTypeSpinner;
    private FloatingLabelSpinner expiryMonthSpinner;
    private FloatingLabelSpinner expiryYearSpinner;
    private FloatingLabelSpinner statementDateSpinner;
    private FloatingLabelSpinner dueDateSpinner;
    private FloatingLabelCurrencyInput interestRateInput;
    private FloatingLabelCurrencyInput creditLimitInput;
    private EditText cardNumberInput;
    private EditText descriptionInput;
    private EditText hotlineInput;
    private CheckBox hasAnnualFeeCheckBox;
    private FloatingLabelCurrencyInput annualFeeInput;
    private EditText waiverConditionInput;
    private EditText notesInput;
    private CheckBox ignoreDueDateCheckBox;

    private NestedScrollView scrollView;
    private TextInputLayout cardNameLayout;
    private TextInputLayout cardTypeLayout;
    private TextInputLayout expiryMonthLayout;
    private TextInputLayout expiryYearLayout;
    private TextInputLayout statementDateLayout;
    private TextInputLayout dueDateLayout;
    private TextInputLayout cardNumberLayout;
    private TextInputLayout waiverConditionLayout;
    private TextInputLayout annualFeeLayout;

    /**
     * The card being edited, or null in add mode until submitForm creates one; the form reads from
     * it on open and writes into this same object on save.
     */
    private CreditCard creditCard;

    /**
     * Fixed once by loadCreditCard; it picks the toolbar title, the keyboard behaviour, the save
     * call, the toast text and which broadcast is sent.
     */
    private boolean editMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_update_credit_card);

        // Must run before setupToolbar and fillFormFromCard, both of which read editMode or
        // creditCard.
        loadCreditCard();

        setupToolbar();

        bindViews();

        populateSpinners();

        // The annual fee listener is attached only after this call, so ticking the box while
        // loading a card does not trigger the scroll below.
        fillFormFromCard();

        // Handle change of Has Annual Fee CheckBox
        hasAnnualFeeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                if (checked) {
                    annualFeeLayout.setVisibility(View.VISIBLE);
                    waiverConditionLayout.setVisibility(View.VISIBLE);

                    // Scroll to make the Annual Fee and Waiver Condition fields visible
                    scrollView.post(new Runnable() {
                        public void run() {
                            scrollView.smoothScrollTo(0, scrollView.getBottom());
                        }
                    });
                } else {
                    annualFeeLayout.setVisibility(View.GONE);
                    waiverConditionLayout.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Reads the card id extra, with -1 meaning none; editMode becomes true only when an id was
     * given and the manager lookup returned a card, so any other outcome opens the add form.
     */
    private void loadCreditCard() {
        int creditCardId = getIntent().getIntExtra("net.gallelix.managecreditcardinstantly.CREDITCARDID", -1);
        if (creditCardId != -1) {
            creditCard = CreditCardManager.getInstance().getCardById(creditCardId);
        }
        editMode = (creditCard != null);
    }

    /**
     * The close icon replaces the usual up arrow; the default title is kept in add mode and
     * swapped for the update title in edit mode.
     */
    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_close_white);
            if (editMode) {
                actionBar.setTitle(R.string.title_activity_update_credit_card);
            }
        }
    }

    private void bindViews() {
        scrollView = findViewById(R.id.add_update_scrollview);
        cardNameLayout = findViewById(R.id.input_card_name_layout);
        cardTypeLayout = findViewById(R.id.input_card_type_layout);
        expiryMonthLayout = findViewById(R.id.input_expiry_month_layout);
        expiryYearLayout = findViewById(R.id.input_expiry_year_layout);
        statementDateLayout = findViewById(R.id.input_statement_date_layout);
        dueDateLayout = findViewById(R.id.input_due_date_layout);
        cardNumberLayout = findViewById(R.id.input_card_number_layout);
        // The credit limit and interest rate layouts are kept as locals because only the
        // visibility check at the end of this method uses them.
        TextInputLayout creditLimitLayout = findViewById(R.id.input_credit_limit_layout);
        TextInputLayout interestRateLayout = findViewById(R.id.input_interest_rate_layout);
        annualFeeLayout = findViewById(R.id.input_annual_fee_layout);
        waiverConditionLayout = findViewById(R.id.input_waiver_condition_layout);

        cardNameInput = findViewById(R.id.input_card_name);
        cardTypeSpinner = findViewById(R.id.input_card_type);
        expiryMonthSpinner = findViewById(R.id.input_expiry_month);
        expiryYearSpinner = findViewById(R.id.input_expiry_year);
        statementDateSpinner = findViewById(R.id.input_statement_date);
        dueDateSpinner = findViewById(R.id.input_due_date);
        interestRateInput = findViewById(R.id.input_interest_rate);
        creditLimitInput = findViewById(R.id.input_credit_limit);
        cardNumberInput = findViewById(R.id.input_card_number);
        descriptionInput = findViewById(R.id.input_description);
        hotlineInput = findViewById(R.id.input_hotline);
        hasAnnualFeeCheckBox = findViewById(R.id.checkbox_has_annual_fee);
        annualFeeInput = findViewById(R.id.input_annual_fee);
        waiverConditionInput = findViewById(R.id.input_waiver_condition);
        notesInput = findViewById(R.id.input_notes);
        ignoreDueDateCheckBox = findViewById(R.id.checkbox_ignore_due_date);

        if (!"pro".equals("pro")) {
            // Hide
            creditLimitLayout.setVisibility(View.GONE);
            interestRateLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Fills the choice lists for the spinners; the statement and due day spinners share one list
     * of days from 1 to 31, not zero-padded.
     */
    private void populateSpinners() {
        String[] cardTypeNames = getResources().getStringArray(R.array.credit_card_type_array);
        List<String> cardTypes = Arrays.asList(cardTypeNames);

        List<String> months = new ArrayList<String>();
        // Months are padded to two characters, so 1 becomes "01" and 12 stays "12".
        for (int i = 1; i <= 12; i++) {
            String monthValue = Integer.toString(i);
            if (monthValue.length() == 1) {
                monthValue = "0" + monthValue;
            }
            months.add(monthValue);
        }

        List<String> years = new ArrayList<String>();
        int currentYear = Calendar.getInstance().get(Calendar.YEAR);
        int startYear = currentYear - 2;
        int endYear = currentYear + 20;
        // The end is exclusive, so a current year Y gives 22 entries, Y-2 through Y+19, each cut
        // to its last two digits.
        for (int i = startYear; i < endYear; i++) {
            String yearValue = Integer.toString(i % 100);
            // A remainder below ten is padded, so a remainder of 5 becomes "05", keeping every
            // entry two characters wide.
            if (yearValue.length() == 1) {
                yearValue = "0" + yearValue;
            }
            years.add(yearValue);
        }

        List<String> days = new ArrayList<String>();
        for (int i = 1; i <= 31; i++) {
            days.add(Integer.toString(i));
        }

        cardTypeSpinner.setItems(cardTypes);
        // addCustomOption is called only for the card type spinner; the other spinners just get their
        // lists.
        cardTypeSpinner.addCustomOption();
        expiryMonthSpinner.setItems(months);
        expiryYearSpinner.setItems(years);
        statementDateSpinner.setItems(days);
        dueDateSpinner.setItems(days);
    }

    /**
     * Copies each stored value of the card into its field; in add mode no field is filled and only
     * the keyboard rule at the end applies.
     */
    private void fillFormFromCard() {
        if (creditCard != null) {
            cardNameInput.setText(creditCard.name);
            cardTypeSpinner.setText(creditCard.getCardTypeName(this));
            expiryMonthSpinner.setText(creditCard.expiryMonth);
            expiryYearSpinner.setText(creditCard.expiryYear);
            statementDateSpinner.setText(creditCard.statementDay);
            dueDateSpinner.setText(creditCard.dueDay);
            interestRateInput.setText(creditCard.formatInterestRate(true));
            creditLimitInput.setText(creditCard.formatCreditLimit(true));
            // validateCardNumber limits the card number to empty or four characters.
            cardNumberInput.setText(creditCard.cardNumber);
            descriptionInput.setText(creditCard.description);
            hotlineInput.setText(creditCard.contact);
            notesInput.setText(creditCard.notes);
            ignoreDueDateCheckBox.setChecked(creditCard.ignoreDueDate);

            // Visibility is set here directly because the checkbox listener is not yet attached
            // and would not react to setChecked.
            if (creditCard.hasAnnualFee()) {
                hasAnnualFeeCheckBox.setChecked(true);
                annualFeeInput.setText(creditCard.formatAnnualFee(true));
                waiverConditionInput.setText(creditCard.waiverCondition);
                annualFeeLayout.setVisibility(View.VISIBLE);
                waiverConditionLayout.setVisibility(View.VISIBLE);
            } else {
                hasAnnualFeeCheckBox.setChecked(false);
                annualFeeLayout.setVisibility(View.GONE);
                waiverConditionLayout.setVisibility(View.GONE);
            }
        }
        // Opens the soft keyboard straight away only for a new card.
        if (!editMode) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
    }

    /**
     * Each check is stored in its own variable before they are combined, so every validator runs
     * and every invalid field shows its error together instead of stopping at the first one.
     */
    private boolean validateForm() {
        boolean valid = true;

        boolean nameValid = validateRequiredField(cardNameInput, cardNameLayout);
        boolean typeValid = validateRequiredField(cardTypeSpinner, cardTypeLayout);
        boolean monthValid = validateRequiredField(expiryMonthSpinner, expiryMonthLayout);
        boolean yearValid = validateRequiredField(expiryYearSpinner, expiryYearLayout);
        boolean statementDateValid = validateRequiredField(statementDateSpinner, statementDateLayout);
        boolean dueDateValid = validateRequiredField(dueDateSpinner, dueDateLayout);
        boolean cardNumberValid = validateCardNumber();

        if (!nameValid || !typeValid || !monthValid || !yearValid || !statementDateValid
                || !dueDateValid || !cardNumberValid) {
            valid = false;
        }

        return valid;
    }

    /**
     * Treats input that is empty or only whitespace as missing; the spinners pass through here too
     * because they are read as EditText. A failure enables and sets the required message, while a
     * pass clears the error and disables the error area again.
     */
    private boolean validateRequiredField(EditText field, TextInputLayout fieldLayout) {
        String requiredValue =
                field.getText().toString().trim();
        if (requiredValue.isEmpty()) {
            fieldLayout.setErrorEnabled(true);
            String errorMessage = "* " + getString(R.string.message_required);
            fieldLayout.setError(errorMessage);
            return false;
        } else {
            fieldLayout.setError(null);
            fieldLayout.setErrorEnabled(false);
        }
        return true;
    }

    /**
     * Only the trimmed length is checked: "" and "1234" pass, while "123" or "12345" fail with the
     * four-digit message.
     */
    private boolean validateCardNumber() {
        String cardNumber = cardNumberInput.getText().toString().trim();
        if (cardNumber.length() == 4 || cardNumber.length() == 0) { // Ok
            cardNumberLayout.setErrorEnabled(false);
            cardNumberLayout.setError(null);
        } else {
            cardNumberLayout.setErrorEnabled(true);
            cardNumberLayout.setError(getString(R.string.message_4_digit_number_required));
            return false;
        }
        return true;
    }

    /**
     * Does nothing beyond showing field errors when validation fails. Otherwise it copies every
     * trimmed field into the card, reusing the loaded card in edit mode or a new one in add mode,
     * and then saves it.
     */
    private void submitForm() {
        if (!validateForm()) {
            return;
        }

        if (creditCard == null) {
            creditCard = new CreditCard();
        }
        creditCard.name = cardNameInput.getText().toString().trim();
        // The card type is passed as its displayed name, and setCardType receives the activity as
        // context for turning that name back into the stored type.
        creditCard.setCardType(this, cardTypeSpinner.getText().toString().trim());
        creditCard.expiryMonth = expiryMonthSpinner.getText().toString().trim();
        creditCard.expiryYear = expiryYearSpinner.getText().toString().trim();
        creditCard.statementDay = statementDateSpinner.getText().toString().trim();
        creditCard.dueDay = dueDateSpinner.getText().toString().trim();
        creditCard.setInterestRate(interestRateInput.getText().toString().trim());
        creditCard.setCreditLimit(creditLimitInput.getText().toString().trim());
        creditCard.cardNumber = cardNumberInput.getText().toString().trim();
        creditCard.description = descriptionInput.getText().toString().trim();
        creditCard.contact = hotlineInput.getText().toString().trim();
        creditCard.notes = notesInput.getText().toString().trim();
        creditCard.ignoreDueDate = ignoreDueDateCheckBox.isChecked();

        // With the box unchecked, any text left in the hidden fee fields is ignored and the
        // fee is forced to zero before setFreeFee runs.
        if (hasAnnualFeeCheckBox.isChecked()) {
            creditCard.setAnnualFee(annualFeeInput.getText().toString().trim());
            creditCard.waiverCondition = waiverConditionInput.getText().toString().trim();
        } else {
            // Free card
            creditCard.annualFee = 0L;
            creditCard.setFreeFee();
        }

        boolean success = saveCreditCard(creditCard);
        int message;

        // Only a successful save notifies listeners and closes the screen; on failure the form
        // stays open with the entries intact so the user can retry.
        if (success) {
            message = editMode ?
                    R.string.message_update_credit_card_success
                    : R.string.message_add_credit_card_success;
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();

            Intent data;

            // A new card clears the manager's card cache and sends the core data broadcast without
            // an id; an edit sends the data broadcast with the card id of the changed card.
            if (!editMode) {
                CreditCardManager.getInstance().clearCardCache();
                data = new Intent("net.gallelix.managecreditcardinstantly.custombroadcast.COREDATAUPDATED");
            } else {
                data = new Intent("net.gallelix.managecreditcardinstantly.custombroadcast.DATAUPDATED");
                data.putExtra("net.gallelix.managecreditcardinstantly.CREDITCARDID", creditCard.cardId);
            }
            sendBroadcast(data);
            finish();
        } else {
            message = editMode ?
                    R.string.message_update_credit_card_fail
                    : R.string.message_add_credit_card_fail;
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Chooses updateCard for an existing card and saveCard for a new one, and returns the
     * manager's success flag unchanged.
     */
    private boolean saveCreditCard(CreditCard creditCard) {
        if (editMode) {
            return CreditCardManager.getInstance().updateCard(creditCard);
        }
        return CreditCardManager.getInstance().saveCard(creditCard);
    }

    /**
     * Replaces the default back behaviour, so back never closes the screen until OK is pressed in
     * the dialog; cancel leaves the form as it was.
     */
    @Override
    public void onBackPressed() {
        // Show confirm alertDialog to discard current progress or not
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setMessage(getString(R.string.message_discard_current_progress))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Close the activity if user confirm to discard current progress
                        finish();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Do nothing
                    }
                });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_add_update, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The save action runs full validation and may keep the screen open, while the toolbar
        // close icon finishes at once without the discard prompt that back shows.
        switch (id) {
            case R.id.action_save:
                // Validate and save information
                submitForm();
                return true;
            case android.R.id.home:
                // Close activity
                finish();
                return true;
        }
        // Any other item is passed on to the default handling.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Only calls through to the base class and adds no behaviour of its own.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }
}
