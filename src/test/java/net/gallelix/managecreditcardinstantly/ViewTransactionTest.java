/*
 * Checks the single-transaction viewer, the full screen image view and the viewer's menu against
 * one stored transaction with a receipt photo. viewPhotoShareEditCardDelete runs in a fixed order:
 * the fields shown, then the photo held back until the storage permission result, then the full
 * screen view and its share intent, then the card and edit menu items. It ends with a confirmed
 * delete that removes both the transaction and its photo.
 * deletedElsewhereClosesAndNoPathSharesNothing shows the viewer closing after a data-change
 * broadcast for a transaction that is gone, and the image view sharing nothing when it has no
 * path.
 */
package net.gallelix.managecreditcardinstantly;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import net.gallelix.managecreditcardinstantly.data.CreditCard;
import net.gallelix.managecreditcardinstantly.data.CreditCardManager;
import net.gallelix.managecreditcardinstantly.data.Transaction;
import net.gallelix.managecreditcardinstantly.utils.FileManager;

import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;

/** Job 6: one transaction in ViewTransactionActivity, its photo in ViewImageActivity, and its menu. */
public class ViewTransactionTest extends AppTestBase {
    static final String P = TransactionJobsTest.P;
    /**
     * The two storage permissions passed with each permission result below.
     */
    static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};

    @Test
    public void viewPhotoShareEditCardDelete() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        CreditCard card = TransactionJobsTest.addCard("Visa", "15");
        // The photo is written straight into the app's image storage under a fixed name, so the
        // transaction can point at it without an editor commit.
        File photo = new File(FileManager.getImagePath(app, "receipt.jpg"));
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // -4250 cents shows as -$42.50.
        Transaction t = TransactionListTest.add(card, "Dining", 3, 2, -4250);
        CreditCardManager manager = CreditCardManager.getInstance();
        // The id is read from the stored list, which holds only this transaction, and set on t so
        // updateTransaction targets the stored row.
        int id = t.transactionId = manager.getTransactions(null, 0).get(0).transactionId;
        t.notes = "Refund";
        // 999999 installments show as label_indefinite, and the edit below must keep this count.
        t.installmentCount = 999999;
        t.imageFileName = "receipt.jpg";
        manager.updateTransaction(t);

        ActivityController<ViewTransactionActivity> controller = Robolectric.buildActivity(ViewTransactionActivity.class,
                new Intent(app, ViewTransactionActivity.class).putExtra(P + "TRANSACTIONID", id)).setup();
        ViewTransactionActivity viewer = controller.get();
        assertEquals("-$42.50", text(viewer, R.id.transaction_amount));
        assertEquals("Visa", text(viewer, R.id.transaction_credit_card_value));
        assertEquals(app.getString(R.string.category_dining), text(viewer, R.id.transaction_category_value));
        assertEquals(app.getString(R.string.label_indefinite), text(viewer, R.id.repetition_value));
        assertEquals("Refund", text(viewer, R.id.transaction_notes_value));

        // the photo waits for the storage permission; a refusal only tells so
        ImageView photoView = viewer.findViewById(R.id.image_photo_1);
        // The photo stays hidden until a permission result arrives.
        assertEquals(View.GONE, photoView.getVisibility());
        // A refusal only shows message_write_permission_denied; the photo does not appear until
        // the grant that follows.
        viewer.onRequestPermissionsResult(901, STORAGE, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(app.getString(R.string.message_write_permission_denied), ShadowToast.getTextOfLatestToast());
        shadowOf(app).grantPermissions(STORAGE);
        viewer.onRequestPermissionsResult(901, STORAGE, new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // The photo loads off the main thread, and clicking it starts ViewImageActivity with the
        // file's absolute path as IMAGEPATH.
        TransactionJobsTest.waitVisible(photoView).performClick();

        // full screen, then shared
        Intent open = shadowOf(viewer).getNextStartedActivity();
        assertEquals(photo.getAbsolutePath(), open.getStringExtra(P + "IMAGEPATH"));
        ViewImageActivity image = Robolectric.buildActivity(ViewImageActivity.class, open).setup().get();
        assertTrue(((ImageView) image.findViewById(R.id.fullscreen_content)).getDrawable() instanceof BitmapDrawable);
        shadowOf(image).clickMenuItem(R.id.action_share);
        // The started intent carries the ACTION_SEND intent in EXTRA_INTENT, the way a chooser
        // intent does.
        Intent send = shadowOf(image).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The stream URI, sent with read permission granted, opens through the content resolver
        // and yields the photo's exact bytes.
        try (InputStream stream = app.getContentResolver().openInputStream((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM))) {
            assertArrayEquals(Files.readAllBytes(photo.toPath()), IOUtils.toByteArray(stream));
        }

        shadowOf(viewer).clickMenuItem(R.id.action_view_credit_card);
        Intent viewCard = shadowOf(viewer).getNextStartedActivity();
        assertEquals(ViewCreditCardActivity.class.getName(), viewCard.getComponent().getClassName());
        // View card starts ViewCreditCardActivity with the card's id as CREDITCARDID.
        assertEquals(card.cardId, viewCard.getIntExtra(P + "CREDITCARDID", -1));

        // edit: the editor saves and the viewer shows the change on its return
        shadowOf(viewer).clickMenuItem(R.id.action_edit);
        AddUpdateTransactionActivity editor = Robolectric.buildActivity(AddUpdateTransactionActivity.class,
                shadowOf(viewer).getNextStartedActivity()).setup().get();
        ((EditText) editor.findViewById(R.id.input_transaction_amount)).setText("40");
        // Only the amount text changes and the credit box is left alone, so the sign stays: 40
        // becomes -4000 cents, shown as -$40.
        shadowOf(editor).clickMenuItem(R.id.action_save);
        shadowOf(Looper.getMainLooper()).idle();
        // Pausing and resuming makes the viewer reload the edited transaction.
        controller.pause().resume();
        assertEquals("-$40", text(viewer, R.id.transaction_amount));
        // The indefinite installment count survives an edit that does not touch it.
        assertEquals(999999, manager.getTransaction(id).installmentCount);

        // delete: confirmed, the transaction and its photo go and the screen closes
        shadowOf(viewer).clickMenuItem(R.id.action_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(manager.getTransaction(id));
        // The confirmed delete removes the photo file as well as the record.
        assertFalse(photo.exists());
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void deletedElsewhereClosesAndNoPathSharesNothing() {
        CreditCard card = TransactionJobsTest.addCard("Visa", "15");
        TransactionListTest.add(card, "Dining", 3, 2, 1000);
        CreditCardManager manager = CreditCardManager.getInstance();
        Transaction t = manager.getTransactions(null, 0).get(0);
        ActivityController<ViewTransactionActivity> controller = Robolectric.buildActivity(ViewTransactionActivity.class,
                new Intent(app, ViewTransactionActivity.class).putExtra(P + "TRANSACTIONID", t.transactionId)).setup();
        // deleted from the transaction list, which tells the other screens
        controller.pause();
        // Deleting while paused and then sending DATAUPDATED with the card id mirrors a delete
        // made from the transaction list.
        manager.deleteTransaction(t);
        app.sendBroadcast(new Intent(P + "custombroadcast.DATAUPDATED").putExtra(P + "CREDITCARDID", card.cardId));
        shadowOf(Looper.getMainLooper()).idle();
        controller.resume();
        // On resume the viewer finds its transaction gone and finishes.
        assertTrue(controller.get().isFinishing());

        // the full screen view opened without a path shows the placeholder and shares nothing
        ViewImageActivity image = Robolectric.buildActivity(ViewImageActivity.class).setup().get();
        // Built with no intent extras, the image view has no path, so share starts no activity.
        shadowOf(image).clickMenuItem(R.id.action_share);
        assertNull(shadowOf(image).getNextStartedActivity());
    }

    /**
     * Reads a TextView's current text as a String.
     */
    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
