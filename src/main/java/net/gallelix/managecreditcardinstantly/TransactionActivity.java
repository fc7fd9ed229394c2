/*
 * Shows credit-card transactions in a list, filtered by a card picked in the app-bar spinner and
 * by a category picked in a single-choice dialog. onCreate reads the saved group mode, builds the
 * toolbar, drawer, spinner, filter dialog, empty view, button and TransactionAdapter, then
 * preselects the card named in the launching intent and registers four broadcast receivers. The
 * receivers only set dirty flags, and onResume turns those flags into reloads, from a full rebuild
 * down to reloading transactions alone. Menu actions change the adapter's grouping, total mode and
 * credit visibility, rebuild its items, then call onPrepareOptionsMenu directly so the paired menu
 * items swap. Deletes send a DATAUPDATED broadcast carrying the card id so other screens refresh.
 */
package net.gallelix.managecreditcardinstantly;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import net.gallelix.managecreditcardinstantly.data.Category;
import net.gallelix.managecreditcardinstantly.data.CreditCard;
import net.gallelix.managecreditcardinstantly.data.CreditCardManager;
import net.gallelix.managecreditcardinstantly.data.Transaction;
import net.gallelix.managecreditcardinstantly.data.TransactionActions;
import net.gallelix.managecreditcardinstantly.view.DividerItemDecoration;
import net.gallelix.managecreditcardinstantly.view.TransactionAdapter;
import net.gallelix.managecreditcardinstantly.view.TransactionAdapter.TotalMode;

public class TransactionActivity extends AppCompatActivity
    implements NavigationView.OnNavigationItemSelectedListener {
  /**
   * Built by setupCategoryFilter and built again whenever categories reload; the filter menu
   * action shows it.
   */
  private AlertDialog filterDialog;
  /**
   * Runs parallel to the dialog's options: index 0 holds 0 for "all", then one id per category,
   * and the last entry holds -1 for "other". With categories 5 and 9 it is [0, 5, 9, -1], so
   * picking index 3 filters by -1.
   */
  private List<Integer> categoryIds;
  private RecyclerView recyclerView;
  private TextView emptyView;
  private NavigationView navigationView;
  /**
   * These stay null until onCreateOptionsMenu inflates the menu, which only happens when at least
   * one card exists; onPrepareOptionsMenu checks filterMenuItem for null before touching any of
   * them.
   */
  private MenuItem filterMenuItem, viewCardMenuItem, deleteAllMenuItem,
      toggleGroupMenuItem, sumGroupMenuItem, sumAccumulativeMenuItem, hideCreditMenuItem,
      showCreditMenuItem, reconcileMenuItem;
  private FloatingActionButton fab;

  private BroadcastReceiver coreDataReceiver, categoryDataReceiver, transactionDataReceiver,
      currencySymbolReceiver;
  /**
   * Set by the receivers while the screen may be in the background, then consumed and cleared by
   * the reload methods that onResume calls.
   */
  private boolean coreDataChanged, categoryDataChanged, transactionsChanged;

  /**
   * Null means spinner position 0, the all-transactions view; card-specific menu items and the
   * card extra for new transactions depend on it.
   */
  private CreditCard selectedCreditCard;
  /**
   * An index into categoryIds, not a category id; selectedCategoryId converts it.
   */
  private int selectedCategoryIndex = 0;
  private TransactionAdapter transactionAdapter;
  private Spinner spinner;
  /**
   * Saved under "GroupMode" in the default shared preferences, and read back in onCreate.
   */
  private int groupMode = 0; // 0-group by statement date, 1-group by month
  /**
   * Kept once created so repeated toggles change the text of one toast instead of making a new
   * toast each time.
   */
  private Toast groupModeToast;

  /**
   * The previous spinner position, used to detect a move from the all-transactions entry to a
   * specific card.
   */
  private int selectedSpinnerPosition = 0;

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // A result for request code 1 that isn't RESULT_OK shows the pattern-verification failure
    // message and finishes this activity; other request codes are ignored.
    if (requestCode == 1) {
      if (resultCode != RESULT_OK) {
        Toast.makeText(this, R.string.message_verify_pattern_fail, Toast.LENGTH_SHORT).show();
        finish();
      }
    }
  }

  @Override
  public boolean onNavigationItemSelected(MenuItem item) {
    // Handle navigation view item clicks here.
    Runnable runnable = null;
    // Each branch only prepares deferred work, and an id matched by no branch leaves runnable
    // null, so only the drawer call below happens.
    int id = item.getItemId();

    if (id == R.id.nav_credit_card) {
      runnable = new Runnable() {
        public void run() {
          Intent mainActivityIntent = new Intent(TransactionActivity.this, MainActivity.class);
          startActivity(mainActivityIntent);
        }
      };
    } else if (id == R.id.nav_settings) {
      runnable = new Runnable() {
        public void run() {
          Intent settingsIntent = new Intent(TransactionActivity.this, SettingsActivity.class);
          startActivity(settingsIntent);
        }
      };
    } else if (id == R.id.nav_info) {
      runnable = new Runnable() {
        public void run() {
          AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(TransactionActivity.this);
          dialogBuilder.setTitle(R.string.label_important_concepts)
              .setMessage(R.string.message_important_concepts)
              .setPositiveButton(android.R.string.ok, null);
          AlertDialog alertDialog = dialogBuilder.create();
          alertDialog.show();
        }
      };
    } else if (id == R.id.nav_feedback) {
      runnable = new Runnable() {
        public void run() {
          MainActivity.sendFeedbackEmail(TransactionActivity.this);
        }
      };
    } else if (id == R.id.nav_about) {
      runnable = new Runnable() {
        public void run() {
          AboutDialogFragment fragment = new AboutDialogFragment();
          fragment.show(getSupportFragmentManager(), "about");
        }
      };
    }
    // The prepared work is posted on a Handler to run 200 ms after drawer.closeDrawer(Gravity.START); if no
    // drawer layout is found, the work never runs at all.
    DrawerLayout drawer = findViewById(R.id.drawer_layout);
    if (drawer != null) {
      drawer.closeDrawer(Gravity.START);
      if (runnable != null) {
        new android.os.Handler().postDelayed(runnable, 200);
      }
    }
    // Returns true for every id, including ones no branch handles.
    return true;
  }

  @Override
  public void onBackPressed() {
    // Back is handled in priority order: first the drawer check, then leaving reconcile mode while
    // the adapter is in selection mode, and only then the default behaviour.
    DrawerLayout drawer = findViewById(R.id.drawer_layout);
    if (drawer != null && drawer.isDrawerOpen(Gravity.START)) {
      drawer.closeDrawer(Gravity.START);
    } else if (transactionAdapter != null && transactionAdapter.selectionMode) {
      setReconcileMode(false);
    } else {
      super.onBackPressed();
    }
  }

  @Override
  public boolean onContextItemSelected(final MenuItem item) {
    Transaction transaction;
    // getSelectedTransaction may throw; its message is shown as a long toast and handling passes
    // straight to super with no action taken.
    try {
      transaction = transactionAdapter.getSelectedTransaction();
    } catch (Exception e) {
      String errorMessage = e.getLocalizedMessage();
      Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
      return super.onContextItemSelected(item);
    }
    // A null selection skips both actions and still falls through to super.
    if (transaction != null) {
      switch (item.getItemId()) {
        case R.id.action_delete:
          // Copied into a final local so the anonymous dialog listener can capture it.
          final Transaction transactionToBeDeleted = transaction;
          AlertDialog.Builder confirmDeleteBuilder = new AlertDialog.Builder(this);
          confirmDeleteBuilder.setMessage(getString(R.string.message_confirm_delete_transaction))
              .setPositiveButton(
                  getString(R.string.action_delete),
                  new android.content.DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                      // Only a delete that reports success broadcasts the card id and reloads; on
                      // failure nothing changes on screen.
                      if (TransactionActions.deleteTransaction(
                          TransactionActivity.this, transactionToBeDeleted)) {
                        // broadcast a data updated intent to other activities
                        Intent intent = new Intent(
                            "net.gallelix.managecreditcardinstantly.custombroadcast.DATAUPDATED");
                        intent.putExtra("net.gallelix.managecreditcardinstantly.CREDITCARDID",
                            transactionToBeDeleted.cardId);
                        sendBroadcast(intent);

                        // refresh UI
                        reloadTransactions();
                      }
                    }
                  })
              .setNegativeButton(android.R.string.cancel, new android.content.DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                  // DO-NOTHING
                }
              });
          AlertDialog alertDialog = confirmDeleteBuilder.create();
          alertDialog.show();
          break;
        case R.id.action_make_a_copy:
          // Making a copy hands the selected transaction to TransactionActions.copyTransaction.
          TransactionActions.copyTransaction(this, transaction);
          break;
      }
    }
    return super.onContextItemSelected(item);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_transaction);

    // get group mode
    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
    // Defaults to 0, grouping by statement date, on first run.
    groupMode = settings.getInt("GroupMode", 0); // default to group by statement date

    // The order matters: this step builds the spinner and filter dialog, the empty view and button
    // must exist before setupRecyclerView calls updateEmptyState, and the card preselection must
    // come after the adapter exists because the spinner listener uses it.
    setupToolbarAndDrawer();
    setupEmptyViewAndFab();
    setupRecyclerView(savedInstanceState);
    applyCreditCardFromIntent();
    // Receivers are registered here and released only in onDestroy, so broadcasts received while
    // paused still set the flags that onResume handles.
    registerReceivers();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // With no cards the menu is never inflated and the menu item fields stay null, which makes
    // onPrepareOptionsMenu return false.
    if (CreditCardManager.getInstance().getCardCount() > 0) {
      getMenuInflater().inflate(R.menu.activity_transaction, menu);
      filterMenuItem = menu.findItem(R.id.action_filter);
      viewCardMenuItem = menu.findItem(R.id.action_view_credit_card);
      deleteAllMenuItem = menu.findItem(R.id.action_delete_transactions);
      toggleGroupMenuItem = menu.findItem(R.id.action_toggle_group_mode);
      // Needs toggleGroupMenuItem, so it must follow that lookup.
      updateGroupModeIcon();
      hideCreditMenuItem = menu.findItem(R.id.action_hide_credit_transactions);
      showCreditMenuItem = menu.findItem(R.id.action_show_credit_transactions);
      sumGroupMenuItem = menu.findItem(R.id.action_show_sum_group);
      sumAccumulativeMenuItem = menu.findItem(R.id.action_show_sum_accumulative);
      reconcileMenuItem = menu.findItem(R.id.action_reconcile_mode);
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
    // Handle item selection
    switch (item.getItemId()) {
      case R.id.action_view_credit_card:
        // Relies on selectedCreditCard being set; onPrepareOptionsMenu hides this item while no
        // card is selected.
        Intent viewCreditCardActivityIntent =
            new Intent(TransactionActivity.this, ViewCreditCardActivity.class);
        viewCreditCardActivityIntent.putExtra("net.gallelix.managecreditcardinstantly.CREDITCARDID",
            selectedCreditCard.cardId);
        startActivity(viewCreditCardActivityIntent);
        return true;
      case R.id.action_reconcile_mode:
        setReconcileMode(true);
        return true;
      case R.id.action_filter:
        filterDialog.show();
        return true;
      case R.id.action_delete_transactions:
        // Asks for confirmation, then deletes every transaction of the selected card through
        // CreditCardManager, shows a toast, broadcasts DATAUPDATED with the card id and reloads
        // the list.
        AlertDialog.Builder confirmDeleteAllBuilder = new AlertDialog.Builder(this);
        confirmDeleteAllBuilder.setMessage(getString(R.string.message_confirm_delete_all_transactions))
            .setPositiveButton(
                getString(R.string.action_delete),
                new android.content.DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int which) {
                    CreditCardManager.getInstance().deleteCardTransactions(selectedCreditCard.cardId);
                    Toast.makeText(
                            TransactionActivity.this,
                            R.string.message_delete_all_transactions_success,
                            Toast.LENGTH_SHORT)
                        .show();

                    // broadcast a data updated intent to other activities
                    Intent intent = new Intent(
                        "net.gallelix.managecreditcardinstantly.custombroadcast.DATAUPDATED");
                    intent.putExtra("net.gallelix.managecreditcardinstantly.CREDITCARDID",
                        selectedCreditCard.cardId);
                    sendBroadcast(intent);

                    // refresh UI
                    reloadTransactions();
                  }
                })
            .setNegativeButton(android.R.string.cancel, new android.content.DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int id) {
                // DO-NOTHING
              }
            });
        AlertDialog alertDialog = confirmDeleteAllBuilder.create();
        alertDialog.show();
        return true;
      case R.id.action_toggle_group_mode:
        // Flips between 0 and 1.
        groupMode = (groupMode == 0 ? 1 : 0);
        transactionAdapter.setViewMode(groupMode);
        updateGroupModeIcon();
        // Statement grouping is paired with accumulative totals and month grouping with
        // independent totals, and credits are shown again; toggling from 0 gives mode 1 with
        // INDEPENDENT totals.
        transactionAdapter.setTotalMode(groupMode == 0 ? TotalMode.ACCUMULATIVE : TotalMode.INDEPENDENT);
        transactionAdapter.setIncludeCredits(true);
        transactionAdapter.rebuildItems();
        if (groupModeToast == null) {
          groupModeToast =
              Toast.makeText(
                  this,
                  groupMode == 0
                      ? R.string.message_transactions_group_by_statement
                      : R.string.message_transactions_group_by_month,
                  Toast.LENGTH_LONG);
        } else {
          groupModeToast.setText(
              groupMode == 0
                  ? R.string.message_transactions_group_by_statement
                  : R.string.message_transactions_group_by_month);
        }
        groupModeToast.show();

        // save setting
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("GroupMode", groupMode);
        editor.apply();
        return true;
      case R.id.action_show_sum_group:
        // Each total and credit action changes one adapter setting, rebuilds the items, then calls
        // onPrepareOptionsMenu(null) directly; that method never reads its argument, so null is
        // fine.
        transactionAdapter.setTotalMode(TotalMode.INDEPENDENT);
        transactionAdapter.rebuildItems();
        onPrepareOptionsMenu(null);
        return true;
      case R.id.action_show_sum_accumulative:
        transactionAdapter.setTotalMode(TotalMode.ACCUMULATIVE);
        transactionAdapter.rebuildItems();
        onPrepareOptionsMenu(null);
        return true;
      case R.id.action_show_credit_transactions:
        transactionAdapter.setIncludeCredits(true);
        transactionAdapter.rebuildItems();
        onPrepareOptionsMenu(null);
        return true;
      case R.id.action_hide_credit_transactions:
        transactionAdapter.setIncludeCredits(false);
        transactionAdapter.rebuildItems();
        onPrepareOptionsMenu(null);
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // No menu item fields are set before inflation, so preparation stops here and returns false.
    if (filterMenuItem == null) {
      return false;
    }

    if (CreditCardManager.getInstance().getCardCount() > 0) {
      boolean hasTransactions = transactionAdapter.getItemCount() > 0;
      // In the all-transactions view the card-specific actions are hidden; with a card selected,
      // delete-all also needs hasTransactions.
      if (selectedCreditCard == null) {
        toggleGroupMenuItem.setVisible(false);
        viewCardMenuItem.setVisible(false);
        deleteAllMenuItem.setVisible(false);
      } else {
        toggleGroupMenuItem.setVisible(true);
        viewCardMenuItem.setVisible(true);
        deleteAllMenuItem.setVisible(hasTransactions);
      }

      // Each pair shows exactly one item, the one that switches to the other state: while credits
      // are included only "hide" is visible.
      if (transactionAdapter.isIncludeCredits()) {
        hideCreditMenuItem.setVisible(true);
        showCreditMenuItem.setVisible(false);
      } else {
        hideCreditMenuItem.setVisible(false);
        showCreditMenuItem.setVisible(true);
      }

      if (transactionAdapter.getTotalMode() == TotalMode.ACCUMULATIVE) {
        sumGroupMenuItem.setVisible(true);
        sumAccumulativeMenuItem.setVisible(false);
      } else {
        sumGroupMenuItem.setVisible(false);
        sumAccumulativeMenuItem.setVisible(true);
      }

      // The string comparison is constant, so the else branch always runs and the reconcile item
      // tracks hasTransactions.
      if (!"pro".equals("pro")) {
        reconcileMenuItem.setVisible(false);
      } else {
        reconcileMenuItem.setVisible(hasTransactions);
      }
    }
    return true;
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Marks the transaction entry as current when returning from another screen opened through the
    // drawer.
    if (navigationView != null) {
      navigationView.setCheckedItem(R.id.nav_transaction);
    }

    // Checked from broadest to narrowest: reloadAll calls reloadCategories, which calls
    // reloadTransactions, and each clears its own flag, so the later checks find false and nothing
    // reloads twice.
    if (coreDataChanged) {
      reloadAll();
    }

    if (categoryDataChanged) {
      reloadCategories();
    }

    if (transactionsChanged) {
      reloadTransactions();
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (transactionAdapter != null) {
      // setupRecyclerView reads this label back from the bundle, falling back to "" when there is
      // none.
      outState.putString(
          "net.gallelix.managecreditcardinstantly.EXPANDEDHEADERLABEL",
          transactionAdapter.getExpandedMonth());
    }
  }

  private void setReconcileMode(boolean reconcile) {
    // Entering reconcile mode hides the button and turns on the adapter's selectionMode; leaving
    // shows the button and turns it off. onBackPressed relies on this flag to leave the mode.
    if (reconcile) {
      getSupportActionBar().hide();
      fab.setVisibility(View.GONE);
      transactionAdapter.selectionMode = true;
    } else {
      getSupportActionBar().show();
      fab.setVisibility(View.VISIBLE);
      transactionAdapter.selectionMode = false;
    }
    transactionAdapter.notifyDataSetChanged();
  }

  private void applyCreditCardFromIntent() {
    // A missing extra reads as -1; when indexOfCard returns -1 the spinner stays on the
    // all-transactions entry.
    int creditCardId =
        getIntent().getIntExtra("net.gallelix.managecreditcardinstantly.CREDITCARDID", -1);
    int position = CreditCardManager.getInstance().indexOfCard(creditCardId);
    if (position != -1) {
      // Offset by one because spinner position 0 is the all-transactions entry; the card at index
      // 2 sits at position 3. The selection fires the spinner listener, which applies the filter.
      spinner.setSelection(position + 1);
    }
  }

  private void setupToolbarAndDrawer() {
    Toolbar toolbar = findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);

    DrawerLayout drawer = findViewById(R.id.drawer_layout);
    ActionBarDrawerToggle toggle =
        new ActionBarDrawerToggle(
            this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
    // The toggle is attached only when a drawer layout exists, though toggle.syncState() runs either way.
    if (drawer != null) {
      drawer.addDrawerListener(toggle);
    }
    toggle.syncState();

    navigationView = findViewById(R.id.nav_view);
    if (navigationView != null) {
      navigationView.setNavigationItemSelectedListener(this);
    }

    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setTitle("");
      actionBar.setCustomView(R.layout.app_bar_header);
      actionBar.setDisplayShowCustomEnabled(true);
    }
    spinner = findViewById(R.id.app_bar_spinner);
    // Both read the current card and category lists once; reloadAll and reloadCategories call them
    // again to pick up changes.
    setupCreditCardSpinner();
    setupCategoryFilter();
  }

  private void setupCategoryFilter() {
    // Options and categoryIds are filled in lockstep so a dialog index maps straight to an id.
    // A rebuild finds the chosen category again by its id, as deleted categories shift the
    // indexes; a chosen category that is gone falls back to all.
    int selectedId = categoryIds == null ? 0 : selectedCategoryId();
    List<CharSequence> categoryOptions = new ArrayList<CharSequence>();
    categoryIds = new ArrayList<Integer>();

    categoryOptions.add(getString(R.string.category_all));
    categoryIds.add(0);
    for (Category category : CreditCardManager.getInstance().getCategories()) {
      String localizedName = category.getName(this);
      categoryOptions.add(localizedName);

      categoryIds.add(category.categoryId);
    }
    categoryOptions.add(getString(R.string.category_other));
    categoryIds.add(-1);
    selectedCategoryIndex = Math.max(0, categoryIds.indexOf(selectedId));

    // setup dialog
    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
    // Preselects selectedCategoryIndex, so a rebuilt dialog keeps the current choice.
    dialogBuilder.setSingleChoiceItems(
        categoryOptions.toArray(new CharSequence[categoryOptions.size()]),
        selectedCategoryIndex,
        new android.content.DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            // Picking the already-selected entry only dismisses the dialog.
            if (which != selectedCategoryIndex) {
              // The empty message switches to the category text when moving from "all" to a
              // category, and back to the general text when choosing "all"; moving between two
              // categories keeps the text.
              if (which != 0 && selectedCategoryIndex == 0) {
                emptyView.setText(getString(R.string.message_no_transaction_for_category));
              } else if (which == 0) {
                emptyView.setText(getString(R.string.message_no_transaction_available));
              }
              selectedCategoryIndex = which;
              transactionAdapter.bindCreditCard(selectedCreditCard, selectedCategoryId());
              updateEmptyState();
            }
            dialog.dismiss();
          }
        });
    filterDialog = dialogBuilder.create();
  }

  private int selectedCategoryId() {
    // Converts the dialog index into the filter id: 0 for all, -1 for the last "other" entry.
    return categoryIds.get(selectedCategoryIndex);
  }

  private void setupCreditCardSpinner() {

    if (spinner != null) {
      ArrayList<String> spinnerArray = new ArrayList<String>();
      spinnerArray.add(getString(R.string.label_all_transactions));
      // Cards are listed in CreditCardManager order, so getCardAt(position - 1) maps a spinner
      // position back to its card.
      for (CreditCard creditCard : CreditCardManager.getInstance().getCards()) {
        spinnerArray.add(creditCard.getDisplayName());
      }

      ArrayAdapter<String> spinnerArrayAdapter =
          new ArrayAdapter<String>(this, R.layout.spinner_item, spinnerArray);
      spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
      spinner.setAdapter(spinnerArrayAdapter);
      spinner.setOnItemSelectedListener(
          new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(
                AdapterView<?> adapterView, View view, int position, long id) {
              // position - 0 = All transactions, 1 to n are credit cards
              if (position == 0) {
            	selectedCreditCard = null;
                // The all-transactions view always uses independent totals with credits shown.
                transactionAdapter.setTotalMode(TotalMode.INDEPENDENT);
                transactionAdapter.setIncludeCredits(true);
              } else {
                selectedCreditCard = CreditCardManager.getInstance().getCardAt(position - 1);
                // Totals and credits reset to the group-mode defaults only when coming from the
                // all-transactions entry; switching between two cards keeps the user's settings.
                // Going from 0 to a card with groupMode 0 gives ACCUMULATIVE.
                if (selectedSpinnerPosition == 0) {
            		transactionAdapter.setTotalMode(groupMode == 0 ? TotalMode.ACCUMULATIVE : TotalMode.INDEPENDENT);
            		transactionAdapter.setIncludeCredits(true);
                }
              }
              selectedSpinnerPosition = position;
              transactionAdapter.bindCreditCard(selectedCreditCard, selectedCategoryId());
              updateEmptyState();
              // Refreshes menu visibility directly, because card-specific items depend on the new
              // selection.
              onPrepareOptionsMenu(null);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
              // can leave this blank
            }
          });
    }
  }

  private void animateFabIn() {
    // Moves the button back to translation 0 over 200 ms with a decelerating curve.
    fab.animate().translationY(0).setInterpolator(new DecelerateInterpolator()).setDuration(200);
  }

  private void setupEmptyViewAndFab() {
    emptyView = findViewById(R.id.empty_view);

    fab = findViewById(R.id.fab);
    fab.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            Intent addTransactionIntent =
                new Intent(TransactionActivity.this, AddUpdateTransactionActivity.class);
            // The card id is passed only when a specific card is selected, so adding from the
            // all-transactions view sends no card extra.
            if (selectedCreditCard != null) {
              addTransactionIntent.putExtra(
                  "net.gallelix.managecreditcardinstantly.CREDITCARDID", selectedCreditCard.cardId);
            }
            startActivity(addTransactionIntent);
          }
        });
  }

  private void setupRecyclerView(Bundle savedInstanceState) {
    recyclerView = findViewById(R.id.transaction_recycler_view);
    recyclerView.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));
    recyclerView.setHasFixedSize(true);

    LinearLayoutManager llm = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(llm);

    // instantiate adapter, view mode and expanded month header
    String expandedHeaderLabel = savedInstanceState != null ?
        savedInstanceState.getString("net.gallelix.managecreditcardinstantly.EXPANDEDHEADERLABEL", "") : "";
    transactionAdapter = new TransactionAdapter(this, this.groupMode, expandedHeaderLabel);
    transactionAdapter.notifyItemChanged(1);

    // The observer runs animateFabIn whenever the adapter reports changes, so the button reappears
    // after reloads.
    FabAnimationObserver observer = new FabAnimationObserver();
    transactionAdapter.registerAdapterDataObserver(observer);

    recyclerView.setAdapter(transactionAdapter);
    // onContextItemSelected reads its target from transactionAdapter.getSelectedTransaction, not
    // from the menu item.
    registerForContextMenu(recyclerView);
    updateEmptyState();
  }

  private void reloadAll() {
    // Rebuilds everything a card change can affect: the spinner, the menu, then the categories,
    // which in turn reload the transactions.
    setupCreditCardSpinner();
    invalidateOptionsMenu();
    reloadCategories();
    coreDataChanged = false;
  }

  private void reloadCategories() {
    setupCategoryFilter();
    reloadTransactions();
    categoryDataChanged = false;
  }

  private void reloadTransactions() {
    transactionAdapter.reloadTransactions();
    updateEmptyState();
    transactionsChanged = false;
  }

  private void updateEmptyState() {
    // With no cards the adapter's items are cleared, so the empty view always shows.
    if (CreditCardManager.getInstance().getCardCount() > 0) {
      fab.show();
    } else {
      fab.hide();
      transactionAdapter.clearItems();
    }
    if (transactionAdapter.getItemCount() > 0) {
      recyclerView.setVisibility(View.VISIBLE);
      emptyView.setVisibility(View.GONE);
    } else {
      recyclerView.setVisibility(View.GONE);
      emptyView.setVisibility(View.VISIBLE);
    }
  }

  private void updateGroupModeIcon() {
    // The receipt icon stands for statement grouping (mode 0) and the event-note icon for month
    // grouping (mode 1).
    toggleGroupMenuItem.setIcon(
        ResourcesCompat.getDrawable(
            getResources(),
            groupMode == 0 ? R.drawable.ic_receipt_white_24dp : R.drawable.ic_event_note_white_24dp,
            null));
  }

  private void registerReceivers() {
    // Each receiver only sets a flag; the actual reload waits for onResume, so several broadcasts
    // while away cause a single reload.
    coreDataReceiver =
        new BroadcastReceiver() {
          @Override
          public void onReceive(Context context, Intent intent) {
            coreDataChanged = true;
          }
        };
    registerReceiver(coreDataReceiver, new IntentFilter(
        "net.gallelix.managecreditcardinstantly.custombroadcast.COREDATAUPDATED"));

    categoryDataReceiver =
        new BroadcastReceiver() {
          @Override
          public void onReceive(Context context, Intent intent) {
            categoryDataChanged = true;
          }
        };
    registerReceiver(categoryDataReceiver, new IntentFilter(
        "net.gallelix.managecreditcardinstantly.custombroadcast.CATEGORYDATAUPDATED"));

    transactionDataReceiver =
        new BroadcastReceiver() {
          @Override
          public void onReceive(Context context, Intent intent) {
            // With no card selected every DATAUPDATED broadcast counts; otherwise only broadcasts
            // whose card id extra matches the selected card, and a missing extra reads as -1.
            if (selectedCreditCard == null) {
              // every update is relevant
            } else if (intent.getIntExtra("net.gallelix.managecreditcardinstantly.CREDITCARDID", -1)
                != selectedCreditCard.cardId) {
              // no update to worry about
              return;
            }

            transactionsChanged = true;
          }
        };
    registerReceiver(transactionDataReceiver, new IntentFilter(
        "net.gallelix.managecreditcardinstantly.custombroadcast.DATAUPDATED"));

    currencySymbolReceiver =
        new BroadcastReceiver() {
          @Override
          public void onReceive(Context context, Intent intent) {
            // A currency symbol change marks transactions for reload.
            transactionsChanged = true;
          }
        };
    registerReceiver(currencySymbolReceiver, new IntentFilter(
        "net.gallelix.managecreditcardinstantly.custombroadcast.CURRENCYSYMBOLUPDATED"));
  }

  private void unregisterReceivers() {
    // Each receiver is released and nulled, so a second call does nothing for receivers already
    // released.
    if (coreDataReceiver != null) {
      unregisterReceiver(coreDataReceiver);
      coreDataReceiver = null;
    }
    if (categoryDataReceiver != null) {
      unregisterReceiver(categoryDataReceiver);
      categoryDataReceiver = null;
    }
    if (transactionDataReceiver != null) {
      unregisterReceiver(transactionDataReceiver);
      transactionDataReceiver = null;
    }
    if (currencySymbolReceiver != null) {
      unregisterReceiver(currencySymbolReceiver);
      currencySymbolReceiver = null;
    }
  }

  // Brings the floating action button back into view whenever the adapter's data changes.
  private class FabAnimationObserver extends RecyclerView.AdapterDataObserver {
    @Override
    public void onItemRangeRemoved(int positionStart, int itemCount) {
      animateFabIn();
    }

    @Override
    public void onChanged() {
      animateFabIn();
    }
  }
}
