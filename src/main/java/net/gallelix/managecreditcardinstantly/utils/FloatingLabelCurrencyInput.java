/*
 * Restricts a text field to a number with at most 12 whole digits and 2 decimal digits, accepting
 * '.' or ',' as the separator. Each constructor attaches one text watcher. After every edit, the
 * watcher runs limitDigits on the whole text. Only when that shortens or changes the text does it
 * replace the text and move the cursor to the end.
 */
package net.gallelix.managecreditcardinstantly.utils;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;

public class FloatingLabelCurrencyInput extends AppCompatEditText {
  public FloatingLabelCurrencyInput(Context context) {
    super(context);
    addFormattingWatcher();
  }

  public FloatingLabelCurrencyInput(Context context, AttributeSet attrs) {
    super(context, attrs);
    addFormattingWatcher();
  }

  public FloatingLabelCurrencyInput(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    addFormattingWatcher();
  }

  /**
   * Copies characters until a digit would go past either limit; separators are never counted. The
   * caller must pass a non-empty string because of charAt(0). Example with limits 12 and 2:
   * "1.234" stops at '4' because totalDecimals reaches 3, giving "1.23", while ".5" becomes "0.5".
   */
  private String limitDigits(String number, int wholeCount, int decimalCount) {
    String newNumber = number;

    if (newNumber.charAt(0) == '.' || newNumber.charAt(0) == ',') {
      newNumber = "0" + newNumber;
    }

    String decimalNumber = "";
    boolean addDecimal = false;
    int totalDigits = 0;
    int totalDecimals = 0;
    for (int i = 0, l = newNumber.length(); i < l; i++) {
      char character = newNumber.charAt(i);

      if (character != '.' && character != ',') {
        if (!addDecimal) {
          totalDigits++;
        } else {
          totalDecimals++;
        }
      } else {
        addDecimal = true;
      }

      if (totalDigits > wholeCount) {
        break;
      }

      if (totalDecimals > decimalCount) {
        break;
      }

      decimalNumber += character;
    }

    return decimalNumber;
  }

  private void addFormattingWatcher () {
    this.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
      }

      @Override
      public void afterTextChanged(Editable s) {
        String newValue = FloatingLabelCurrencyInput.this.getText().toString();

        // Needed because limitDigits reads charAt(0), which would throw on an empty string.
        if (newValue.isEmpty()) {
          return;
        }

        String decimalNumber = limitDigits(newValue, 12, 2);

        // set the value only if the formatted value is different from the original one
        if (!decimalNumber.equals(newValue)) {
          // This setText fires the watcher again. On that pass the text already equals its own
          // limited form, so the equality check ends the cycle.
          FloatingLabelCurrencyInput.this.setText((decimalNumber));
          int end = FloatingLabelCurrencyInput.this.getText().length();
          FloatingLabelCurrencyInput.this.setSelection(end);
        }
      }
    });
  }
}
