/*
 * The start screen: the credit-card list, shown through one of CreditCardAdapter's six views picked
 * in the app-bar spinner (a reminder's FILTERID extra preselects one). onCreate builds the toolbar,
 * drawer, spinner, list and button, asks for the lock pattern when one is set, and hands text
 * shared to the app to SmsReceiver's parser. The receivers only set a flag, and onResume refreshes
 * the list while it is set. The card context menu built by the adapter is handled here.
 */
package net.gallelix.managecreditcardinstantly;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import haibison.android.lockpattern.LockPatternActivity;

import net.gallelix.managecreditcardinstantly.data.CreditCard;
import net.gallelix.managecreditcardinstantly.data.CreditCardActions;
import net.gallelix.managecreditcardinstantly.data.Money;
import net.gallelix.managecreditcardinstantly.receivers.ReminderScheduler;
import net.gallelix.managecreditcardinstantly.receivers.SmsReceiver;
import net.gallelix.managecreditcardinstantly.view.CreditCardAdapter;
import net.gallelix.managecreditcardinstantly.view.DividerItemDecoration;

public class MainActivity extends AppCompatActivity
    implements NavigationView.OnNavigationItemSelectedListener {
  private RecyclerView recyclerView;
  private View emptyView;
  private NavigationView navigationView;
  private CreditCardAdapter creditCardAdapter;
  private BroadcastReceiver dataReceiver;
  /**
   * Set by the receiver while the screen may be in the background; onResume refreshes and clears
   * it.
   */
  private boolean dataChanged;

  /**
   * Opens an e-mail draft with the app's name as subject; without an e-mail app nothing opens.
   */
  public static void sendFeedbackEmail(Context context) {
    Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
    intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name));
    try {
      context.startActivity(intent);
    } catch (ActivityNotFoundException e) {
      // no e-mail app to open
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Request code 1 is the pattern check from onCreate: a failure finishes this activity, a
    // success lets a shared text through.
    if (requestCode == 1) {
      if (resultCode != RESULT_OK) {
        Toast.makeText(this, R.string.message_verify_pattern_fail, Toast.LENGTH_SHORT).show();
        finish();
      } else {
        handleSharedText();
      }
    }
  }

  @Override
  public boolean onNavigationItemSelected(MenuItem item) {
    Runnable runnable = null;
    int id = item.getItemId();

    if (id == R.id.nav_transaction) {
      runnable = new Runnable() {
        public void run() {
          startActivity(new Intent(MainActivity.this, TransactionActivity.class));
        }
      };
    } else if (id == R.id.nav_settings) {
      runnable = new Runnable() {
        public void run() {
          startActivity(new Intent(MainActivity.this, SettingsActivity.class));
        }
      };
    } else if (id == R.id.nav_info) {
      runnable = new Runnable() {
        public void run() {
          new AlertDialog.Builder(MainActivity.this)
              .setTitle(R.string.label_important_concepts)
              .setMessage(R.string.message_important_concepts)
              .setPositiveButton(android.R.string.ok, null)
              .create()
              .show();
        }
      };
    } else if (id == R.id.nav_feedback) {
      runnable = new Runnable() {
        public void run() {
          sendFeedbackEmail(MainActivity.this);
        }
      };
    } else if (id == R.id.nav_about) {
      runnable = new Runnable() {
        public void run() {
          new AboutDialogFragment().show(getSupportFragmentManager(), "about");
        }
      };
    }
    // nav_credit_card is this screen, so it only closes the drawer.
    DrawerLayout drawer = findViewById(R.id.drawer_layout);
    if (drawer != null) {
      drawer.closeDrawer(Gravity.START);
      if (runnable != null) {
        new Handler().postDelayed(runnable, 200);
      }
    }
    return true;
  }

  @Override
  public void onBackPressed() {
    DrawerLayout drawer = findViewById(R.id.drawer_layout);
    if (drawer != null && drawer.isDrawerOpen(Gravity.START)) {
      drawer.closeDrawer(Gravity.START);
    } else {
      super.onBackPressed();
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // The adapter records the long-pressed card; the menu item carries only the action.
    CreditCard card = creditCardAdapter.getSelectedCard();
    if (card == null) {
      return super.onContextItemSelected(item);
    }
    Intent intent;
    switch (item.getItemId()) {
      case R.id.action_view_transactions:
        intent = new Intent(this, TransactionActivity.class);
        intent.putExtra("net.gallelix.managecreditcardinstantly.CREDITCARDID", card.cardId);
        startActivity(intent);
        return true;
      case R.id.action_add_transaction:
        intent = new Intent(this, AddUpdateTransactionActivity.class);
        intent.putExtra("net.gallelix.managecreditcardinstantly.CREDITCARDID", card.cardId);
        startActivity(intent);
        return true;
      case R.id.action_pay_outstanding_amount:
        CreditCardActions.payOutstandingBalance(this, card);
        return true;
      case R.id.action_pay_statement_amount:
        CreditCardActions.payStatementBalance(this, card);
        return true;
      case R.id.action_settle:
        if (CreditCardActions.settleCard(this, card)) {
          cardUpdated(card);
        }
        return true;
      case R.id.action_waive:
        if (CreditCardActions.waiveCard(this, card)) {
          cardUpdated(card);
        }
        return true;
      default:
        return super.onContextItemSelected(item);
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);

    Money.loadCurrencyPrefs(this);
    if (PreferenceManager.getDefaultSharedPreferences(this)
        .getBoolean("pref_key_reminder_notifications", true)) {
      ReminderScheduler.scheduleDailyReminders(this, false);
    }

    setupToolbarAndDrawer();
    setupRecyclerViewAndFab();
    setupFilterSpinner();
    registerReceivers();

    // Only on a fresh start, so a recreated screen neither asks again nor reopens the editor. With
    // a pattern set, a shared text waits until the pattern is verified.
    if (savedInstanceState == null) {
      if (SettingsActivity.hasLockPattern(this)) {
        LockPatternActivity.IntentBuilder.newPatternComparator(this).startForResult(this, 1);
      } else {
        handleSharedText();
      }
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    if (dataReceiver != null) {
      unregisterReceiver(dataReceiver);
      dataReceiver = null;
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    if (navigationView != null) {
      navigationView.setCheckedItem(R.id.nav_credit_card);
    }
    if (dataChanged) {
      refresh();
    }
  }

  private void handleSharedText() {
    // Text shared to the app goes through the non-live SMS parser, which opens the transaction
    // editor prefilled with the card, amount and notes it finds.
    Intent intent = getIntent();
    String text = intent.getStringExtra(Intent.EXTRA_TEXT);
    if (Intent.ACTION_SEND.equals(intent.getAction()) && "text/plain".equals(intent.getType())
        && text != null) {
      Intent transactionIntent = SmsReceiver.parseTransactionFromSms(this, text, false);
      if (transactionIntent != null) {
        startActivity(transactionIntent);
      }
    }
  }

  private void cardUpdated(CreditCard card) {
    // broadcast a data updated intent to other activities
    Intent intent = new Intent("net.gallelix.managecreditcardinstantly.custombroadcast.DATAUPDATED");
    intent.putExtra("net.gallelix.managecreditcardinstantly.CREDITCARDID", card.cardId);
    sendBroadcast(intent);
    refresh();
  }

  private void setupToolbarAndDrawer() {
    Toolbar toolbar = findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);

    DrawerLayout drawer = findViewById(R.id.drawer_layout);
    ActionBarDrawerToggle toggle =
        new ActionBarDrawerToggle(
            this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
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
  }

  private void setupFilterSpinner() {
    Spinner spinner = findViewById(R.id.app_bar_spinner);
    // Positions are the adapter's filter numbers: 0 all cards, 1 spending and limits, 2 incoming
    // payment due, 3 longest grace period, 4 annual fee and waiver, 5 expiring soon.
    ArrayAdapter<CharSequence> spinnerArrayAdapter = ArrayAdapter.createFromResource(
        this, R.array.credit_card_filter_array, R.layout.spinner_item);
    spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    spinner.setAdapter(spinnerArrayAdapter);
    spinner.setOnItemSelectedListener(
        new AdapterView.OnItemSelectedListener() {
          public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
            creditCardAdapter.applyFilter(position, false);
            updateEmptyState();
          }

          @Override
          public void onNothingSelected(AdapterView<?> parent) {
            // can leave this blank
          }
        });
    // A reminder opens this screen with the view it is about (2, 4 or 5).
    int filterId = getIntent().getIntExtra("net.gallelix.managecreditcardinstantly.FILTERID", 0);
    if (filterId > 0 && filterId < spinnerArrayAdapter.getCount()) {
      spinner.setSelection(filterId);
    }
  }

  private void setupRecyclerViewAndFab() {
    emptyView = findViewById(R.id.empty_view);
    FloatingActionButton fab = findViewById(R.id.fab);
    fab.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            startActivity(new Intent(MainActivity.this, AddUpdateCreditCardActivity.class));
          }
        });

    recyclerView = findViewById(R.id.credit_card_recycler_view);
    recyclerView.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));
    recyclerView.setHasFixedSize(true);
    recyclerView.setLayoutManager(new LinearLayoutManager(this));
    creditCardAdapter = new CreditCardAdapter(this);
    recyclerView.setAdapter(creditCardAdapter);
    // onContextItemSelected reads its target from creditCardAdapter.getSelectedCard.
    registerForContextMenu(recyclerView);
  }

  private void refresh() {
    creditCardAdapter.refresh();
    updateEmptyState();
    dataChanged = false;
  }

  private void updateEmptyState() {
    if (creditCardAdapter.getItemCount() > 0) {
      recyclerView.setVisibility(View.VISIBLE);
      emptyView.setVisibility(View.GONE);
    } else {
      recyclerView.setVisibility(View.GONE);
      emptyView.setVisibility(View.VISIBLE);
    }
  }

  private void registerReceivers() {
    // Card, transaction and currency changes all only mark the list for a refresh in onResume.
    dataReceiver =
        new BroadcastReceiver() {
          @Override
          public void onReceive(Context context, Intent intent) {
            dataChanged = true;
          }
        };
    IntentFilter filter = new IntentFilter(
        "net.gallelix.managecreditcardinstantly.custombroadcast.COREDATAUPDATED");
    filter.addAction("net.gallelix.managecreditcardinstantly.custombroadcast.DATAUPDATED");
    filter.addAction("net.gallelix.managecreditcardinstantly.custombroadcast.CURRENCYSYMBOLUPDATED");
    registerReceiver(dataReceiver, filter);
  }
}
