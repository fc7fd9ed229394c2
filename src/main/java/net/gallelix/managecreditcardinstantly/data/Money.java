/*
 * Holds an amount as a long count of hundredths and converts it between text and that count.
 * Parsing accepts a dot or a comma as the decimal mark and pads to two decimals. Formatting reads
 * static currency settings that loadCurrencyPrefs fills from the default SharedPreferences, so it
 * must run before symbol-bearing output is produced; until then currencySymbol is null.
 */
package net.gallelix.managecreditcardinstantly.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.text.DecimalFormat;

public class Money {
    public static String currencySymbol;
    public static boolean spaceBetween;
    public static boolean symbolAfterAmount;
    private long amountInCents;

    public Money() {
        this.setCents(0);
    }

    public Money(long cents) {
        this.setCents(cents);
    }

    public Money(String string) {
        this.setAmount(string);
    }

    public static void loadCurrencyPrefs(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults are "$", placed before the amount with no space.
        currencySymbol = sharedPreferences.getString("CurrencySymbol","$");
        symbolAfterAmount = sharedPreferences.getBoolean("pref_key_currency_symbol_after_amount",false);
        spaceBetween = sharedPreferences.getBoolean("pref_key_currency_space_in_between", false);
    }

    public long getCents() {
        return this.amountInCents;
    }

    /**
     * plain: "0.00" pattern with no grouping, symbol or sign. Otherwise grouped digits with
     * the symbol placed by preference and a leading "-" for negatives. A ".00" ending is dropped
     * in both, e.g. 150000 cents gives "$1,500".
     */
    public String format(boolean plain, boolean noSymbol) {
        long absAmount = Math.abs(this.amountInCents);
        if (plain) {
            // Fixed "0.00" pattern with no grouping, e.g. 150000 gives "1500.00" and 1250 gives
            // "12.50".
            String amount = new DecimalFormat("0.00").format(absAmount / 100.0);
            if (amount.endsWith("00")) {
                // Cuts the last three characters, which are the decimal mark and its two zeros, so
                // "1500.00" becomes "1500".
                amount = amount.substring(0, amount.length() - 3);
            }
            return amount;
        }

        DecimalFormat decimalFormat = new DecimalFormat();
        decimalFormat.setMinimumFractionDigits(2);
        decimalFormat.setMaximumFractionDigits(2);
        String amount = decimalFormat.format((absAmount / 100.0));
        if (amount.endsWith("00")) {
            amount = amount.substring(0, amount.length() - 3);
        }

        // Example: with symbol "€" placed after the amount and spaced, 1250 gives "12.50 €"; with
        // noSymbol set, the amount is returned bare.
        String result = !noSymbol ? ((!symbolAfterAmount ? currencySymbol + (spaceBetween ? " " : "") : "") + amount + (symbolAfterAmount ? (spaceBetween ? " " : "") + currencySymbol : "")) : amount;

        StringBuilder sb = new StringBuilder();
        // The sign goes before the symbol, e.g. -500 gives "-$5".
        if (amountInCents < 0) {
          sb.append("-");
        }
        return sb.append(result).toString();
    }

    public void setCents(long cents) {
        this.amountInCents = cents;
    }

    public void setAmount(String amount) {
        // Text is trimmed and a comma becomes a dot, so "12,5" and "12.5" parse the same.
        String text = amount.trim().replace(",", ".");
        int index = text.indexOf(".");
        if (index == -1) {
            text = text + ".00";
        } else if (index == text.length() - 1) {
            text = text + "00";
        } else if (index == text.length() - 2) {
            text = text + "0";
        }
        // After padding, the dot is removed: "12" gives 1200, "12.5" gives 1250 and "0.05" gives
        // 5; non-numeric text makes Long.parseLong throw.
        this.amountInCents = Long.parseLong(text.replace(".", ""));
    }
}
