/*
 * Runs the form for adding a card transaction or editing an existing one, and stores the result
 * through CreditCardManager. onCreate reads the intent first, because the toolbar and the field
 * values depend on whether an existing transaction was found or a new one was prefilled from
 * extras. The form is then built, and save() validates it, fills the transaction and sends a
 * data-updated broadcast. Up to two photos, from the camera or the gallery, are kept as
 * ImageAttachment objects and drawn into two slots with Glide. The photo list survives
 * configuration changes as the retained instance, and the camera output path survives through the
 * saved-state bundle.
 */
package net.gallelix.managecreditcardinstantly;

import android.animation.Animator;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.kbeanie.multipicker.api.CacheLocation;
import com.kbeanie.multipicker.api.CameraImagePicker;
import com.kbeanie.multipicker.api.ImagePicker;
import com.kbeanie.multipicker.api.Picker;
import com.kbeanie.multipicker.api.callbacks.ImagePickerCallback;
import com.kbeanie.multipicker.api.entity.ChosenImage;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.gallelix.managecreditcardinstantly.data.Category;
import net.gallelix.managecreditcardinstantly.data.CreditCard;
import net.gallelix.managecreditcardinstantly.data.CreditCardManager;
import net.gallelix.managecreditcardinstantly.data.ImageAttachment;
import net.gallelix.managecreditcardinstantly.data.Transaction;
import net.gallelix.managecreditcardinstantly.utils.FloatingLabelCurrencyInput;
import net.gallelix.managecreditcardinstantly.utils.FloatingLabelDatePicker;
import net.gallelix.managecreditcardinstantly.utils.FloatingLabelSpinner;
import net.gallelix.managecreditcardinstantly.utils.PermissionHelper;

public class AddUpdateTransactionActivity extends AppCompatActivity {

    /**
     * Both request codes are the picker library's own codes, so onActivityResult can tell which
     * picker a returned result belongs to.
     */
    private static final int RC_TAKE_IMAGE = Picker.PICK_IMAGE_CAMERA;
    private static final int RC_SELECT_IMAGE_FROM_GALLERY = Picker.PICK_IMAGE_DEVICE;
    /**
     * The two permission codes choose the step taken after the grant: 901 redraws the photos and
     * 902 opens the photo source dialog.
     */
    private static final int PERMISSION_WRITE_STORAGE = 901;
    private static final int PERMISSION_WRITE_STORAGE_ADD_PHOTO = 902;
    private NestedScrollView scrollView;
    private TextInputLayout creditCardLayout;
    private TextInputLayout amountLayout;
    private TextInputLayout categoryLayout;
    private TextInputLayout dateLayout;
    private View repetitionLayout;
    private View photoContainer;
    private EditText notesInput;
    private FloatingLabelCurrencyInput amountInput;
    private FloatingLabelDatePicker dateInput;
    private FloatingLabelSpinner creditCardSpinner;
    private FloatingLabelSpinner categorySpinner;
    private FloatingLabelSpinner repetitionSpinner;
    private CheckBox isCreditCheckBox;
    private ImageButton addPhotoButton;
    private RelativeLayout photo1Container;
    private RelativeLayout photo2Container;
    private ImageView photo1View;
    private ImageView photo2View;
    private ImageButton removePhoto1Button;
    private ImageButton removePhoto2Button;
    /**
     * Set only when the intent id resolves to a stored transaction; a transaction prefilled from
     * extras is still added, not updated.
     */
    private boolean isUpdate;
    private boolean hasAmountExtra;
    private int creditCardId;
    private Transaction transaction;
    /**
     * Null until photos are loaded from the transaction or one is picked; list index 0 is drawn in
     * the first slot and index 1 in the second.
     */
    private List<ImageAttachment> photos;
    private ImagePicker imagePicker;
    private CameraImagePicker cameraPicker;
    /**
     * Kept in the saved-state bundle so the camera picker can be rebuilt with the same target if
     * the activity is recreated while the camera is open.
     */
    private String cameraOutputPath;
    /**
     * Saved attachments the user removed; their files are deleted only after a successful save.
     */
    private List<ImageAttachment> removedPhotos = new ArrayList<>();
    /**
     * One option set is shared by every photo load: a 420 by 420 center crop, with a placeholder
     * while loading.
     */
    private RequestOptions requestOptions = new RequestOptions()
            .override(420, 420)
            .centerCrop()
            .placeholder(R.drawable.default_placeholder);

    /**
     * Discards each attachment on the cancel paths (home button and confirmed back press);
     * removedPhotos is left alone, so saved files are not deleted.
     */
    private void releasePhotos() {
        if (photos != null) {
            for (ImageAttachment attachment : photos) {
                attachment.discard();
            }
        }
    }

    /**
     * Matches on the localized display name, since that is what the category spinner holds. Any
     * text that matches no category name, such as the extra item appended in populateSpinners
     * unless a category shows the same name, yields a fresh Category.
     */
    private Category findCategory(String displayedName) {
        Category category = null;
        List<Category> categories = CreditCardManager.getInstance().getCategories();
        for (Category cat : categories) {
            if (cat.getName(this).equals(displayedName)) {
                category = cat;
                break;
            }
        }
        if (category == null) {
            category = new Category();
        }
        return category;
    }

    /**
     * Position 0 selects the first slot and any other position the second; the slot is made
     * visible before the load starts.
     */
    private void loadPhoto(int position, String imagePath) {
        final RelativeLayout slotContainer = position == 0 ? photo1Container : photo2Container;
        final ImageView imageView = position == 0 ? photo1View : photo2View;
        final ImageButton removePhotoButton = position == 0 ? removePhoto1Button : removePhoto2Button;
        slotContainer.setVisibility(View.VISIBLE);
        // A null path becomes empty so the File constructor does not throw. A missing file is
        // passed to Glide as a null model, which Glide reports as a failed load.
        if (imagePath == null) imagePath = "";

        try {
            File file = new File(imagePath);
            Glide.with(this)
                    .load(file.exists() ? file : null)
                    .apply(requestOptions)
                    .listener(new RequestListener<Drawable>() {
                        // The remove button appears whether the load fails or succeeds, so a photo
                        // whose file is gone can still be removed. Returning false leaves Glide's
                        // own handling of the result in place.
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            removePhotoButton.setVisibility(View.VISIBLE);
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            removePhotoButton.setVisibility(View.VISIBLE);
                            return false;
                        }
                    })
                    .into(imageView);
        } catch (IllegalArgumentException ex) {
            // Do nothing
        }
    }

    /**
     * Trims the text first, so input made only of whitespace counts as empty. On valid input the
     * error is cleared and switched off, which removes a message left by an earlier failed save.
     */
    private boolean validateRequired(EditText field, TextInputLayout fieldLayout) {
        String value = field.getText().toString().trim();
        if (value.isEmpty()) {
            fieldLayout.setErrorEnabled(true);
            fieldLayout.setError("* " + getString(R.string.message_required));
            return false;
        }
        fieldLayout.setError(null);
        fieldLayout.setErrorEnabled(false);
        return true;
    }

    /**
     * Chooses between update and add by isUpdate alone, so a transaction built from prefill extras
     * is added as new.
     */
    private boolean saveTransaction(Transaction transaction) {
        return isUpdate
                ? CreditCardManager.getInstance().updateTransaction(transaction)
                : CreditCardManager.getInstance().addTransaction(transaction);
    }

    /**
     * A non-null path reinitializes the picker to the file the camera was told to write; this is
     * needed when the activity was recreated between launching the camera and getting its result.
     */
    private void initCameraPicker(String outputPath) {
        cameraPicker = new CameraImagePicker(this);
        if (outputPath != null) {
            cameraPicker.reinitialize(outputPath);
        }
        cameraPicker.setImagePickerCallback(createPickerCallback());
        cameraPicker.shouldGenerateMetadata(false);
        cameraPicker.shouldGenerateThumbnails(false);
        cameraPicker.setCacheLocation(CacheLocation.EXTERNAL_CACHE_DIR);
    }

    /**
     * An out-of-range position is ignored. The photo leaves the list before the fade starts, and
     * refreshPhotos at the end of the fade redraws the rest from slot 0. For example, removing
     * slot 0 of two photos moves the former second photo into the first slot.
     */
    private void removePhoto(final int position) {
        if (photos == null || photos.size() <= position) return;
        final RelativeLayout slotContainer = position == 0 ? photo1Container : photo2Container;
        final ImageButton removePhotoButton = position == 0 ? removePhoto1Button : removePhoto2Button;
        removePhotoButton.setVisibility(View.GONE);
        ImageAttachment attachment = photos.get(position);
        // A saved image is only queued here, so cancelling the form keeps the file the stored
        // transaction still names; an image never saved is discarded at once.
        if (attachment.hasSavedImage()) {
            removedPhotos.add(attachment);
        } else {
            attachment.discard();
        }
        photos.remove(position);
        slotContainer.animate()
                .alpha(0f)
                .setInterpolator(new AccelerateInterpolator())
                .setDuration(400)
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        refreshPhotos();
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                })
                .start();
    }

    /**
     * An id of -1 means add mode. An id that resolves to nothing also falls back to add mode, with
     * the card taken from the card extra.
     */
    private void readIntent() {
        Intent intent = getIntent();
        int transactionId = intent.getIntExtra("net.gallelix.managecreditcardinstantly.TRANSACTIONID", -1);
        if (transactionId != -1) {
            transaction = CreditCardManager.getInstance().getTransaction(transactionId);
        }
        if (transaction != null) {
            isUpdate = true;
        }
        // In update mode, transaction is non-null here, so cardId can be read from it.
        creditCardId = isUpdate
                ? transaction.cardId
                : intent.getIntExtra("net.gallelix.managecreditcardinstantly.CREDITCARDID", -1);
        // Prefill extras are read only in add mode. A transaction is built if any of amount,
        // category, date or notes is present. The amount defaults to 0, and a date of -1 marks it
        // as not given, which populateFields checks.
        if (!isUpdate) {
            hasAmountExtra = intent.hasExtra("net.gallelix.managecreditcardinstantly.TRANSACTIONAMOUNT");
            long amount = intent.getLongExtra("net.gallelix.managecreditcardinstantly.TRANSACTIONAMOUNT", 0);
            String category = intent.getStringExtra("net.gallelix.managecreditcardinstantly.TRANSACTIONCATEGORY");
            long date = intent.getLongExtra("net.gallelix.managecreditcardinstantly.TRANSACTIONDATE", -1);
            String notes = intent.getStringExtra("net.gallelix.managecreditcardinstantly.TRANSACTIONCATENOTES");
            if (hasAmountExtra || category != null || date != -1 || notes != null) {
                transaction = new Transaction();
                transaction.amount = amount;
                transaction.category = new Category();
                transaction.category.name = category;
                transaction.date = date;
                transaction.notes = notes;
                // installmentCount is set only when the extra exists, so otherwise it keeps the
                // value of a new Transaction.
                if (intent.hasExtra("net.gallelix.managecreditcardinstantly.REPETITION")) {
                    transaction.installmentCount = intent.getIntExtra("net.gallelix.managecreditcardinstantly.REPETITION", 0);
                }
            }
        }
    }

    /**
     * Must run after readIntent, because the title is swapped only in update mode. The up arrow is
     * shown as a close icon, and its press is handled as the home item in onOptionsItemSelected.
     */
    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_close_white);
            if (isUpdate) {
                actionBar.setTitle(R.string.title_activity_update_transaction);
            }
        }
    }

    /**
     * Looks up every view that the later steps use, so it must run before populateSpinners and
     * populateFields.
     */
    private void bindViews() {
        scrollView = findViewById(R.id.add_update_scrollview);
        creditCardLayout = findViewById(R.id.input_transaction_credit_card_layout);
        amountLayout = findViewById(R.id.input_transaction_amount_layout);
        categoryLayout = findViewById(R.id.input_transaction_category_layout);
        dateLayout = findViewById(R.id.input_transaction_date_layout);
        repetitionLayout = findViewById(R.id.input_repetition_layout);
        photoContainer = findViewById(R.id.container_photo);
        creditCardSpinner = findViewById(R.id.input_transaction_credit_card);
        isCreditCheckBox = findViewById(R.id.checkbox_is_credit);
        amountInput = findViewById(R.id.input_transaction_amount);
        categorySpinner = findViewById(R.id.input_transaction_category);
        dateInput = findViewById(R.id.input_transaction_date);
        notesInput = findViewById(R.id.input_transaction_notes);
        repetitionSpinner = findViewById(R.id.input_repetition);
        addPhotoButton = findViewById(R.id.button_add_photo);
        addPhotoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When storage permission is already granted the dialog opens now; otherwise it
                // opens from onRequestPermissionsResult once the request with code 902 is granted.
                if (PermissionHelper.requestStoragePermission(AddUpdateTransactionActivity.this, PERMISSION_WRITE_STORAGE_ADD_PHOTO)) {
                    showPhotoSourceDialog();
                }
            }
        });
        photo1Container = findViewById(R.id.container_photo_1);
        photo2Container = findViewById(R.id.container_photo_2);
        photo1View = findViewById(R.id.image_photo_1);
        photo2View = findViewById(R.id.image_photo_2);
        removePhoto1Button = findViewById(R.id.button_remove_photo_1);
        removePhoto1Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removePhoto(0);
            }
        });
        removePhoto2Button = findViewById(R.id.button_remove_photo_2);
        removePhoto2Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removePhoto(1);
            }
        });

        if (!"pro".equals("pro")) {
            repetitionLayout.setVisibility(View.GONE);
            photoContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Card names are added in getCards order; save depends on this, because it maps the spinner
     * position back through getCardAt. The localized Other category is appended last.
     */
    private void populateSpinners() {
        List<CreditCard> creditCards = CreditCardManager.getInstance().getCards();
        List<String> creditCardItems = new ArrayList<>();
        for (CreditCard creditCard : creditCards) {
            creditCardItems.add(creditCard.getDisplayName());
        }
        List<Category> categories = CreditCardManager.getInstance().getCategories();
        List<String> categoryItems = new ArrayList<>();
        for (Category category : categories) {
            categoryItems.add(category.getName(this));
        }
        categoryItems.add(getString(R.string.category_other));
        // The repetition list holds None at index 0, Indefinite at index 1, then 2 through 999,
        // for 1000 items; save parses the numeric entries back with Integer.parseInt.
        List<String> repetitionItems = new ArrayList<>();
        repetitionItems.add(getString(R.string.label_none));
        repetitionItems.add(getString(R.string.label_indefinite));
        for (int i = 2; i <= 999; i++) {
            repetitionItems.add(String.valueOf(i));
        }
        creditCardSpinner.setItems(creditCardItems);
        categorySpinner.setItems(categoryItems);
        repetitionSpinner.setItems(repetitionItems);
    }

    /**
     * Defaults of None and Other are set first so that values from the transaction can override
     * them.
     */
    private void populateFields() {
        repetitionSpinner.setText(getString(R.string.label_none));
        categorySpinner.setText(Category.localize(this, "Other"));
        if (transaction != null) {
            // The amount is shown only when editing or when the amount extra was given, so a
            // prefill without an amount leaves the field empty instead of showing zero.
            if (isUpdate || hasAmountExtra) amountInput.setText(transaction.formatAmount(true));
            if (transaction.category.name != null) categorySpinner.setText(transaction.category.getName(this));
            if (transaction.date != -1) dateInput.setTime(transaction.date);
            if (transaction.notes != null) notesInput.setText(transaction.notes);
            // 999999 is the value save writes for Indefinite; zero or negative counts leave None
            // selected.
            if (transaction.installmentCount == 999999) {
                repetitionSpinner.setText(getString(R.string.label_indefinite));
            } else if (transaction.installmentCount > 0) {
                repetitionSpinner.setText(String.valueOf(transaction.installmentCount));
            }
            // A negative amount is shown by ticking the credit box; formatAmount(true) is expected
            // to give the field text that save negates again when the box is ticked.
            if (transaction.amount < 0) isCreditCheckBox.setChecked(true);
            else isCreditCheckBox.setChecked(false);

            // The stored names are split only when photos is still null, so a list kept across a
            // configuration change is not replaced. The comma-separated format is the one save
            // writes, and true marks each entry as an already saved image.
            if (photos == null && transaction.imageFileName != null) {
                photos = new ArrayList<>();
                String[] paths = transaction.imageFileName.split(",");
                for (String path : paths) {
                    photos.add(new ImageAttachment(path, true));
                }
            }
        }
        if (photos != null) {
            refreshPhotos();
        }

        // With exactly one card it is selected no matter which id came in; otherwise the index is
        // looked up by id. When no index is found, the spinner is left empty and validation flags
        // it on save.
        int cardIndex = CreditCardManager.getInstance().getCardCount() == 1
                ? 0
                : CreditCardManager.getInstance().indexOfCard(creditCardId);
        if (cardIndex != -1) {
            creditCardSpinner.setPosition(cardIndex);
            amountInput.requestFocus();
            // The keyboard is requested when there is no transaction or its amount is zero or
            // negative, which includes credit amounts.
            if (transaction == null || transaction.amount <= 0) {
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            }
        }
    }

    /**
     * All four checks run before the results are combined, so every empty field shows its error on
     * the same save attempt.
     */
    private boolean validateInputs() {
        boolean amountValid = validateRequired(amountInput, amountLayout);
        boolean categoryValid = validateRequired(categorySpinner, categoryLayout);
        boolean dateValid = validateRequired(dateInput, dateLayout);
        boolean cardValid = validateRequired(creditCardSpinner, creditCardLayout);
        return amountValid && categoryValid && dateValid && cardValid;
    }

/**
 * Reuses the loaded or prefilled transaction object when there is one, so fields that this form
 * does not set keep their values.
 */
private void save() {
    if (validateInputs()) {

        if (transaction == null) {
            transaction = new Transaction();
        }
        // The card is looked up by spinner position. This assumes the spinner items stay in the
        // same order as getCards().
        int cardIdx = creditCardSpinner.getPosition();
        final CreditCard card = CreditCardManager.getInstance().getCardAt(cardIdx);
        transaction.cardId = card.cardId;
        transaction.date = dateInput.getTimeInMillis();
        transaction.notes = notesInput.getText().toString().trim();

        // Maps the spinner text back to a count: None gives 0, Indefinite gives 999999, and any
        // other text is parsed, so "12" gives 12.
        String repetition = repetitionSpinner.getText().toString().trim();
        if (repetition.equals(getString(R.string.label_none))) {
            transaction.installmentCount = 0;
        } else if (repetition.equals(getString(R.string.label_indefinite))) {
            transaction.installmentCount = 999999;
        } else {
            transaction.installmentCount = Integer.parseInt(repetition);
        }

        String amount = amountInput.getText().toString().trim();
        // A credit is stored as a negative amount: with the box ticked, "25.00" becomes "-25.00"
        // before setAmount parses it.
        if (isCreditCheckBox.isChecked()) amount = "-" + amount;
        transaction.setAmount(amount);

        String category = categorySpinner.getText().toString().trim();
        transaction.category = findCategory(category);

        // Null photos means photos were never loaded or picked, so imageFileName keeps its current
        // value. An emptied list clears it. Otherwise each attachment is committed and the
        // returned paths are joined, for example "a.jpg,b.jpg".
        if (photos != null) {
            if (photos.size() > 0) {
                List<String> paths = new ArrayList<>();
                for (ImageAttachment attachment : photos) {
                    paths.add(attachment.commitImage(this));
                }
                transaction.imageFileName = TextUtils.join(",", paths);
            } else {
                transaction.imageFileName = null;
            }
        }

        if (saveTransaction(transaction)) {
            // Removed saved photos are deleted only once the transaction no longer names them.
            for (final ImageAttachment attachment : removedPhotos) {
                attachment.deleteSavedImage(this);
            }
            Toast.makeText(
                    this,
                    isUpdate
                            ? R.string.message_update_transaction_success
                            : R.string.message_add_transaction_success,
                    Toast.LENGTH_SHORT).show();
            // The broadcast carries the card id so that listeners know which card's data changed.
            Intent intent = new Intent("net.gallelix.managecreditcardinstantly.custombroadcast.DATAUPDATED");
            intent.putExtra("net.gallelix.managecreditcardinstantly.CREDITCARDID", transaction.cardId);
            sendBroadcast(intent);
            finish();
        } else {
            Toast.makeText(
                    this,
                    isUpdate
                            ? R.string.message_update_transaction_fail
                            : R.string.message_add_transaction_fail,
                    Toast.LENGTH_SHORT).show();
        }
    }
}
	
	/**
	 * Item 0 starts the camera and item 1 the gallery. The add button is disabled only after a
	 * choice is made, and the picker callback or a cancelled result enables it again.
	 */
	private void showPhotoSourceDialog() {
        String[] items = {
                getString(R.string.label_take_from_camera),
                getString(R.string.label_select_from_gallery)
        };
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_item, items);
        new AlertDialog.Builder(this)
                .setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        addPhotoButton.setEnabled(false);
                        if (which == 0) pickFromCamera();
                        else pickFromGallery();
                    }
                })
                .show();
    }
	
	/**
	 * Redraws the photos at once when permission is already held; otherwise the redraw happens in
	 * onRequestPermissionsResult under code 901.
	 */
	private void checkStoragePermission() {
        if (!"pro".equals("pro")) {
            return;
        }
        if (PermissionHelper.requestStoragePermission(
                this,
                PERMISSION_WRITE_STORAGE
        )) {
            refreshPhotos();
        }
    }

    /**
     * Resets both slots to hidden, hides both remove buttons and sets alpha back to 1, undoing the
     * fade from removePhoto, before loadPhoto shows one slot per photo. photos must be non-null
     * here. The add button stays visible while fewer than two photos are drawn.
     */
    private void refreshPhotos() {
        photo1Container.setVisibility(View.GONE);
        photo2Container.setVisibility(View.GONE);
        photo1Container.setAlpha(1);
        photo2Container.setAlpha(1);
        removePhoto1Button.setVisibility(View.GONE);
        removePhoto2Button.setVisibility(View.GONE);
        int position = 0;
        for (ImageAttachment photo : photos) {
            loadPhoto(position, photo.getImagePath(this));
            position++;
        }
        if (position < 2) {
            addPhotoButton.setVisibility(View.VISIBLE);
        } else {
            addPhotoButton.setVisibility(View.GONE);
        }
    }

    /**
     * A fresh picker is created for each capture, and the returned target path is stored so
     * onActivityResult can rebuild the picker after a recreation.
     */
    private void pickFromCamera() {
        initCameraPicker(null);
        cameraOutputPath = cameraPicker.pickImage();
    }

    /**
     * Uses the same settings as the camera picker: no metadata, no thumbnails, and the external
     * cache directory.
     */
    private void initGalleryPicker() {
        imagePicker = new ImagePicker(this);
        imagePicker.setImagePickerCallback(createPickerCallback());
        imagePicker.shouldGenerateMetadata(false);
        imagePicker.shouldGenerateThumbnails(false);
        imagePicker.setCacheLocation(CacheLocation.EXTERNAL_CACHE_DIR);
    }

    private void pickFromGallery() {
        initGalleryPicker();
        imagePicker.pickImage();
    }

    /**
     * Only a result of exactly one image is accepted; the new attachment is marked as not yet
     * saved, so removing or cancelling discards it rather than queuing a deletion. The add button
     * is enabled again on every outcome.
     */
    private ImagePickerCallback createPickerCallback() {
        return new ImagePickerCallback() {
            @Override
            public void onImagesChosen(List<ChosenImage> images) {
                if (images != null && images.size() == 1) {
                    ChosenImage image = images.get(0);
                    if (photos == null) photos = new ArrayList<>();
                    photos.add(new ImageAttachment(image.getOriginalPath(), false));
                    refreshPhotos();
                } else {
                    Toast.makeText(AddUpdateTransactionActivity.this, R.string.message_retrieve_image_fail, Toast.LENGTH_LONG).show();
                }
                addPhotoButton.setEnabled(true);
            }

            @Override
            public void onError(String message) {
                Toast.makeText(AddUpdateTransactionActivity.this, message, Toast.LENGTH_LONG).show();
                addPhotoButton.setEnabled(true);
            }
        };
    }

    /**
     * Hands the current photo list object to the activity that replaces this one after a
     * configuration change; onCreate reads it back.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        return photos;
    }

    /**
     * Either picker may be null if the activity was recreated while the camera or gallery was
     * open, so it is rebuilt before submit; the camera picker needs the saved output path. Results
     * with other request codes are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {

            if (requestCode == RC_TAKE_IMAGE) {
                if (cameraPicker == null) {
                    initCameraPicker(cameraOutputPath);
                }
                cameraPicker.submit(data);
                return;
            }

            if (requestCode == RC_SELECT_IMAGE_FROM_GALLERY) {
                if (imagePicker == null) {
                    initGalleryPicker();
                }
                imagePicker.submit(data);
                return;
            }

        } else if (resultCode == RESULT_CANCELED) {

            // A cancelled pick only enables the add button again, which showPhotoSourceDialog had
            // disabled.
            if (requestCode == RC_TAKE_IMAGE || requestCode == RC_SELECT_IMAGE_FROM_GALLERY) {
                addPhotoButton.setEnabled(true);
                return;
            }

        }
    }

    /**
     * Asks for confirmation instead of calling super. OK discards unsaved attachments and closes;
     * Cancel leaves the form as it is.
     */
    @Override
    public void onBackPressed() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.message_discard_current_progress))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        releasePhotos();
                        finish();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * A non-null bundle marks a recreation: the retained photo list and the camera path are
     * restored before the views are built. readIntent must run before setupToolbar and
     * populateFields, and bindViews before both populate steps.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            // Restore state
            try {
                // The retained object is the list returned by
                // onRetainCustomNonConfigurationInstance; the cast is unchecked.
                photos = (List<ImageAttachment>) getLastCustomNonConfigurationInstance();
            } catch (NullPointerException ex) {
                // do nothing
            }
            cameraOutputPath = savedInstanceState.getString("CameraOutputPath", null);
        }

        setContentView(R.layout.activity_add_update_transaction);
        readIntent();
        setupToolbar();
        bindViews();
        populateSpinners();
        populateFields();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_add_update, menu);
        return true;
    }

    /**
     * Save stays on the screen if validation or storage fails. Home discards unsaved photos and
     * closes without the confirmation that a back press shows.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {

            case R.id.action_save:
                save();
                return true;

            case android.R.id.home:
                releasePhotos();
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Only delegates to the superclass.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    /**
     * An empty result array is treated as a denial. A grant runs the step tied to the request
     * code; a denial gives a short toast for 901 and a dialog that must be dismissed for 902.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

            switch (requestCode) {
                case PERMISSION_WRITE_STORAGE:
                    refreshPhotos();
                    break;
                case PERMISSION_WRITE_STORAGE_ADD_PHOTO:
                    showPhotoSourceDialog();
                    break;
            }

        } else {

            switch (requestCode) {
                case PERMISSION_WRITE_STORAGE:
                    Toast.makeText(this, R.string.message_write_permission_denied, Toast.LENGTH_SHORT).show();
                    break;
                case PERMISSION_WRITE_STORAGE_ADD_PHOTO:
                    new AlertDialog.Builder(AddUpdateTransactionActivity.this)
                            .setMessage(R.string.message_write_permission_denied)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .show();
                    break;
            }

        }
    }

    /**
     * Save custom values into the bundle
     *
     * @param outState Bundle in which to place your saved state.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Stores null when no capture was started; onCreate reads it back with null as the
        // default.
        outState.putString("CameraOutputPath", cameraOutputPath);
        super.onSaveInstanceState(outState);
    }
}
