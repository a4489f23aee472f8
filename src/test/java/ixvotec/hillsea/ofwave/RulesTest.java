/*
 * Pins down the static rules the screens compute with; each test calls one helper with chosen
 * inputs and compares exact text or numbers. The last test writes expenses and goal contributions
 * to the database and reads the spent total back through UserData.getTotalExpense. That total
 * arrives through a callback, and it depends on the static HomeFragment.segPos, which is set
 * between calls.
 */
package ixvotec.hillsea.ofwave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/** The rules the screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest extends AppTest {

    @Test
    public void moneyIsShownWithTwoDecimalsAndGrouping() {
        // Two decimals with grouping commas: 1234.567 rounds up to "1,234.57", and a negative
        // keeps its sign before the digits.
        assertEquals("1,234.57", HomeFragment.formatDouble(1234.567));
        assertEquals("-5.00", HomeFragment.formatDouble(-5));
        assertEquals("0.00", HomeFragment.formatDouble(0));
    }

    @Test
    public void timeLeftInYearsMonthsAndDays() {
        long day = DAY;
        // One millisecond short of a day gives "0 days" with no trailing space, while every other
        // result here ends in a space.
        assertEquals("0 days", HomeFragment.getTimestampDifference(1000, 1000 + day - 1));
        assertEquals("1 day ", HomeFragment.getTimestampDifference(5 * day, 4 * day));
        assertEquals("1 month 5 days ", HomeFragment.getTimestampDifference(0, 35 * day));
        // A month counts as 30 days and a year as 360. So 400 days is 1 year plus 1 month plus 10
        // days, and 730 days is 2 years with 10 days over, where a zero month is still shown once
        // there are years.
        assertEquals("1 year 1 month 10 days ", HomeFragment.getTimestampDifference(0, 400 * day));
        assertEquals("2 years 0 month 10 days ", HomeFragment.getTimestampDifference(0, 730 * day));
    }

    @Test
    public void sameDayIgnoresTheTimeOfDay() {
        Calendar a = Calendar.getInstance();
        a.set(2026, Calendar.MARCH, 3, 0, 5);
        Calendar b = (Calendar) a.clone();
        b.set(Calendar.HOUR_OF_DAY, 23);
        assertTrue(HomeFragment.sameLongDay(a.getTimeInMillis(), b.getTimeInMillis()));
        b.add(Calendar.DAY_OF_MONTH, 1);
        assertFalse(HomeFragment.sameLongDay(a.getTimeInMillis(), b.getTimeInMillis()));
        b.add(Calendar.DAY_OF_MONTH, -1);
        b.add(Calendar.YEAR, 1);
        assertFalse(HomeFragment.sameLongDay(a.getTimeInMillis(), b.getTimeInMillis()));
    }

    @Test
    public void aRuleGivesEachSegmentItsShare() {
        // Each part is a percentage of the amount, picked by segment index: 70% of 5000 is 3500.
        // Parts are not scaled to sum to 100, so "100/100/100" gives all 800 to each segment.
        assertEquals(3500, Add.parseBudgetRule("70/20/10", 5000, 0), 1e-9);
        assertEquals(1500, Add.parseBudgetRule("50/30/20", 5000, 1), 1e-9);
        assertEquals(500, Add.parseBudgetRule("70/20/10", 5000, 2), 1e-9);
        assertEquals(800, Add.parseBudgetRule("100/100/100", 800, 2), 1e-9);
    }

    @Test
    public void aNoteIsFoundByItsText() {
        Map<String, String> notes = new LinkedHashMap<>();
        notes.put("No Note", "No Note");
        notes.put("k1", "Rent");
        notes.put("--", "Add note...");
        assertEquals("k1", Add.getKeyByValue(notes, "Rent"));
        assertEquals("No Note", Add.getKeyByValue(notes, "No Note"));
        assertNull(Add.getKeyByValue(notes, "Water"));
    }

    @Test
    public void receiptLinesSplitIntoNamesAndPrices() {
        assertTrue(OCRActivity.moreNums("125.50"));
        assertTrue(OCRActivity.moreNums("P 1,250.00"));
        assertFalse(OCRActivity.moreNums("Rice 45.00"));
        assertFalse(OCRActivity.moreNums("TOTAL"));
        // Keeps only digits and the decimal point; the currency sign, the grouping comma and any
        // words drop out.
        assertEquals("1234.50", OCRActivity.retainNumbers("$1,234.50"));
        assertEquals("12.5", OCRActivity.retainNumbers("Total: 12.5 PHP"));
        assertEquals(3.46, OCRActivity.roundToTwoDecimals(3.456), 0);
        assertEquals(10.0, OCRActivity.roundToTwoDecimals(10.0), 0);
        java.util.Locale locale = java.util.Locale.getDefault();
        // Under a locale with a decimal comma the rounding must still give 3.46. The finally block
        // restores the default so later tests keep their locale.
        java.util.Locale.setDefault(java.util.Locale.GERMANY);
        try {
            assertEquals(3.46, OCRActivity.roundToTwoDecimals(3.456), 0);
        } finally {
            java.util.Locale.setDefault(locale);
        }
    }

    @Test
    public void aFullNameLeavesOutAMissingMiddleName() {
        UserData u = new UserData();
        u.firstName = "Ana";
        u.middleName = "Santos";
        u.lastName = "Cruz";
        assertEquals("Ana Santos Cruz", u.getFullName(true));
        assertEquals("Ana Cruz", u.getFullName(false));
        u.middleName = "--";
        assertEquals("Ana Cruz", u.getFullName(true));
    }

    /**
     * Stores the total under "k", and the callback adds "done". That marker is checked first, so a
     * total not delivered within the wait fails at that check rather than later.
     */
    static double totalExpense(String header, String budget, boolean zeroBased) {
        HashMap<String, Double> out = new HashMap<>();
        UserData.getTotalExpense(out, "k", FirebaseAuth.getInstance(),
                FirebaseDatabase.getInstance("https://YOUR_PROJECT_ID-default-rtdb.asia-southeast1.firebasedatabase.app/"),
                header, budget, zeroBased, () -> out.put("done", 1.0));
        idle(300);
        assertEquals(1.0, out.get("done"), 0);
        return out.get("k");
    }

    static void contribution(String header, String goal, String key, double amt, String budget, int segpos) {
        Map<String, Object> c = new HashMap<>();
        c.put("amt", amt);
        c.put("frombudget", budget);
        c.put("segpos", segpos);
        db().child("goalsProgress").child(header).child(goal).child(key).updateChildren(c);
    }

    @Test
    public void spentIsTheSegmentsExpensesAndItsGoalContributions() {
        String h = "header-rules";
        long now = System.currentTimeMillis();
        assertEquals(0, totalExpense(h, "b1", false), 0);
        expense("expenses", h, "b1", "e1", "Rice", 100, now);
        expense("expenses", h, "b1", "e2", "Fish", 50, now);
        expense("expensesTwo", h, "b1", "e3", "Movie", 30, now);
        expense("expensesThree", h, "b1", "e4", "Bank", 9, now);
        expense("expenses", h, "b2", "e5", "Other", 1000, now);
        // In the first segment only the expenses node counts: 100 + 50 from b1, with expensesTwo,
        // expensesThree and budget b2 left out.
        assertEquals(150, totalExpense(h, "b1", false), 0);

        db().child("goals").child(h).child("g1").child("planTitle").setValue("Laptop");
        db().child("goals").child(h).child("g2").child("planTitle").setValue("Car");
        contribution(h, "g1", "c1", 20, "b1", 0);
        contribution(h, "g2", "c2", 7, "b1", 1);
        contribution(h, "g1", "c3", 5, "b2", 0);
        // Contributions from b1 at segment 0 add to the first segment, giving 150 + 20. c2 belongs
        // to segment 1, and c3 comes from b2.
        assertEquals(170, totalExpense(h, "b1", false), 0);
        HomeFragment.segPos = 1;
        // Segment 1 takes expensesTwo plus its matching contribution: 30 + 7.
        assertEquals(37, totalExpense(h, "b1", false), 0);
        // Zero-based reads the expenses node whatever the segment, but contributions still follow
        // segPos: 150 + 7.
        assertEquals(157, totalExpense(h, "b1", true), 0);
        HomeFragment.segPos = 2;
        assertEquals(9, totalExpense(h, "b1", false), 0);
    }
}
