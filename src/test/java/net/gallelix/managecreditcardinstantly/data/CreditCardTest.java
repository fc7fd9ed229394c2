/*
 * Checks the date rules behind a card's billing, due, expiry and annual-fee state, mostly through
 * CalendarUtils with UTC dates from utc(), plus the card's text formatting and the balance it
 * derives from stored transactions. A month day past a month's end is clamped to that month's last
 * day. The next-day helper counts the given date itself, while the previous-day helper does not.
 * Cards come from card(), unsaved and carrying the "[Free]" waiver; only the last test saves one,
 * so its transactions can be summed.
 */
package net.gallelix.managecreditcardinstantly.data;

import net.gallelix.managecreditcardinstantly.AppTestBase;
import net.gallelix.managecreditcardinstantly.R;
import net.gallelix.managecreditcardinstantly.utils.CalendarUtils;
import net.gallelix.managecreditcardinstantly.utils.ThumbnailLoader;

import org.junit.Test;

import java.util.Calendar;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class CreditCardTest extends AppTestBase {

    /**
     * UTC midnight on a 1-based month date.
     */
    private static Calendar utc(int year, int month, int day) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.clear();
        c.set(year, month - 1, day);
        return c;
    }

    /**
     * Compares the formatted text rather than milliseconds, so only what formatDate prints has to
     * agree.
     */
    private static void assertDate(Calendar expected, Calendar actual) {
        assertEquals(CalendarUtils.formatDate(expected), CalendarUtils.formatDate(actual));
    }

    /**
     * The "[Free]" waiver keeps isAnnualFeeDueSoon false, as the fee test below shows.
     */
    private static CreditCard card(String statementDay, String dueDay) {
        CreditCard card = new CreditCard();
        card.name = "Card";
        card.cardType = "Visa";
        card.statementDay = statementDay;
        card.dueDay = dueDay;
        card.expiryMonth = "01";
        card.expiryYear = "99";
        card.waiverCondition = "[Free]";
        return card;
    }

    @Test
    public void statementDayIsClampedToShortMonthsAndRollsOver() {
        // next statement day, on or after the given date
        assertDate(utc(2023, 2, 28), CalendarUtils.getNextDayOfMonth(31, utc(2023, 2, 20)));
        assertDate(utc(2023, 4, 30), CalendarUtils.getNextDayOfMonth(31, utc(2023, 4, 10)));
        // The given date counts: day 20 on 20 February stays on that day.
        assertDate(utc(2023, 2, 20), CalendarUtils.getNextDayOfMonth(20, utc(2023, 2, 20)));
        assertDate(utc(2023, 3, 10), CalendarUtils.getNextDayOfMonth(10, utc(2023, 2, 20)));
        // From 31 January, January's day 30 has passed, so the result is February's clamped 28.
        assertDate(utc(2023, 2, 28), CalendarUtils.getNextDayOfMonth(30, utc(2023, 1, 31)));
        assertDate(utc(2024, 1, 5), CalendarUtils.getNextDayOfMonth(5, utc(2023, 12, 31)));
        // current statement day, strictly before the given date
        assertDate(utc(2023, 2, 15), CalendarUtils.getPreviousDayOfMonth(15, utc(2023, 3, 15)));
        assertDate(utc(2023, 2, 28), CalendarUtils.getPreviousDayOfMonth(31, utc(2023, 3, 15)));
        // April's clamped day 30 equals the given date, which is not strictly before it, so the
        // result goes back to 31 March.
        assertDate(utc(2023, 3, 31), CalendarUtils.getPreviousDayOfMonth(31, utc(2023, 4, 30)));
        assertDate(utc(2023, 3, 10), CalendarUtils.getPreviousDayOfMonth(10, utc(2023, 3, 15)));
        // Rolls back across the year end.
        assertDate(utc(2022, 12, 20), CalendarUtils.getPreviousDayOfMonth(20, utc(2023, 1, 5)));
        // annual month, strictly after the first of the given month
        assertDate(utc(2024, 5, 1), CalendarUtils.getMonthRelativeTo(5, utc(2024, 3, 1)));
        // The search is strictly after the given month, so March from 1 March 2024 lands a year
        // later.
        assertDate(utc(2025, 3, 1), CalendarUtils.getMonthRelativeTo(3, utc(2024, 3, 1)));
        assertDate(utc(2025, 2, 1), CalendarUtils.getMonthRelativeTo(2, utc(2024, 12, 1)));
        // The day of the given date is kept and clamped, so 31 January lands on 30 April.
        assertDate(utc(2024, 4, 30), CalendarUtils.getMonthRelativeTo(4, utc(2024, 1, 31)));
        // daysBetween is first minus second: 10 - 7 = 3.
        assertEquals(3, CalendarUtils.daysBetween(utc(2023, 3, 10), utc(2023, 3, 7)));
    }

    @Test
    public void farApartDatesOrderNewestFirstAndBlankNamesHaveNoThumbnail() {
        Transaction older = new Transaction(), newer = new Transaction();
        older.category = newer.category = new Category();
        older.date = 0;
        // 30 days is 2,592,000,000 ms, more than Integer.MAX_VALUE (2,147,483,647), so the
        // ordering must hold for a date difference that does not fit in an int; with equal
        // categories, the newer transaction sorts first.
        newer.date = 30L * 86400000L;
        assertTrue(TransactionComparators.byCategoryAndDate.compare(newer, older) < 0);
        assertTrue(TransactionComparators.byCategoryAndDate.compare(older, newer) > 0);
        // Names made only of spaces yield no thumbnail from either loader.
        assertNull(ThumbnailLoader.loadThumbnail("   "));
        assertNull(ThumbnailLoader.loadSmallThumbnail("   "));
    }

    @Test
    public void cardBillingAndDueDatesFollowTheStatementAndDueDays() {
        // 25 - 10 = 15; the other two fit a 30-day wrap when the due day is not after the
        // statement day: 10 - 25 + 30 = 15 and 15 - 15 + 30 = 30.
        assertEquals(15, card("10", "25").getPaymentCycleDays());
        assertEquals(15, card("25", "10").getPaymentCycleDays());
        assertEquals(30, card("15", "15").getPaymentCycleDays());
        Calendar today = CalendarUtils.today();
        // Day 31 exercises clamping, day 1 the start of a month, and today's own day the boundary
        // where the statement falls on today.
        for (CreditCard card : new CreditCard[] {card("31", "5"), card("1", "20"), card(String.valueOf(today.get(Calendar.DAY_OF_MONTH)), "3")}) {
            Calendar next = card.getBillingDate();
            Calendar current = card.getCurrentBillingDate();
            int day = Integer.parseInt(card.statementDay);
            // The billing day is the statement day clamped to that month's length.
            assertEquals(Math.min(day, next.getActualMaximum(Calendar.DAY_OF_MONTH)), next.get(Calendar.DAY_OF_MONTH));
            assertEquals(Math.min(day, current.getActualMaximum(Calendar.DAY_OF_MONTH)), current.get(Calendar.DAY_OF_MONTH));
            // The next billing date is today or later and under 31 days away; the current one is
            // strictly before today and at most 31 days back.
            assertTrue(!next.before(today) && CalendarUtils.daysBetween(next, today) < 31);
            assertTrue(current.before(today) && CalendarUtils.daysBetween(today, current) <= 31);
            // Each due date lies exactly getPaymentCycleDays after its billing date, and
            // getDaysUntilDue counts from today to the next due date.
            assertEquals(card.getPaymentCycleDays(), CalendarUtils.daysBetween(card.getNextDueDate(), next));
            assertEquals(card.getPaymentCycleDays(), CalendarUtils.daysBetween(card.getCurrentDueDate(), current));
            assertEquals(card.getDaysUntilDue(), CalendarUtils.daysBetween(card.getNextDueDate(), today));
        }
        // the statement day that is today is the next billing date, the current one a month back
        CreditCard card = card(String.valueOf(today.get(Calendar.DAY_OF_MONTH)), "3");
        assertDate(today, card.getBillingDate());
        // Months are 0-based, so for a January today (0), the December current billing date gives
        // (11 + 1) % 12 = 0.
        assertEquals(today.get(Calendar.MONTH), (card.getCurrentBillingDate().get(Calendar.MONTH) + 1) % 12);
    }

    @Test
    public void expiryIsTheFirstOfTheExpiryMonthInThisCentury() {
        // The expiry is set to next month, written as the two-digit month and year the card fields
        // hold.
        Calendar next = CalendarUtils.firstDayOfMonth();
        next.add(Calendar.MONTH, 1);
        CreditCard card = card("1", "2");
        card.expiryMonth = String.format("%02d", next.get(Calendar.MONTH) + 1);
        card.expiryYear = String.format("%02d", next.get(Calendar.YEAR) % 100);
        // getExpiryDate is exactly the first of the expiry month, to the millisecond.
        assertEquals(next.getTimeInMillis(), card.getExpiryDate().getTimeInMillis());
        // One month ahead counts as expiring soon; three years ahead does not.
        assertTrue(!card.isExpired() && card.isExpiringSoon());
        card.expiryYear = String.format("%02d", (next.get(Calendar.YEAR) + 3) % 100);
        assertFalse(card.isExpiringSoon());
        Calendar last = CalendarUtils.firstDayOfMonth();
        last.add(Calendar.MONTH, -1);
        card.expiryMonth = String.format("%02d", last.get(Calendar.MONTH) + 1);
        card.expiryYear = String.format("%02d", last.get(Calendar.YEAR) % 100);
        // An expiry last month makes the card expired, and formatExpiryOrDate shows the expired
        // message instead of a date.
        assertTrue(card.isExpired());
        assertEquals(app.getString(R.string.message_expired), card.formatExpiryOrDate(app));
    }

    @Test
    public void settledAndWaivedHoldForTheCurrentCycleOnly() {
        CreditCard card = card("31", "5");
        // markSettled marks the current cycle. Moving settledDueDate one month before the current
        // billing date puts it in the previous cycle, so it no longer counts.
        card.markSettled();
        assertTrue(card.isSettledOnBilling());
        Calendar earlier = card.getCurrentBillingDate();
        earlier.add(Calendar.MONTH, -1);
        card.settledDueDate = earlier.getTimeInMillis();
        assertFalse(card.isSettledOnBilling());
        card.clearSettled();
        assertFalse(card.isSettledOnBilling());

        Calendar next = CalendarUtils.firstDayOfMonth();
        next.add(Calendar.MONTH, 1);
        // The expiry month is set to next month, here without zero padding. With "[Free]", no fee
        // is due soon; with a spending condition, one is.
        card.expiryMonth = String.valueOf(next.get(Calendar.MONTH) + 1);
        assertFalse(card.isAnnualFeeDueSoon());
        card.waiverCondition = "Spend 1000";
        assertTrue(card.isAnnualFeeDueSoon());
        card.markWaived();
        assertTrue(card.isAnnualFeeWaived());
        card.clearWaived();
        assertFalse(card.isAnnualFeeWaived());
    }

    @Test
    public void daysFromTodayWording() {
        // Negative counts read as overdue unless the flag asks for the signed number; zero reads
        // as today, and 1 and -1 take the singular "day".
        assertEquals(app.getString(R.string.message_overdue), CreditCard.formatDaysFromToday(app, -2, false));
        assertEquals("-2 days", CreditCard.formatDaysFromToday(app, -2, true));
        assertEquals(app.getString(R.string.message_today), CreditCard.formatDaysFromToday(app, 0, false));
        assertEquals("1 day|-1 day|5 days", CreditCard.formatDaysFromToday(app, 1, false) + "|"
                + CreditCard.formatDaysFromToday(app, -1, true) + "|" + CreditCard.formatDaysFromToday(app, 5, false));
    }

    @Test
    public void paymentsSinceTheStatementReduceWhatRemains() {
        CreditCardManager manager = CreditCardManager.getInstance();
        manager.saveCard(card("1", "20"));
        // The card is read back so its assigned cardId is known.
        CreditCard card = manager.getCards().get(0);
        long billing = card.getCurrentBillingDate().getTimeInMillis();
        // The charge lands the day before the current billing date and the first payment on it, so
        // both fall into the balance as of billing: 10000 - 2500 = 7500.
        add(card.cardId, 10000, billing - 86400000L);
        add(card.cardId, -2500, billing);
        assertEquals(10000 - 2500, card.getBalanceAsOfBilling());
        assertEquals(7500, card.getRemainingBalance());
        // A payment dated today lowers only what remains: 7500 - 3000 = 4500.
        add(card.cardId, -3000, CalendarUtils.today().getTimeInMillis());
        assertEquals(4500, card.getRemainingBalance());
        assertEquals(0, card.getAmountRemaining(2000));
        assertEquals(0, card.getAmountRemaining(0));
        // Amounts are cents: 3000 prints as $30, 7500 as $75, and the 4500 still remaining as $45
        // unpaid.
        assertEquals("$30 (" + app.getString(R.string.message_fully_paid) + ")|$75 ($45 unpaid)",
                card.describeBalance(app, 3000) + "|" + card.describeBalance(app, 7500));
    }

    /**
     * Adds a one-off transaction in the first category.
     */
    private static void add(int cardId, long amount, long date) {
        Transaction t = new Transaction();
        t.cardId = cardId;
        t.amount = amount;
        t.date = date;
        t.category = CreditCardManager.getInstance().getCategories().get(0);
        CreditCardManager.getInstance().addTransaction(t);
    }
}
