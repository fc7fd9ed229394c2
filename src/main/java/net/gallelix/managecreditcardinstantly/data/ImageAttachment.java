package net.gallelix.managecreditcardinstantly.data;

import android.content.Context;
import android.widget.Toast;

import java.io.File;

import net.gallelix.managecreditcardinstantly.R;
import net.gallelix.managecreditcardinstantly.utils.FileManager;

/**
 * Holds at most one pending image path and one saved file name; pendingPath wins for display.
 */
public class ImageAttachment {
    private String pendingPath;
    private String savedName;

    public ImageAttachment(String path, boolean isPermanent) {
        if (isPermanent) {
            this.savedName = path;
        } else {
            this.pendingPath = path;
        }
    }

    public String getImagePath(Context context) {
        return this.pendingPath != null ? this.pendingPath : FileManager.getImagePath(context, this.savedName);
    }

    public boolean hasSavedImage() {
        return this.savedName != null;
    }

    /**
     * Replaces the saved image with a compressed copy of the pending one. The old file is deleted
     * first, so a failed save leaves no image and returns "". The pending source is deleted and
     * forgotten either way, so a later commit keeps the saved image.
     */
    public String commitImage(Context context) {
        if (this.pendingPath != null && !this.pendingPath.isEmpty()) {
            FileManager.deleteNamedFile(context, this.savedName);
            this.savedName = null;
            File file = new File(this.pendingPath);
            File result = FileManager.saveCompressedImage(context, file);
            if (result != null) {
                this.savedName = result.getName();
            } else {
                Toast.makeText(context, R.string.message_save_image_fail, Toast.LENGTH_SHORT).show();
            }
            file.delete();
            this.pendingPath = null;
        }
        return this.savedName == null ? "" : this.savedName;
    }

    public void discard() {
        if (this.pendingPath != null && !this.pendingPath.isEmpty()) {
            File file = new File(this.pendingPath);
            if (file.exists()) {
                file.delete();
            }
            this.pendingPath = null;
        }
    }

    public void deleteSavedImage(Context context) {
        if (this.savedName != null) {
            FileManager.deleteNamedFile(context, this.savedName);
        }
    }
}
