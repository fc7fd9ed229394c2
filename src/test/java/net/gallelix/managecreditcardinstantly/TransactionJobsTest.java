/*
 * Drives the transaction editor end to end under Robolectric and checks what reaches
 * CreditCardManager and the image store. addEditCopyWithPhoto runs one chain in order, with each
 * step reading back ids saved by the step before: a card from addCard, a failed empty save, a
 * filled save with a picked JPEG, a copy made from the viewer, then an edit of the first
 * transaction. committedPhotoStaysAndUndecodablePhotoFails calls ImageAttachment.commitImage
 * directly, once for repeated commits and once for bytes that do not decode. addCard, P and
 * waitVisible are package-visible, and the list and viewer tests reuse them.
 */
package net.gallelix.managecreditcardinstantly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.widget.EditText;

import net.gallelix.managecreditcardinstantly.data.CreditCard;
import net.gallelix.managecreditcardinstantly.data.CreditCardManager;
import net.gallelix.managecreditcardinstantly.data.ImageAttachment;
import net.gallelix.managecreditcardinstantly.data.Transaction;
import net.gallelix.managecreditcardinstantly.utils.FileManager;
import net.gallelix.managecreditcardinstantly.utils.FloatingLabelSpinner;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

/** Job 4: add, edit and copy a transaction in AddUpdateTransactionActivity, with a photo from the gallery. */
public class TransactionJobsTest extends AppTestBase {
    /**
     * Prefix joined to extra keys such as CREDITCARDID and TRANSACTIONID and to broadcast actions;
     * ViewTransactionTest reuses it.
     */
    static final String P = "net.gallelix.managecreditcardinstantly.";

    /**
     * Saves a Visa card with the given name and statement day, then reads the card list back so
     * the returned object is the stored one, carrying its cardId. If several cards share the name,
     * the last one listed wins. If none matches, the unsaved object is returned.
     */
    static CreditCard addCard(String name, String statementDay) {
        CreditCard card = new CreditCard();
        card.name = name;
        card.cardType = "Visa";
        card.statementDay = statementDay;
        card.dueDay = "5";
        card.expiryMonth = "12";
        card.expiryYear = "2040";
        CreditCardManager manager = CreditCardManager.getInstance();
        manager.saveCard(card);
        // Clearing the cache makes getCards reload from the store, so the card just saved shows up
        // in the loop below.
        manager.clearCardCache();
        for (CreditCard saved : manager.getCards()) {
            if (saved.name.equals(name)) card = saved;
        }
        return card;
    }

    /**
     * Runs the editor through the full setup cycle so its views and options menu are ready for
     * clicks.
     */
    private AddUpdateTransactionActivity editor(Intent intent) {
        return Robolectric.buildActivity(AddUpdateTransactionActivity.class, intent).setup().get();
    }

    private static <T extends View> T view(Activity a, int id) {
        return a.findViewById(id);
    }

    @Test
    public void addEditCopyWithPhoto() throws Exception {
        CreditCard card = addCard("Visa Gold", "15");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        CreditCardManager manager = CreditCardManager.getInstance();
        AddUpdateTransactionActivity add = editor(new Intent(app, AddUpdateTransactionActivity.class)
                .putExtra(P + "CREDITCARDID", card.cardId));
        // The card id extra alone prefills the card field with that card's name.
        assertEquals("Visa Gold", ((EditText) view(add, R.id.input_transaction_credit_card)).getText().toString());

        // an empty amount shows its error and saves nothing
        shadowOf(add).clickMenuItem(R.id.action_save);
        assertNotNull(((TextInputLayout) view(add, R.id.input_transaction_amount_layout)).getError());
        assertFalse(add.isFinishing());
        assertTrue(manager.getTransactions(null, 0).isEmpty());

        ((EditText) view(add, R.id.input_transaction_amount)).setText("12.5");
        // Ticking the credit box makes the saved amount negative, so 12.5 is stored as -1250 cents
        // below.
        view(add, R.id.checkbox_is_credit).performClick();
        ((FloatingLabelSpinner) view(add, R.id.input_transaction_category)).setText(getString(R.string.category_dining));
        ((FloatingLabelSpinner) view(add, R.id.input_repetition)).setText("3");
        ((EditText) view(add, R.id.input_transaction_notes)).setText("Lunch");
        view(add, R.id.input_transaction_date).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from zero, so 0 is January; the saved date is later compared
        // with utc(2024, 1, 20), whose month counts from one.
        picker.updateDate(2024, 0, 20);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // a photo picked in the gallery comes back through the picker's result
        File picked = new File(app.getCacheDir(), "picked.jpg");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            // An 8 by 8 bitmap compressed as JPEG makes a small file that decodes as a real image.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        View photo = view(add, R.id.container_photo_1);
        // The result handler is called directly with a file URI for that JPEG, as a picker's
        // result would arrive. The photo is loaded off the main thread, so waitVisible polls until
        // the container shows.
        add.onActivityResult(3111, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        waitVisible(photo);
        shadowOf(add).clickMenuItem(R.id.action_save);
        // Once an amount is given, the save passes validation and the editor finishes.
        assertTrue(add.isFinishing());

        // Takes the id of the only listed transaction and fetches that transaction by id, so every
        // stored field is compared.
        Transaction saved = manager.getTransaction(manager.getTransactions(null, 0).get(0).transactionId);
        assertEquals(-1250, saved.amount);
        assertEquals("Dining", saved.category.name);
        assertEquals(card.cardId, saved.cardId);
        assertEquals("Lunch", saved.notes);
        assertEquals(3, saved.installmentCount);
        assertEquals(TransactionListTest.utc(2024, 1, 20), saved.date);
        // The committed image is kept under its own file name, which FileManager resolves to a
        // path that must exist.
        File stored = new File(FileManager.getImagePath(app, saved.imageFileName));
        assertTrue(stored.exists());

        // make a copy: the editor opened from the viewer's menu saves a second transaction
        ViewTransactionActivity viewer = Robolectric.buildActivity(ViewTransactionActivity.class,
                new Intent(app, ViewTransactionActivity.class).putExtra(P + "TRANSACTIONID", saved.transactionId)).setup().get();
        shadowOf(viewer).clickMenuItem(R.id.action_make_a_copy);
        // The intent that make-a-copy started is read back and used as is to build the editor.
        AddUpdateTransactionActivity copy = editor(shadowOf(viewer).getNextStartedActivity());
        shadowOf(copy).clickMenuItem(R.id.action_save);
        assertTrue(copy.isFinishing());
        // The copy is looked up at the next id, so the test relies on ids being handed out one
        // after another.
        Transaction copied = manager.getTransaction(saved.transactionId + 1);
        assertEquals(-1250, copied.amount);
        assertEquals(3, copied.installmentCount);
        assertEquals("Lunch", copied.notes);
        assertEquals("Dining", copied.category.name);

        // edit: the fields come back, the photo is removed and the amount changed
        AddUpdateTransactionActivity edit = editor(new Intent(app, AddUpdateTransactionActivity.class)
                .putExtra(P + "TRANSACTIONID", saved.transactionId));
        // The stored -1250 cents loads as the unsigned text 12.50 with the credit box ticked. The
        // click below unticks it, so 20 is saved as +2000.
        assertEquals("12.50", ((EditText) view(edit, R.id.input_transaction_amount)).getText().toString());
        waitVisible(view(edit, R.id.button_remove_photo_1)).performClick();
        ((EditText) view(edit, R.id.input_transaction_amount)).setText("20");
        view(edit, R.id.checkbox_is_credit).performClick();
        shadowOf(edit).clickMenuItem(R.id.action_save);
        Transaction edited = manager.getTransaction(saved.transactionId);
        assertEquals(2000, edited.amount);
        // Removing the photo and saving clears imageFileName and deletes the stored file, while
        // the installment count of 3 is kept.
        assertNull(edited.imageFileName);
        assertFalse(stored.exists());
        assertEquals(3, edited.installmentCount);
    }

    /** The picker and the image loader call back from their own threads. */
    static View waitVisible(View view) throws InterruptedException {
        // Polls up to 100 times with 50 ms sleeps, about five seconds in all. Each pass idles the
        // main looper so callbacks posted from other threads get to run. The assertion fails if
        // the view is still not visible at the end.
        for (int i = 0; i < 100 && view.getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(View.VISIBLE, view.getVisibility());
        return view;
    }

    private String getString(int id) {
        return app.getString(id);
    }

    @Test
    public void committedPhotoStaysAndUndecodablePhotoFails() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File picked = new File(app.getCacheDir(), "picked.jpg");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // a second commit, as when saving again after a failed update, keeps the saved image
        ImageAttachment attachment = new ImageAttachment(picked.getAbsolutePath(), false);
        // commitImage stores the picked image and returns the stored file name; afterwards
        // getImagePath resolves to that stored file, not to the picked one.
        String saved = attachment.commitImage(app);
        assertEquals(FileManager.getImagePath(app, saved), attachment.getImagePath(app));
        // A second commit on the same attachment returns the same name, and the stored file is
        // still there.
        assertEquals(saved, attachment.commitImage(app));
        assertTrue(new File(FileManager.getImagePath(app, saved)).exists());

        // a file that is no image is not saved; the decoder gives null for it, as a device's does
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        File text = new File(app.getCacheDir(), "note.jpg");
        // With invalid image data no longer allowed, Robolectric's decoder returns null for these
        // text bytes, just as a device's decoder does.
        Files.write(text.toPath(), "no image".getBytes());
        // commitImage answers an undecodable file with an empty name and a message_save_image_fail
        // toast.
        assertEquals("", new ImageAttachment(text.getAbsolutePath(), false).commitImage(app));
        assertEquals(app.getString(R.string.message_save_image_fail), ShadowToast.getTextOfLatestToast());
    }
}
