/*
 * Shows one stored transaction read-only. On create it reads the transaction id from the launching
 * intent, fetches that transaction from the CreditCardManager singleton, binds the layout views
 * and fills them through refresh. The two broadcast receivers only set needsRefresh, and the
 * reload from the manager happens in onResume, so changes made while another screen is in front
 * are picked up when this one returns. Attached photos are parsed into the photos list, kept
 * across configuration changes, and drawn once the storage permission request with code 901
 * succeeds. Menu actions delete, edit or copy the transaction, or open its card.
 */
package net.gallelix.managecreditcardinstantly;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.gallelix.managecreditcardinstantly.data.CreditCardManager;
import net.gallelix.managecreditcardinstantly.data.ImageAttachment;
import net.gallelix.managecreditcardinstantly.data.Transaction;
import net.gallelix.managecreditcardinstantly.data.TransactionActions;
import net.gallelix.managecreditcardinstantly.utils.PermissionHelper;

public class ViewTransactionActivity extends AppCompatActivity {

    /**
     * Current transaction as returned by the manager. Every view update and menu action reads it,
     * and refresh and onCreateOptionsMenu skip their work while it is null.
     */
    private Transaction transaction;
    private BroadcastReceiver dataUpdateReceiver;
    private BroadcastReceiver currencyReceiver;
    /**
     * Set by either receiver and cleared at the end of refresh; onResume reloads only while it is
     * true.
     */
    private boolean needsRefresh;
    /**
     * Attachments parsed from transaction.imageFileName. They are handed to
     * onRetainCustomNonConfigurationInstance so a rotation keeps the list, and the list stays null
     * until a transaction with attachments is seen or a list is restored.
     */
    private List<ImageAttachment> photos;

    private ImageView categoryIcon;
    private TextView amountView;
    private TextView creditCardView;
    private TextView categoryView;
    private TextView repetitionView;
    private TextView notesLabel;
    private TextView notesView;
    private TextView dateView;
    private ImageView photo1View;
    private ImageView photo2View;

    private TableRow repetitionRow;
    /**
     * Amount text color: negativeColor is used for amounts below zero and positiveColor otherwise;
     * both are resolved once in bindViews.
     */
    private int negativeColor;
    private int positiveColor;

    /**
     * Shared options object passed to every photo load in loadPhoto, built once with the values
     * 420, 420 and the default_placeholder drawable.
     */
    private RequestOptions photoOptions = new RequestOptions().override(420, 420).centerCrop()
            .placeholder(R.drawable.default_placeholder);

    /**
     * Shows one attachment. Index 0 goes to photo1View and every other index to photo2View, so
     * with three attachments the third load lands in the same view as the second. The view is made
     * visible here because showPhotos hides both views first.
     */
    private void loadPhoto(int position, String imagePath) {
        ImageView photoView = position == 0 ? photo1View : photo2View;
        photoView.setVisibility(View.VISIBLE);
        // A null path is swapped for an empty one so File always gets a string. Whenever the file
        // is not on disk, null is passed as the load source instead of the File.
        File photo = new File(imagePath != null ? imagePath : "");
        Glide.with(this).load(photo.exists() ? photo : null)
                .apply(photoOptions).into(photoView);
    }

    /**
     * Shows or hides a label/value pair together: null text or the literal "-" sets both to GONE,
     * and any other text sets both to VISIBLE. The text is written even when the pair is hidden,
     * and a null view is skipped.
     */
    private void setTextOrHide(TextView label, TextView value, String text) {
        int state = ((text == null || text.equals("-")) ? TableRow.GONE : TableRow.VISIBLE);
        if (label != null) {
            label.setVisibility(state);
        }
        if (value != null) {
            value.setText(text);
            value.setVisibility(state);
        }
    }

    /**
     * Copies the transaction into the views. With reload true it first re-fetches by transactionId
     * from the manager, which is how onResume picks up broadcast changes; with false, as in
     * onCreate, it uses the instance loaded there. A re-fetch that finds the transaction deleted
     * closes the screen. needsRefresh is cleared in every case, including when no transaction is
     * loaded.
     */
    private void refresh(boolean reload) {
        if (this.transaction != null) {
            if (reload) {
                CreditCardManager mgr = CreditCardManager.getInstance();
                Transaction reloaded = mgr.getTransaction(this.transaction.transactionId);
                // Deleted on another screen: there is nothing left to show, so the screen closes.
                if (reloaded == null) {
                    this.needsRefresh = false;
                    finish();
                    return;
                }
                this.transaction = reloaded;
            }
            Drawable icon = this.transaction.getCategoryIcon(this);
            if (icon != null) this.categoryIcon.setImageDrawable(icon);

            this.amountView.setText(transaction.formatAmount(false));
            this.amountView.setTextColor(transaction.amount < 0 ? this.negativeColor : this.positiveColor);
            // getCardById falls back to the first card for an unknown id; it gives null, and this
            // line throws, only when there are no cards.
            this.creditCardView.setText(CreditCardManager.getInstance().getCardById(transaction.cardId).getDisplayName());
            this.categoryView.setText(transaction.getCategoryName(this));
            this.dateView.setText(transaction.getDateText());

            // installmentCount picks the repetition row. The value 999999 shows the indefinite
            // label, zero or below hides the row, and any other value is shown as a number, so 12
            // shows "12".
            if (transaction.installmentCount == 999999) {
                this.repetitionView.setText(getString(R.string.label_indefinite));
                repetitionRow.setVisibility(TableRow.VISIBLE);
            } else {
                if (transaction.installmentCount <= 0) {
                    this.repetitionView.setText(getString(R.string.label_none));
                    repetitionRow.setVisibility(TableRow.GONE);
                } else {
                    this.repetitionView.setText(String.valueOf(transaction.installmentCount));
                    repetitionRow.setVisibility(TableRow.VISIBLE);
                }
            }
            // The notes row is hidden when the notes are null or "-".
            setTextOrHide(this.notesLabel, this.notesView, transaction.getNotes());
            // imageFileName holds comma-separated names, so "a.jpg,b.jpg" becomes two
            // ImageAttachment entries, each created with true. The list is rebuilt on each refresh
            // and replaces any list restored after a configuration change.
            if (transaction.imageFileName != null) {
                this.photos = new ArrayList<ImageAttachment>();
                String[] fileNames = transaction.imageFileName.split(",");
                for (String fileName : fileNames) {
                    this.photos.add(new ImageAttachment(fileName, true));
                }
            } else {
                // With no attachments, an existing list such as one kept across a rotation is
                // replaced by an empty one, so showPhotos only hides both photo views. A null list
                // stays null and no permission is requested.
                if (this.photos != null) {
                    this.photos = new ArrayList<ImageAttachment>();
                }
            }
        }
        // Any non-null list, even an empty one, goes through the permission step so showPhotos can
        // hide or redraw the photo views.
        if (this.photos != null) {
            ensurePhotoPermission();
        }
        this.needsRefresh = false;
    }

    /**
     * Opens the tapped attachment full screen in ViewImageActivity. It passes the path under the
     * IMAGEPATH extra and animates from the tapped view with the shared element name "tPhoto".
     * Indexes beyond the list are ignored, so a tap before any photos are parsed does nothing.
     */
    private void openPhoto(int which) {
        if (this.photos != null && this.photos.size() > which) {
            ImageAttachment attachment = this.photos.get(which);
            Intent intent = new Intent(this, ViewImageActivity.class);
            intent.putExtra("net.gallelix.managecreditcardinstantly.IMAGEPATH", attachment.getImagePath(this));
            startActivity(intent, ActivityOptionsCompat
                    .makeSceneTransitionAnimation(this, which == 0 ? this.photo1View : this.photo2View, "tPhoto")
                    .toBundle());
        }
    }

    private void loadTransaction() {
        // -1 is the fallback when the extra is absent; whatever the manager returns for that id
        // becomes the transaction.
        int transactionId = getIntent().getIntExtra("net.gallelix.managecreditcardinstantly.TRANSACTIONID", -1);
        this.transaction = CreditCardManager.getInstance().getTransaction(transactionId);
    }

    /**
     * Installs the layout toolbar as the action bar and enables the up arrow, which
     * onOptionsItemSelected handles as android.R.id.home.
     */
    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Looks up every view that refresh writes to, so it must run after setContentView and before
     * the first refresh. Photo taps call openPhoto with index 0 or 1, matching the view choice in
     * loadPhoto.
     */
    private void bindViews() {
        this.categoryIcon = findViewById(R.id.transaction_category_icon);
        this.amountView = findViewById(R.id.transaction_amount);
        this.creditCardView = findViewById(R.id.transaction_credit_card_value);
        this.categoryView = findViewById(R.id.transaction_category_value);
        this.dateView = findViewById(R.id.transaction_date_value);
        this.repetitionRow = findViewById(R.id.repetition_row);
        this.repetitionView = findViewById(R.id.repetition_value);

        this.notesLabel = findViewById(R.id.transaction_notes_label);
        this.notesView = findViewById(R.id.transaction_notes_value);
        this.photo1View = findViewById(R.id.image_photo_1);
        this.photo1View.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewTransactionActivity.this.openPhoto(0);
            }
        });
        this.photo2View = findViewById(R.id.image_photo_2);
        this.photo2View.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewTransactionActivity.this.openPhoto(1);
            }
        });

        Resources r = getResources();
        this.negativeColor = ResourcesCompat.getColor(r, R.color.colorStatusRed, null);
        this.positiveColor = ResourcesCompat.getColor(r, android.R.color.primary_text_light, null);
    }

    /**
     * Draws the photos at once when PermissionHelper.requestStoragePermission returns true. Code
     * 901 is the request code that onRequestPermissionsResult answers with showPhotos on a grant,
     * or with a toast on a denial.
     */
    private void ensurePhotoPermission() {
        if ("pro".equals("pro")) {
            if (PermissionHelper.requestStoragePermission(this, 901)) {
                showPhotos();
            }
        }
    }

    /**
     * Hides both photo views first so a slot with no attachment stays hidden, then loads each
     * attachment in list order, passing its index.
     */
    private void showPhotos() {
        this.photo1View.setVisibility(View.GONE);
        this.photo2View.setVisibility(View.GONE);
        int index = 0;
        for (ImageAttachment photo : this.photos) {
            loadPhoto(index, photo.getImagePath(this));
            index++;
        }
    }

    /**
     * The receivers are registered once in onCreate and removed in onDestroy, so updates are noted
     * while the activity is stopped too. The data receiver flags a refresh only when the broadcast
     * CREDITCARDID matches this transaction's card; with card 3 shown, an update for card 5 is
     * ignored. The currency receiver flags one for every broadcast, and neither touches the views.
     */
    private void registerReceivers() {
        this.dataUpdateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int cardId = intent.getIntExtra("net.gallelix.managecreditcardinstantly.CREDITCARDID", -1);
                if (cardId == transaction.cardId) {
                    needsRefresh = true;
                }
            }
        };
        registerReceiver(dataUpdateReceiver, new IntentFilter(
                "net.gallelix.managecreditcardinstantly.custombroadcast.DATAUPDATED"));
        this.currencyReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ViewTransactionActivity.this.needsRefresh = true;
            }
        };
        registerReceiver(currencyReceiver, new IntentFilter(
                "net.gallelix.managecreditcardinstantly.custombroadcast.CURRENCYSYMBOLUPDATED"));
    }

    /**
     * Nulling each field after unregistering keeps a second call from unregistering the same
     * receiver again.
     */
    private void unregisterReceivers() {
        if (this.dataUpdateReceiver != null) {
            unregisterReceiver(this.dataUpdateReceiver);
            this.dataUpdateReceiver = null;
        }
        if (this.currencyReceiver != null) {
            unregisterReceiver(this.currencyReceiver);
            this.currencyReceiver = null;
        }
    }

    /**
     * Hands the photos list to the framework across a configuration change; onCreate reads it back
     * through getLastCustomNonConfigurationInstance.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        return this.photos;
    }

    /**
     * Reverses any shared element transition before finishing, the same way the up action closes
     * the screen.
     */
    @Override
    public void onBackPressed() {
        supportFinishAfterTransition();
    }

    /**
     * Order matters: the layout must exist before bindViews, the transaction must be loaded before
     * refresh, and the receivers are added last, after the views are first filled.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The retained photo list is only read back when the activity is being recreated.
        if (savedInstanceState != null) {
            try {
                this.photos = (List<ImageAttachment>)getLastCustomNonConfigurationInstance();
            } catch (NullPointerException ex) {
                //ignore
            }
        }
        setContentView(R.layout.activity_view_transaction);
        loadTransaction();
        setupToolbar();
        bindViews();
        refresh(false);
        registerReceivers();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No menu is inflated without a transaction, so the delete, edit, copy and view-card
        // actions cannot be reached then; true is still returned.
        if (this.transaction != null) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.activity_view_transaction, menu);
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
            case android.R.id.home:
                supportFinishAfterTransition();
                return true;
            // Delete asks for confirmation first. Only when TransactionActions.deleteTransaction
            // returns true is the DATAUPDATED broadcast sent with the card id, letting listeners
            // for that card refresh, and then the activity closes. Cancel just dismisses the
            // dialog.
            case R.id.action_delete:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(getString(R.string.message_confirm_delete_transaction))
                        .setPositiveButton(getString(R.string.action_delete),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (TransactionActions.deleteTransaction(ViewTransactionActivity.this,
                                                ViewTransactionActivity.this.transaction)) {
                                            Intent dataUpdated = new Intent(
                                                    "net.gallelix.managecreditcardinstantly.custombroadcast.DATAUPDATED");
                                            dataUpdated.putExtra("net.gallelix.managecreditcardinstantly.CREDITCARDID",
                                                    ViewTransactionActivity.this.transaction.cardId);
                                            sendBroadcast(dataUpdated);
                                            supportFinishAfterTransition();
                                        }
                                    }
                                })
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });
                builder.create().show();
                return true;
            // Opens the editor for this transaction id with request code 103.
            case R.id.action_edit:
                intent = new Intent(ViewTransactionActivity.this, AddUpdateTransactionActivity.class);
                intent.putExtra("net.gallelix.managecreditcardinstantly.TRANSACTIONID",
                        transaction.transactionId);
                startActivityForResult(intent, 103);
                return true;
            case R.id.action_view_credit_card:
                intent = new Intent(this, ViewCreditCardActivity.class);
                intent.putExtra("net.gallelix.managecreditcardinstantly.CREDITCARDID",
                        this.transaction.cardId);
                startActivity(intent);
                return true;
            // Making a copy is handed to TransactionActions.copyTransaction with the current
            // transaction.
            case R.id.action_make_a_copy:
                TransactionActions.copyTransaction(this, this.transaction);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Only request code 901 is handled: a granted first result draws the photos, and an empty or
     * denied result shows the permission-denied toast.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
                case 901:
                    showPhotos();
                    break;
            }
        } else {
            switch (requestCode) {
                case 901:
                    Toast.makeText(this, R.string.message_write_permission_denied, Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    }

    /**
     * Reloads from the manager only when a receiver flagged a change since the last refresh, so an
     * ordinary resume does no work.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (this.needsRefresh) {
            refresh(true);
        }
    }
}
