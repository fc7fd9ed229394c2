package net.gallelix.managecreditcardinstantly.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.PopupMenu;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.util.List;

import net.gallelix.managecreditcardinstantly.R;

public class FloatingLabelSpinner extends AppCompatEditText {
  /**
   * Set only by setItems and null until then, so setPosition fails before it.
   */
  private List<String> items;
  private int position;
  PopupMenu popupMenu;
  /**
   * Title of the custom entry, filled in by addCustomOption. A picked title equal to it opens the
   * text dialog instead of being shown.
   */
  private String customValue = "";
  OnItemSelectedListener<String> onItemSelectedListener;
  private Context context;

  public FloatingLabelSpinner(Context context) {
    super(context);
    this.context = context;
  }

  public FloatingLabelSpinner(Context context, AttributeSet attrs) {
    super(context, attrs);
    this.context = context;
  }

  public FloatingLabelSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    this.context = context;
  }

  /**
   * Returns false below API 21 or when the drawable can't be loaded, and setupIcon then sets the
   * untinted icon.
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

  private void setupIcon() {
    boolean iconApplied = tintIcon(R.color.colorBlack54);
    if (!iconApplied) {
      setDefaultIcon();
    }
  }

  private void setupMenu() {
    // Each entry's item id is its list index, so getItemId later gives back the index; for
    // example, the third item gets id 2.
    int itemId = 0;
    popupMenu = new PopupMenu(getContext(), this);
    for (String item : items) {
      popupMenu.getMenu().add(Menu.NONE, itemId, Menu.NONE, item);
      itemId++;
    }

    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
      public boolean onMenuItemClick(MenuItem item) {
        position = item.getItemId();

        String itemTitle = item.getTitle().toString();
        // The listener is told before the text changes, and also for the custom entry, where it
        // receives the custom label before any text has been typed.
        if (onItemSelectedListener != null) {
          onItemSelectedListener.onItemSelected(itemTitle, position);
        }

        if (itemTitle.equals(customValue)) {
          showCustomValueDialog();
        } else {
          setText(item.getTitle());
        }
        return true;
      }
    });
  }

  /**
   * The field's current text, trimmed and fully selected, seeds the input so that typing replaces
   * it. The OK handler writes the trimmed input back as the field's text, and the cancel handler
   * leaves the text as is. position is not touched here.
   */
  private void showCustomValueDialog() {
    final EditText input = new EditText(context);
    input.setSingleLine(true);
    input.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
    input.setText(this.getText().toString().trim());
    input.selectAll();

    AlertDialog.Builder builder = new AlertDialog.Builder(context);
    builder.setTitle(R.string.label_enter_custom_value)
      .setView(input)
      .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          setText(input.getText().toString().trim());
        }
      })
      .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
        }
      });

    Dialog dialog = builder.create();
    Window dialogWindow = dialog.getWindow();

    // Asks for the soft keyboard to be visible when the dialog opens, so the user can type at
    // once.
    dialogWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

    dialog.show();
  }

  private void setupFocusListener() {
    setOnFocusChangeListener(new OnFocusChangeListener() {
      @Override
      public void onFocusChange(final View v, boolean hasFocus) {
        // Focus tints the icon with the accent color and hides the keyboard before acting on
        // popupMenu 200 ms later. Losing focus returns the icon to grey.
        if (hasFocus) {
          tintIcon(R.color.colorAccent);

          InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
          imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

          (new Handler()).postDelayed(new Runnable() {
            @Override
            public void run() {
              popupMenu.show();
            }
          }, 200);
        } else {
          tintIcon(R.color.colorBlack54);
        }
      }
    });
  }

  private void setupClickListener() {
    // Needed for taps on a field that already has focus, since the focus listener only runs when
    // focus changes.
    setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        popupMenu.show();
      }
    });
  }

  private void setDefaultIcon() {
    setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_drop_down_black, 0);
  }

  /**
   * Must follow setItems. The entry's id follows the items' ids, while the selection handler tells
   * it apart from the others by comparing titles.
   */
  public void addCustomOption() {
    customValue = context.getString(R.string.label_custom);
    popupMenu.getMenu().add(Menu.NONE, items.size(), Menu.NONE, customValue);
  }

  /**
   * Holds the id of the last picked entry or the index given to setPosition, and is 0 before
   * either.
   */
  public int getPosition() {
    return position;
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    this.setInputType(InputType.TYPE_NULL);
    this.setLongClickable(false);
  }

  /**
   * Each call builds a new popupMenu from the given list and replaces the listeners. A custom
   * option added earlier belongs to the old popupMenu, so addCustomOption has to be called again.
   */
  public void setItems(List<String> items) {
    this.items = items;
    setupIcon();
    setupMenu();
    setupFocusListener();
    setupClickListener();
  }

  public void setOnItemSelectedListener(OnItemSelectedListener<String> onItemSelectedListener) {
    this.onItemSelectedListener = onItemSelectedListener;
  }

  public void setPosition(int position) {
    // Out-of-range indices, negatives included, are ignored and leave text and position unchanged.
    // A valid index sets the text without notifying the listener.
    if (position >= 0 && position < items.size()) {
      this.position = position;
      this.setText(items.get(position));
    }
  }

  public interface OnItemSelectedListener<T> {
    void onItemSelected(T item, int position);
  }
}
