/*
 * Checks the home screen: the budget cards and balance for each of the three segments, calendar
 * taps, pull-to-refresh, and which buttons a linked member sees. The static helpers read a card's
 * text, switch segments, fire the swipe refresh and tap a calendar day, and ExpenseTest reuses
 * segment to pick where an expense goes.
 */
package ixvotec.hillsea.ofwave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.addisonelliott.segmentedbutton.SegmentedButtonGroup;
import com.google.firebase.auth.FirebaseAuth;
import com.skyhope.eventcalenderlibrary.CalenderEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class HomeTest extends AppTest {

    /**
     * Returns the card's two subtitles joined as tvSubTwo | tvSub (amounts first, then the date
     * line), or null when no card has that title.
     */
    static String card(HomeFragment home, String category) {
        for (int i = 0; i < home.allowanceContainer.getChildCount(); i++) {
            View card = home.allowanceContainer.getChildAt(i);
            if (text(card, R.id.tvTitle).equals(category)) {
                return text(card, R.id.tvSubTwo) + " | " + text(card, R.id.tvSub);
            }
        }
        return null;
    }

    static void segment(SegmentedButtonGroup group, int position) {
        group.getButtons().get(position).performClick();
        idle(600);
    }

    /** Pulls the home screen down, as the user's swipe would. */
    static void refresh(HomeFragment home) throws Exception {
        pull(home);
        idle(600);
    }

    /** The pull alone, with its reads still out. */
    static void pull(HomeFragment home) throws Exception {
        // SwipeRefreshLayout keeps its listener in a private field, and setRefreshing does not
        // call it. The listener is therefore read by reflection and onRefresh is called directly,
        // as a swipe would.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(home.srl)).onRefresh();
    }

    /** Taps the calendar's day holding time, paging months as the user would. */
    static void tapDay(CalenderEvent cal, long time) {
        // Calendar cells are tagged with the millis of their day's midnight, so the time is cut to
        // local midnight before the lookup.
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(time);
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        // Each pass looks in the shown month, then pages back for a past day or forward otherwise
        // (header children 0 and 2). Only the shown month and the next two in that direction are
        // searched before the error.
        for (int tries = 0; tries < 3; tries++) {
            View cell = cal.findViewWithTag(day.getTimeInMillis());
            if (cell != null) {
                cell.performClick();
                idle(300);
                return;
            }
            ViewGroup header = (ViewGroup) cal.getChildAt(0);
            header.getChildAt(day.getTimeInMillis() < System.currentTimeMillis() ? 0 : 2).performClick();
        }
        throw new AssertionError("day not shown");
    }

    @Test
    public void segmentsCardsBalanceCalendarAndRefresh() throws Exception {
        String uid = account("jo@example.com", "Jo", null, false);
        // Food is 10,000 split 70/20/10 with 10 days left on its card; Old is 5,000 split 50/20/30
        // and shows as expired.
        budget(uid, "b1", "Food", "70/20/10", 10000, -2, 10);
        budget(uid, "b2", "Old", "50/20/30", 5000, -20, -5);
        // A removed (hidden) budget leaves the calendar's expense events in place.
        budget(uid, "b0", "Gone", "70/20/10", 900, -9, -8);
        db().child("budgets").child(uid).child("b0").child("shown").setValue(false);
        long now = System.currentTimeMillis();
        // expenses counts against the first segment and expensesTwo against the second, as the
        // card amounts below show.
        expense("expenses", uid, "b1", "e1", "Rice", 1000, now);
        expense("expensesTwo", uid, "b1", "e2", "Movie", 300, now);

        DashboardActivity dash = login("jo@example.com");
        HomeFragment home = dash.homeFragment;
        assertEquals(View.VISIBLE, home.btnAddBudget.getVisibility());
        assertEquals(View.VISIBLE, home.btnRowOne.getVisibility());
        // The hidden budget gets no card, so only two show.
        assertEquals(2, home.allowanceContainer.getChildCount());
        // In the first segment Food's 7,000 less the 1,000 expense is 6,000 and Old keeps 2,500.
        // The balance adds the remainders: 6,000 + 2,500 = 8,500.
        assertTrue(card(home, "Food").startsWith("P6,000.00 / P7,000.00 | Until "));
        assertTrue(card(home, "Food").endsWith("\n( 10 days )"));
        assertTrue(card(home, "Old").startsWith("P2,500.00 / P2,500.00 | "));
        assertTrue(card(home, "Old").endsWith("( Expired )"));
        assertEquals("P 8,500.00", home.tvCurrBalance.getText().toString());

        segment(home.segBtn, 1);
        assertEquals(1, HomeFragment.segPos);
        // In the second segment Food's 2,000 less the 300 in expensesTwo is 1,700, so the balance
        // is 1,700 + 1,500 = 3,200.
        assertTrue(card(home, "Food").startsWith("P1,700.00 / P2,000.00"));
        assertTrue(card(home, "Old").startsWith("P1,500.00 / P1,500.00"));
        assertEquals("P 3,200.00", home.tvCurrBalance.getText().toString());

        segment(home.segBtn, 2);
        assertTrue(card(home, "Food").startsWith("P1,000.00 / P1,000.00"));
        assertTrue(card(home, "Old").startsWith("P1,000.00 / P1,000.00"));

        // In the third segment the day ten days ahead shows Food's expiry; back in the first
        // segment, today shows the 1,000 expense.
        tapDay(home.cal, now + 10 * DAY);
        assertEquals("Allowance Expiry", sweet().getTitleText());
        assertTrue(sweet().getContentText().startsWith("Allowance expiry of \"Food\""));
        segment(home.segBtn, 0);
        tapDay(home.cal, now);
        assertEquals("Expense", sweet().getTitleText());
        assertTrue(sweet().getContentText().startsWith("\"Rice\" expense amounting P1,000.00"));

        // A budget added after login appears only once the refresh reloads the list.
        budget(uid, "b3", "Bills", "Zero-Based", 800, 0, 3);
        refresh(home);
        assertEquals(3, home.allowanceContainer.getChildCount());
        assertTrue(card(home, "Bills").startsWith("P800.00 / P800.00"));
    }

    @Test
    public void onlyAnOfwOrAnApprovedMemberGetsTheButtons() {
        // A linked member who is not approved sees the OFW's budgets (Food at 70% of 1,000 = 700)
        // but none of the buttons.
        String ofw = account("kai@example.com", "Kai", null, false);
        budget(ofw, "b1", "Food", "70/20/10", 1000, -1, 5);
        account("lea@example.com", "Lea", ofw, false);
        HomeFragment home = login("lea@example.com").homeFragment;
        assertEquals(View.GONE, home.btnAddBudget.getVisibility());
        assertEquals(View.GONE, home.btnRowOne.getVisibility());
        assertEquals(View.GONE, home.btnRowTwo.getVisibility());
        assertTrue(card(home, "Food").startsWith("P700.00 / P700.00"));
        // Signing out lets the next login start without the first user.
        FirebaseAuth.getInstance().signOut();

        // The same link with the last flag set to true gives back the add and second-row buttons.
        account("max@example.com", "Max", ofw, true);
        home = login("max@example.com").homeFragment;
        assertEquals(View.VISIBLE, home.btnAddBudget.getVisibility());
        assertEquals(View.VISIBLE, home.btnRowTwo.getVisibility());
    }
}
