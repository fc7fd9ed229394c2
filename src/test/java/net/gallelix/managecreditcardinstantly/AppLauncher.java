/*
 * Runs the nested Robolectric class MainScreen from a plain main method through JUnitCore, and
 * main turns the JUnit result into the process exit code. MainScreen saves one card through
 * CreditCardManager before it builds MainActivity, so the list has a row to show. It then walks
 * the decor view tree to print what is on screen, and draws that same tree into a PNG.
 */
package net.gallelix.managecreditcardinstantly;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.gallelix.managecreditcardinstantly.data.CreditCard;
import net.gallelix.managecreditcardinstantly.data.CreditCardManager;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app in its host, Robolectric: DefaultApplication from the manifest, MainActivity through the
 * activity controller, after adding one example card (the sandbox starts with an empty database). Prints
 * the texts the main screen shows and writes target/main-screen.png.
 * A launcher, not a test: surefire does not pick it up.
 */
public class AppLauncher {

    /**
     * The exit code is 0 only when JUnit reports success, and each failure's stack trace goes to
     * standard error first.
     */
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(MainScreen.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * Native graphics mode is what lets draw below put real pixels into the bitmap.
     */
    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class MainScreen {
        @Test
        public void show() throws Exception {
            CreditCard card = new CreditCard();
            card.name = "Example card";
            card.setCardType(RuntimeEnvironment.getApplication(), "Visa");
            card.setCreditLimit("5000");
            card.statementDay = "15";
            card.dueDay = "5";
            card.expiryMonth = "12";
            card.expiryYear = "2030";
            // The card is saved before setup() runs onCreate, which is where the list adapter is
            // created.
            CreditCardManager.getInstance().saveCard(card);
            // setup() runs create, start and resume and shows the window, so the decor view is
            // laid out and has a size when the bitmap is made.
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
            View root = activity.getWindow().getDecorView();
            printTexts(root);
            // createBitmap throws if the width or height is zero, so this needs the laid-out size.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // The path is relative to the working directory, and the stream fails to open if the
            // target folder does not exist.
            File png = new File("target/main-screen.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                // PNG is lossless, so the quality argument of 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screenshot: " + png.getAbsolutePath());
        }

        /**
         * Walks the tree depth first and skips a hidden view together with its whole subtree. A
         * TextView prints its text, or its hint when the text is empty, and prints nothing when
         * both are empty or the hint is null.
         */
        private static void printTexts(View view) {
            if (view.getVisibility() != View.VISIBLE) return;
            if (view instanceof TextView) {
                TextView text = (TextView) view;
                CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
                if (shown != null && shown.length() > 0) System.out.println(shown);
            }
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
            }
        }
    }
}
