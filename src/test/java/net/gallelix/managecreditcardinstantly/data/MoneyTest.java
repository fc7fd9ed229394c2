/*
 * Checks Money's conversion between text and whole cents. Parsing accepts either decimal mark, a
 * sign and blank input, but rejects a currency symbol. format's first flag picks the plain form
 * for the amount field, and its second drops the symbol from the display form. The symbol, its
 * placement and its spacing come from shared preferences that take effect only once
 * Money.loadCurrencyPrefs reads them.
 */
package net.gallelix.managecreditcardinstantly.data;

import android.preference.PreferenceManager;

import net.gallelix.managecreditcardinstantly.AppTestBase;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

public class MoneyTest extends AppTestBase {

    /**
     * Display form, with currency symbol and grouping.
     */
    private static String format(long cents) {
        return new Money(cents).format(false, false);
    }

    @Test
    public void parsesDecimalMarksSignsAndBlanks() {
        // Whole units become cents: "12" gives 1200, and "12.5" or "12,5" gives 1250.
        assertEquals(1200, new Money("12").getCents());
        assertEquals(1250, new Money(" 12.5 ").getCents());
        assertEquals(1250, new Money("12,5").getCents());
        assertEquals(1200, new Money("12.").getCents());
        assertEquals(5, new Money("0.05").getCents());
        assertEquals(-1250, new Money("-12.50").getCents());
        // the card form's optional amount fields (limit, minimum payment, fee) are saved blank
        assertEquals(0, new Money("").getCents());
        assertEquals(0, new Money("  ").getCents());
        // A symbol makes parsing fail with NumberFormatException rather than being stripped.
        try {
            new Money("$12");
            fail("a currency symbol is not a number");
        } catch (NumberFormatException expected) {
        }
    }

    @Test
    public void formatsWithSymbolGroupingAndDroppedZeroCents() {
        // Zero cents are dropped (150000 gives $1,500), other cents show two digits, and the minus
        // sign goes before the symbol.
        assertEquals("$1,500", format(150000));
        assertEquals("$12.50", format(1250));
        assertEquals("-$1,234.56", format(-123456));
        assertEquals("$0", format(0));
        // The second flag drops the symbol but keeps the grouping.
        assertEquals("1,500", new Money(150000).format(false, true));
        // the plain form fills the amount field: no grouping, symbol or sign, and reads back the same
        assertEquals("1500", new Money(150000).format(true, false));
        assertEquals("12.50", new Money(-1250).format(true, false));
        assertEquals("0.05", new Money(5).format(true, false));
        assertEquals(123456, new Money(new Money(123456).format(true, false)).getCents());

        // Settings build on each other: the space stays on when the symbol moves after the amount,
        // and only the last step turns it off; each change needs loadCurrencyPrefs before format
        // sees it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("CurrencySymbol", "€")
                .putBoolean("pref_key_currency_space_in_between", true).commit();
        Money.loadCurrencyPrefs(app);
        assertEquals("€ 12.50", format(1250));
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("pref_key_currency_symbol_after_amount", true).commit();
        Money.loadCurrencyPrefs(app);
        // With the symbol after the amount, the sign stays in front of the number.
        assertEquals("-1,500 €", format(-150000));
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("pref_key_currency_space_in_between", false).commit();
        Money.loadCurrencyPrefs(app);
        assertEquals("12.50€", format(1250));
    }
}
