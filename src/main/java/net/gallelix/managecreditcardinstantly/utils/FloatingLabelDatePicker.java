package net.gallelix.managecreditcardinstantly.utils;

import android.app.DatePickerDialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.AppCompatEditText;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;

import java.util.Calendar;

import net.gallelix.managecreditcardinstantly.R;

public class FloatingLabelDatePicker extends AppCompatEditText {
  Calendar calendar;
  Context context;
  DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
    // Only the date fields change, so the cleared time stays at midnight and the equality checks
    // in updateText can still match today or yesterday.
    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
      calendar.set(Calendar.YEAR, year);
      calendar.set(Calendar.MONTH, monthOfYear);
      calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
      updateText();
    }
  };

  public FloatingLabelDatePicker(Context context) {
    super(context);
    init(context);
  }

  public FloatingLabelDatePicker(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(context);
  }

  public FloatingLabelDatePicker(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    init(context);
  }

  private void setupIcon() {
    boolean iconApplied = tintIcon(R.color.colorBlack54);
    if (!iconApplied) {
      setDefaultIcon();
    }
  }

  /**
   * Drawable.setTint needs API 21. The method returns false on older versions or when the drawable
   * can't be loaded, so setupIcon can fall back to the untinted icon.
   */
  private boolean tintIcon(final int color) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      Drawable iconTinted = ResourcesCompat.getDrawable(getContext().getResources(), R.drawable.ic_arrow_drop_down_black, null);
      if (iconTinted != null) {
        iconTinted.setTint(ResourcesCompat.getColor(getContext().getResources(), color, null));
        setCompoundDrawablesWithIntrinsicBounds(null, null, iconTinted, null);
        return true;
      }
    }

    return false;
  }

  private void setupFocusListener() {
    setOnFocusChangeListener(new OnFocusChangeListener() {
      @Override
      public void onFocusChange(final View v, boolean hasFocus) {
        // On gaining focus, the icon takes the accent tint, the soft keyboard is hidden and the
        // dialog opens after a 200 ms delay. Losing focus restores the grey tint.
        if (hasFocus) {
          tintIcon(R.color.colorAccent);

          InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
          imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

          (new Handler()).postDelayed(new Runnable() {
            @Override
            public void run() {
              showDatePicker();
            }
          }, 200);
        } else {
          tintIcon(R.color.colorBlack54);
        }
      }
    });
  }

  private void setupClickListener() {
    // Covers taps on a field that already has focus, where the focus listener does not run again.
    setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        showDatePicker();
      }
    });
  }

  private void showDatePicker() {
    new DatePickerDialog(context, dateSetListener, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
      calendar.get(Calendar.DAY_OF_MONTH)).show();
  }

  private void setDefaultIcon() {
    setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_drop_down_black, 0);
  }

  /**
   * calendar.equals compares the instant and the calendar settings, so a match needs calendar to
   * be a UTC midnight built like today(). Dates from the dialog or from setTime keep that form.
   */
  private void updateText() {
    Calendar today = CalendarUtils.today();
    Calendar yesterday = (Calendar) today.clone();
    yesterday.add(Calendar.DAY_OF_MONTH, -1);

    String date;
    if (calendar.equals(today)) {
      date = context.getString(R.string.message_today);
    } else if (calendar.equals(yesterday)) {
      date = context.getString(R.string.message_yesterday);
    } else {
      date = CalendarUtils.formatDate(calendar);
    }

    setText(date);
  }

  /**
   * Order matters: context and calendar must be set before updateText, and showDatePicker reads
   * both. Calling init again resets the date to today and replaces the listeners.
   */
  public void init(Context context) {
    this.context = context;
    calendar = CalendarUtils.today();
    setupIcon();
    setupFocusListener();
    setupClickListener();
    updateText();
  }

  /**
   * Returns the instant of midnight UTC on the shown date.
   */
  public long getTimeInMillis() {
    return calendar.getTimeInMillis();
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    // TYPE_NULL keeps the keyboard from editing the text, and this is reapplied on every draw.
    this.setInputType(InputType.TYPE_NULL);
    this.setLongClickable(false);
  }

  public void setTime(long time) {
    // calendarFromMillis drops the time of day in UTC, so any time passed in maps to its UTC date.
    calendar = CalendarUtils.calendarFromMillis(time);
    updateText();
  }
}
