/*
 * Manages the app's image files and its single database file. saveCompressedImage picks a fresh
 * timestamped path under an external Pictures folder, then rescales and re-encodes the source
 * there as a JPEG that follows its EXIF rotation. It then tells the media scanner about the new
 * file; deleteFile and deleteNamedFile undo this by removing the file and its media entry. The
 * database helpers restore, export, share or delete CreditCard.db in the app's database directory
 * and return a user-facing message, empty on success. Directory lookups need external storage to
 * be mounted; otherwise they show a toast and yield null.
 */
package net.gallelix.managecreditcardinstantly.utils;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.io.FileUtils;

import net.gallelix.managecreditcardinstantly.R;
import net.gallelix.managecreditcardinstantly.data.CreditCardDatabase;

public class FileManager {
    /**
     * Returns the new JPEG, or null when no directory is available or nothing was written; success
     * is judged by whether the destination file exists afterward, not by the boolean from
     * compressImageFile.
     */
    public static File saveCompressedImage(Context context, File src) {
        File dst = FileManager.newImageFile(context);
        if (dst != null) {
            FileManager.compressImageFile(src, dst, 85);
            if (dst.exists()) {
                FileManager.scanMediaFile(context, dst);
                return dst;
            }
        }
        return null;
    }
    /**
     * Reads the bounds first and picks a target size capped at 1632 px on the long side. It then
     * decodes a subsampled bitmap, scales it onto a canvas of the target size, rotates it per EXIF
     * and writes a JPEG at the given quality; it returns false on decode, memory, EXIF or open
     * failures.
     */
    private static boolean compressImageFile(File src, File dst, int quality) {
        String srcFilename = src.getAbsolutePath();
        BitmapFactory.Options options = new BitmapFactory.Options();
        // This pass only fills outWidth and outHeight and allocates no pixels, so the target size
        // can be planned before the full decode.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(srcFilename, options);

        int height = options.outHeight;
        int width = options.outWidth;
        float ratio = width / (float) height;

        int maxSize = 1632;
        // Keeps the aspect ratio while capping the longer side: 4000x3000 (ratio 1.33) becomes
        // 1632x1224, 3000x4000 becomes 1224x1632, and a square over the cap becomes 1632x1632.
        // Images within the cap keep their size.
        if (height > maxSize || width > maxSize) {
            if (ratio < 1) {
                width = (int) (maxSize / (float) height * width);
                height = maxSize;
            }
            else if (ratio > 1) {
                height = (int) (maxSize / (float) width * height);
                width = maxSize;
            }
            else {
                width = height = maxSize;
            }
        }

        // outWidth and outHeight still hold the full source size here, from the bounds-only pass;
        // for 4000x3000 scaled to 1632x1224 the sample size comes out as 2.
        options.inSampleSize = FileManager.calculateInSampleSize(options, width, height);
        options.inJustDecodeBounds = false;

        options.inPurgeable = true;
        options.inInputShareable = true;
        options.inTempStorage = new byte[16 * 1024];

        Bitmap srcBmp = null;
        try {
            // After this full decode, outWidth and outHeight describe the subsampled bitmap, and
            // the scale factors below rely on that.
            srcBmp = BitmapFactory.decodeFile(srcFilename, options);
        }
        catch (OutOfMemoryError e) {
            e.printStackTrace();
            return false;
        }
        // A file that is no image, or a truncated one, decodes to null.
        if (srcBmp == null) {
            return false;
        }

        Bitmap dstBmp = null;
        try {
            dstBmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }
        catch (OutOfMemoryError e) {
            e.printStackTrace();
            return false;
        }

        // This is the remaining scale from the subsampled bitmap to the target; a 2000x1500 decode
        // going to 1632x1224 gives 0.816 on both axes.
        float ratioX = width / (float) options.outWidth;
        float ratioY = height / (float) options.outHeight;
        float canvasX = width / 2.0f;
        float canvasY = height / 2.0f;

        Matrix m = new Matrix();
        // The source is drawn centred on the canvas centre and scaled about that same point, so
        // the scaled image exactly fills the target bitmap.
        m.setScale(ratioX, ratioY, canvasX, canvasY);

        Canvas canvas = new Canvas(dstBmp);
        canvas.setMatrix(m);

        float left = canvasX - srcBmp.getWidth() / 2;
        float top = canvasY - srcBmp.getHeight() / 2;
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

        canvas.drawBitmap(srcBmp, left, top, paint);

        try {
            //get exif info
            ExifInterface exif;
            exif = new ExifInterface(srcFilename);
            // Orientation is read from the source file because the drawn pixels are still
            // unrotated. Any other value, including flips and undefined, leaves the identity
            // matrix and applies no rotation.
            int exifOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
            Log.d("EXIF", "Exif: " + exifOrientation);
            Matrix matrix = new Matrix();
            if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
                matrix.postRotate(90);
                Log.d("EXIF", "Exif: " + exifOrientation);
            } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
                matrix.postRotate(180);
                Log.d("EXIF", "Exif: " + exifOrientation);
            } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
                matrix.postRotate(270);
                Log.d("EXIF", "Exif: " + exifOrientation);
            }
            // With 90 or 270 degrees the width and height swap, so 1632x1224 becomes 1224x1632.
            dstBmp = Bitmap.createBitmap(dstBmp, 0, 0, dstBmp.getWidth(), dstBmp.getHeight(), matrix, true);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        FileOutputStream out = null;
        String dstFilename = dst.getAbsolutePath();
        try {
            out = new FileOutputStream(dstFilename);
            dstBmp.compress(Bitmap.CompressFormat.JPEG, quality, out);
        }
        catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return true;
    }
    /**
     * Takes the smaller of the rounded height and width ratios, then applies the pixel-count cap.
     * For 4000x3000 to 1632x1224 both ratios are round(2.45) = 2; 12,000,000 / 4 = 3,000,000 is
     * under the 3,995,136 cap, so 2 is kept.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // Images within the target keep 1, and the loop cannot raise it then, because their pixel
        // count is already under the cap.
        if (height > reqHeight || width > reqWidth) {
            final int heightRatio = Math.round((float) height / (float) reqHeight);
            final int widthRatio = Math.round((float) width / (float) reqWidth);
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
        }
        final float totalPixels = width * height;
        final float totalRequiredPixelsCap = reqWidth * reqHeight * 2;

        // grow the sample size until the decoded pixel count fits within twice the requested area
        while (totalPixels / (inSampleSize * inSampleSize) > totalRequiredPixelsCap) {
            inSampleSize++;
        }
        return inSampleSize;
    }
    /**
     * Names the file after the current second; if that name is taken it tries _2, then _3 and so
     * on until a free name is found. Returns null when the Pictures directory is unavailable.
     */
    private static File newImageFile(Context context) {
        File dstDir = getPicturesDirectory(context);
        File dst = null;
        if (dstDir != null) {
            String timestamp = getTimestamp();
            dst = new File(dstDir, timestamp + ".jpg");
            for (int i = 2; dst.exists(); ++i) {
                dst = new File(dstDir, timestamp + "_" + i + ".jpg");
            }
        }
        return dst;
    }
    /**
     * Builds the path without checking that the file exists; it can create the directory as a side
     * effect and returns null when storage is unavailable.
     */
    public static String getImagePath(Context context, String filename) {
        File dir = getPicturesDirectory(context);
        if (dir != null) {
            return dir.getAbsolutePath() + File.separator + filename;
        }
        return null;
    }
    public static String getTimestamp() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
        return dateFormat.format(new Date());
    }
    private static File getPicturesDirectory(Context context) {
        if (isExternalStorageMounted(context)) {
            // The directory sits at the root of shared external storage rather than in an
            // app-specific folder, and it is created on first use.
            File file = new File(Environment.getExternalStorageDirectory().toString() + File.separator + "CreditCardManager" + File.separator + "Pictures");
            if (!file.exists()) {
                // A failed mkdirs is accepted when the directory exists anyway, for example when
                // it was created in between; only a missing directory leads to the toast and null.
                if (!file.mkdirs()) {
                    if (!file.isDirectory()) {
                        Log.e("FileManager", "Image directory not created.");
                        Toast.makeText(context, R.string.message_locate_image_directory_fail, Toast.LENGTH_SHORT).show();
                        return null;
                    }
                }
            }
            return file;
        }
        return null;
    }
    private static boolean isExternalStorageMounted(Context context) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        Log.e("FileManager", "External storage is not mounted.");
        Toast.makeText(context, R.string.message_external_storage_not_mounted, Toast.LENGTH_SHORT).show();
        return false;
    }
    /**
     * Opens the named database through CreditCardDatabase and reports whether it holds at least
     * one card; restoreDatabase uses this to check a candidate file.
     */
    public static Boolean cardExists(Context context, String backupName) {
        CreditCardDatabase db = new CreditCardDatabase(context, backupName);

        if (db.getCards().size() > 0) {
            return true;
        }
        return false;
    }
    /**
     * Copies the picked content into temp.db next to the live database, and overwrites
     * CreditCard.db with it only when that copy holds at least one card. On the normal path the
     * temp file is deleted either way; returns an empty string on success and a message otherwise.
     */
    public static String restoreDatabase(Context context, Uri sourceUri) {
        String errorMessage = "";
        FileInputStream in = null;
        try {
            in = (FileInputStream) context.getContentResolver().openInputStream(sourceUri);
            if (in != null) {
                File tempFile = context.getDatabasePath("temp.db");
                // Staging the data in a separate file leaves CreditCard.db untouched unless the
                // copy proves to hold cards.
                FileUtils.copyInputStreamToFile(in, tempFile);
                if (cardExists(context, "temp.db")) {
                    FileUtils.copyFile(tempFile, context.getDatabasePath("CreditCard.db"));
                    FileUtils.forceDelete(tempFile);
                    in.close();
                } else {
                    FileUtils.forceDelete(tempFile);
                    errorMessage = context.getString(R.string.message_no_data);
                }
            } else {
                errorMessage = context.getString(R.string.message_no_data);
            }
        } catch (FileNotFoundException ex) {
            ex.printStackTrace();
            Log.e("FileManager", "File not found");
            errorMessage = context.getString(R.string.message_file_not_found);
        } catch (IOException e) {
            e.printStackTrace();
            Log.e("FileManager", e.getLocalizedMessage());
            errorMessage = e.getLocalizedMessage();
        } finally {
            if (in != null) {
                try {
                    in.close();
                }
                catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        return errorMessage;
    }
    /**
     * Writes a byte-for-byte copy of CreditCard.db to the chosen destination. A missing database
     * or a null stream yields a message instead of the empty success string.
     */
    public static String exportDatabase(Context context, Uri destinationUri) {
        String errorMessage = "";
        FileOutputStream out = null;
        try {
            out = (FileOutputStream) context.getContentResolver().openOutputStream(destinationUri);
            if (out != null) {
                File databaseFile = context.getDatabasePath("CreditCard.db");
                if (databaseFile.exists()) {
                    FileUtils.copyFile(databaseFile, out);
                } else {
                    errorMessage = context.getString(R.string.message_no_data);
                }
            } else {
                errorMessage = context.getString(R.string.message_write_destination_fail);
            }
        } catch(FileNotFoundException ex) {
            ex.printStackTrace();
            Log.e("FileManager", "File not found");
            errorMessage = context.getString(R.string.message_file_not_found);
        } catch (IOException e) {
            e.printStackTrace();
            Log.e("FileManager", e.getLocalizedMessage());
            errorMessage = e.getLocalizedMessage();
        } finally {
            if (out != null) {
                try {
                    out.close();
                }
                catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        return errorMessage;
    }
    /**
     * Shares a copy of the database. It clears earlier .creditcard files from the cache directory,
     * copies CreditCard.db there under a timestamped name and launches a chooser for ACTION_SEND
     * with request code 30. The context must be an Activity for the cast; any exception, a failed
     * cast included, returns its message.
     */
    public static String backupDatabase(Context context) {
        File dbPath = context.getDatabasePath("CreditCard.db");
        if (dbPath.exists()) {
            try {
                File cacheDir = context.getCacheDir();
                // Only one backup is kept in the cache, so repeated shares don't pile up copies.
                File[] oldFiles = cacheDir.listFiles(new FilenameFilter() {
                    public boolean accept(File dir, String name) {
                        if (name != null) {
                            if (name.endsWith(".creditcard")) {
                                return true;
                            }
                        }
                        return false;
                    }
                });
                if (oldFiles != null) {
                    for (File file : oldFiles) {
                        file.delete();
                    }
                }
                String fileName = FileManager.getTimestamp() + "_v20.creditcard";
                File backupFile = new File(cacheDir, fileName);
                FileUtils.copyFile(dbPath, backupFile);

                // The authority must match a FileProvider registered by the app, or getUriForFile
                // throws; the read grant lets the receiving app open the cache file.
                Uri uri = FileProvider.getUriForFile(context, "net.gallelix.managecreditcardinstantly.fileprovider", backupFile);
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("application/*");
                shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                ((Activity)context).startActivityForResult(Intent.createChooser(shareIntent, context.getString(R.string.pref_backup_title)), 30);
                return "";
            }
            catch (Exception e) {
                e.printStackTrace();
                Log.e("FileManager", e.getLocalizedMessage());
                return e.getLocalizedMessage();
            }
        }
        return context.getString(R.string.message_no_data);
    }
    /**
     * Removes only the CreditCard.db file. It returns an empty string on success, a no-data
     * message when the file is missing and a generic error when delete fails.
     */
    public static String deleteDatabase(Context context) {
        String errorMessage = "";
        File dbPath = context.getDatabasePath("CreditCard.db");
        if (dbPath.exists()) {
            if (!dbPath.delete()) {
                errorMessage = context.getString(R.string.message_unknown_error);
            }
        } else {
            errorMessage = context.getString(R.string.message_no_data);
        }
        return errorMessage;
    }
    /**
     * Returns true whenever the file existed, whatever delete returned. The media store is then
     * updated: before KitKat its row is removed, and from KitKat on the now-missing path is
     * rescanned.
     */
    public static boolean deleteFile(Context context, File file) {
        if (file.exists()) {
            file.delete();

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                ContentResolver contentResolver = context.getContentResolver();
                deleteMediaStoreEntry(contentResolver, file);
            } else {
                scanMediaFile(context, file);
            }
            return true;
        }
        return false;
    }
    public static boolean deleteNamedFile(Context context, String filename) {
        String path = getImagePath(context, filename);
        if (path != null) {
            File file = new File(path);
            return deleteFile(context, file);
        }
        return false;
    }
    /**
     * Deletes MediaStore rows whose data column equals the canonical path. When nothing matched
     * and the absolute path differs, for example through a symbolic link, it retries with the
     * absolute path.
     */
    private static void deleteMediaStoreEntry(ContentResolver contentResolver, File file) {
        String canonicalPath;
        try {
            canonicalPath = file.getCanonicalPath();
        } catch (IOException e) {
            canonicalPath = file.getAbsolutePath();
        }

        final Uri fileUri = MediaStore.Files.getContentUri("external");
        int numDeleted = contentResolver.delete(fileUri, MediaStore.MediaColumns.DATA + "=?", new String[] {canonicalPath});
        if (numDeleted == 0) {
            final String absolutePath = file.getAbsolutePath();
            if (!absolutePath.equals(canonicalPath)) {
                contentResolver.delete(fileUri, MediaStore.MediaColumns.DATA + "=?", new String[]{ absolutePath });
            }
        }
    }
    /**
     * Before KitKat it connects to the scanner directly and logs when the scan finishes; from
     * KitKat on it sends the scan-file broadcast with a file Uri.
     */
    private static void scanMediaFile(Context context, File file) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        public void onScanCompleted(String path, Uri uri) {
                            Log.i("FileManager", "Finished scanning " + path);
                        }
                    });
        } else {
            Uri contentUri = Uri.fromFile(file);
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, contentUri);
            context.sendBroadcast(intent);
        }
    }
}
