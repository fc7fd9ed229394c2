/*
 * Stand-in for haibison.android.lockpattern.LockPatternActivity from the lock pattern library,
 * which no registry serves. A small screen built in code: nine buttons in a 3x3 grid that the user
 * taps in order, then Confirm. The creator takes the pattern twice, stores it when auto-save is on
 * (AlpSettings.Security) and returns RESULT_OK when both match, RESULT_FAILED when they don't. The
 * comparator returns RESULT_OK when the tapped pattern equals the stored one and RESULT_FAILED after
 * MAX_TRIES wrong tries. In stealth mode (AlpSettings.Display) tapped buttons get no mark. Back
 * returns RESULT_CANCELED.
 */
package haibison.android.lockpattern;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import haibison.android.lockpattern.utils.AlpSettings;

import java.util.ArrayList;
import java.util.List;

public class LockPatternActivity extends Activity {
    /**
     * Returned when the two created patterns differ or the comparator ran out of tries.
     */
    public static final int RESULT_FAILED = 2;

    static final String ACTION_CREATE_PATTERN = "haibison.android.lockpattern.CREATE_PATTERN";
    static final String ACTION_COMPARE_PATTERN = "haibison.android.lockpattern.COMPARE_PATTERN";
    static final int MAX_TRIES = 3;

    private final List<Integer> tapped = new ArrayList<>();
    private final Button[] cells = new Button[9];
    private TextView message;
    private boolean creating;
    private boolean stealthMode;
    /**
     * The creator's first pattern, null until it is confirmed once.
     */
    private String firstPattern;
    private int wrongTries;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        creating = ACTION_CREATE_PATTERN.equals(getIntent().getAction());
        stealthMode = AlpSettings.Display.isStealthMode(this);

        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setPadding(padding, padding, padding, padding);

        message = new TextView(this);
        message.setGravity(Gravity.CENTER);
        message.setPadding(0, 0, 0, padding);
        message.setText(creating ? "Tap a pattern, then Confirm" : "Tap your pattern, then Confirm");
        root.addView(message);

        int cellSize = (int) (72 * getResources().getDisplayMetrics().density);
        for (int row = 0; row < 3; row++) {
            LinearLayout rowLayout = new LinearLayout(this);
            rowLayout.setOrientation(LinearLayout.HORIZONTAL);
            for (int column = 0; column < 3; column++) {
                final int index = row * 3 + column;
                Button cell = new Button(this);
                cell.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onCellTapped(index);
                    }
                });
                cells[index] = cell;
                rowLayout.addView(cell, new LinearLayout.LayoutParams(cellSize, cellSize));
            }
            root.addView(rowLayout);
        }

        Button confirm = new Button(this);
        confirm.setText(android.R.string.ok);
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onConfirm();
            }
        });
        root.addView(confirm);

        setContentView(root);
    }

    /**
     * Each cell counts once per pattern; outside stealth mode it shows its place in the order.
     */
    private void onCellTapped(int index) {
        if (tapped.contains(index)) {
            return;
        }
        tapped.add(index);
        if (!stealthMode) {
            cells[index].setText(String.valueOf(tapped.size()));
        }
    }

    private void onConfirm() {
        if (tapped.isEmpty()) {
            return;
        }
        String pattern = patternString();
        clearPattern();
        if (creating) {
            if (firstPattern == null) {
                firstPattern = pattern;
                message.setText("Tap the same pattern again, then Confirm");
                return;
            }
            if (!firstPattern.equals(pattern)) {
                finishWith(RESULT_FAILED);
                return;
            }
            if (AlpSettings.Security.isAutoSavePattern(this)) {
                AlpSettings.Security.setPattern(this, pattern.toCharArray());
            }
            finishWith(RESULT_OK);
        } else {
            char[] stored = AlpSettings.Security.getPattern(this);
            if (stored != null && new String(stored).equals(pattern)) {
                finishWith(RESULT_OK);
                return;
            }
            wrongTries++;
            if (wrongTries >= MAX_TRIES) {
                finishWith(RESULT_FAILED);
            } else {
                message.setText("Wrong pattern, " + (MAX_TRIES - wrongTries) + " tries left");
            }
        }
    }

    /**
     * The tapped cell indices joined by commas, such as "0,4,8".
     */
    private String patternString() {
        StringBuilder pattern = new StringBuilder();
        for (int index : tapped) {
            if (pattern.length() > 0) {
                pattern.append(',');
            }
            pattern.append(index);
        }
        return pattern.toString();
    }

    private void clearPattern() {
        tapped.clear();
        for (Button cell : cells) {
            cell.setText("");
        }
    }

    private void finishWith(int resultCode) {
        setResult(resultCode);
        finish();
    }

    public static class IntentBuilder {
        private final Context context;
        private final String action;

        private IntentBuilder(Context context, String action) {
            this.context = context;
            this.action = action;
        }

        public static IntentBuilder newPatternCreator(Context context) {
            return new IntentBuilder(context, ACTION_CREATE_PATTERN);
        }

        public static IntentBuilder newPatternComparator(Context context) {
            return new IntentBuilder(context, ACTION_COMPARE_PATTERN);
        }

        public void startForResult(Activity activity, int requestCode) {
            Intent intent = new Intent(context, LockPatternActivity.class);
            intent.setAction(action);
            activity.startActivityForResult(intent, requestCode);
        }
    }
}
