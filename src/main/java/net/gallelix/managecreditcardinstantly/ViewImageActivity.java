/*
 * Displays an image file full screen, with its path taken from the launching intent, and lets a
 * tap on the image switch between an immersive view and visible bars. hideUi and showUi flip the
 * uiVisible flag and schedule the second half of the change on a shared Handler 300 ms later. Each
 * of them first cancels the opposite pending task, so fast taps do not leave both halves applied.
 * The share item hands the same path to a chooser as a JPEG stream.
 */
package net.gallelix.managecreditcardinstantly;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.FileProvider;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import java.io.File;

/**
 * Full-screen activity that shows and hides the system UI (i.e.
 * status bar and navigation/system bar) with user interaction.
 */
public class ViewImageActivity extends AppCompatActivity {
    private ImageView fullscreenImage;
    private View rootView;
    private String imagePath;
    private final Handler handler = new Handler();
    /**
     * This runnable applies the fullscreen, hide-navigation and sticky-immersive flags, which hide
     * the system bars; hideUi posts it after hiding the action bar.
     */
    private final Runnable hideSystemUiRunnable = new Runnable() {
        @Override
        @SuppressLint("InlinedApi")
        public void run() {
                    rootView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    );
        }
    };
    private boolean uiVisible;
    /**
     * Posted by showUi as the second half of showing the UI, after the system bar flags have been
     * relaxed.
     */
    private final Runnable showActionBarRunnable = new Runnable() {
        @Override
        public void run() {
            ActionBar actionBar = ViewImageActivity.this.getSupportActionBar();
            if (actionBar != null) {
                actionBar.show();
            }
        }
    };
    private final Runnable hideUiRunnable = new Runnable() {
        @Override
        public void run() {
            hideUi();
        }
    };
    private final View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            return false;
        }
    };

    private void loadImage() {
        Bitmap bitmap;
        // A null path or a file that does not exist falls back to the bundled placeholder image.
        if ((imagePath != null) && new File(imagePath).exists()) {
            bitmap = BitmapFactory.decodeFile(imagePath);
            fullscreenImage.setImageBitmap(bitmap);
        }
        else
            fullscreenImage.setImageResource(R.drawable.default_placeholder);
    }

    /**
     * uiVisible tracks the requested state rather than the applied one, so a second tap inside the
     * 300 ms window reverses the first.
     */
    private void toggleUi() {
        if (uiVisible) {
            hideUi();
        }
        else {
            showUi();
        }
    }

    private void hideUi() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
           actionBar.hide();
        uiVisible = false;
        // Cancelling a pending show task keeps a quick hide after a show from bringing the action
        // bar back once the delay ends.
        handler.removeCallbacks(showActionBarRunnable);
        handler.postDelayed(hideSystemUiRunnable, 300);
    }

    @SuppressLint("InlinedApi")
    private void showUi() {
        // Shows the system bars by removing all the flags
        // except for the ones that make the content appear under the system bars.
        rootView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        uiVisible = true;
        // Cancelling the pending task that sets the immersive flags keeps a quick show after a
        // hide from hiding the bars again once the delay ends.
        handler.removeCallbacks(hideSystemUiRunnable);
        handler.postDelayed(showActionBarRunnable, 300);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_view_image);
        // The screen starts in the visible state, so the first tap hides the UI.
        uiVisible = true;
        rootView = findViewById(R.id.main_layout);
        fullscreenImage = findViewById(R.id.fullscreen_content);

        // Set up the user interaction to manually show or hide the system UI.
        fullscreenImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        toggleUi();
                    }
        });

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
        }

        Intent intent = getIntent();
        imagePath = intent.getStringExtra("net.gallelix.managecreditcardinstantly.IMAGEPATH");
        loadImage();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_view_image, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                supportFinishAfterTransition();
                return true;
            case R.id.action_share:
                // Without a path there is no file to share.
                if (imagePath == null) return true;
                Intent pictureIntent = new Intent(Intent.ACTION_SEND);
                pictureIntent.setType("image/jpeg");
                Uri pictureFileUri = FileProvider.getUriForFile(this, "net.gallelix.managecreditcardinstantly.fileprovider", new File(imagePath));
                pictureIntent.putExtra(Intent.EXTRA_STREAM, pictureFileUri);
                pictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(Intent.createChooser(pictureIntent,
                        getString(R.string.label_share_using)));
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }
}
