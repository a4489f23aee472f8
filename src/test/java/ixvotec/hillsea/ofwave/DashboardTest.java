/*
 * Runs the dashboard through its bottom navigation, a recreation, the Help and Logout menu items,
 * notifications posted from database changes, and reads that finish after a newer pull or after
 * the dashboard is gone. Each test creates its accounts and data through AppTest's helpers, logs
 * in, and checks views, notifications and static state.
 */
package ixvotec.hillsea.ofwave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest extends AppTest {

    @Test
    public void headerAndBottomNavigation() {
        account("gina@example.com", "Gina", null, false);
        DashboardActivity dash = login("gina@example.com");
        assertEquals("Welcome, Gina Cruz", dash.tvTitle.getText().toString());
        assertEquals("Hey, you are an OFW!", dash.tvSubtitle.getText().toString());
        assertNotNull(dash.imProfPic.getDrawable());
        androidx.viewpager.widget.ViewPager pager = dash.findViewById(R.id.viewPager);
        // Paired by index with pages: My Future is page 1, Tools 2, Menu 3 and Home 0; the header
        // is hidden only on the Menu page.
        int[] items = {R.id.menu_myfuture, R.id.menu_tools, R.id.menu_menu, R.id.menu_home};
        int[] pages = {1, 2, 3, 0};
        for (int i = 0; i < items.length; i++) {
            dash.findViewById(items[i]).performClick();
            idle(600);
            assertEquals(pages[i], pager.getCurrentItem());
            assertEquals(items[i] == R.id.menu_menu ? View.INVISIBLE : View.VISIBLE, dash.header.getVisibility());
        }

        // Recreated, as on a rotation, the dashboard works with the pages it got back.
        @SuppressWarnings("unchecked")
        DashboardActivity again = ((ActivityController<DashboardActivity>) controllers.get(dash)).recreate().get();
        // After recreation, the fragments it got back are still added, and switching pages still
        // works.
        again.findViewById(R.id.menu_myfuture).performClick();
        idle(600);
        assertTrue(again.myFutureFragment.isAdded());
        assertTrue(again.homeFragment.isAdded());
    }

    @Test
    public void helpShowsTheManualAndLogoutReturnsToLogin() {
        String uid = account("hugo@example.com", "Hugo", null, false);
        // The budget runs from one day ago to five days ahead, so it is current at login.
        budget(uid, "b1", "Food", "70/20/10", 9000, -1, 5);
        DashboardActivity dash = login("hugo@example.com");
        dash.btnMenu.performClick();
        // Menu item 0 opens Help; the test then checks the HTML the WebView was given.
        pickMenu(0);
        ShowHelp help = next(dash, ShowHelp.class);
        String page = shadowOf((WebView) help.findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data;
        assertTrue(page.contains("OFWave manual"));
        help.btnBack.performClick();
        assertTrue(help.isFinishing());

        // Logs out from My Future; the next login still finds the Home page built.
        dash.findViewById(R.id.menu_myfuture).performClick();
        idle(600);
        dash.btnMenu.performClick();
        // Menu item 1 asks about logging out, and confirming signs out, clears mainUser and
        // returns to MainActivity.
        pickMenu(1);
        assertEquals("Are you sure you want to logout?", sweet().getContentText());
        confirm(sweet());
        assertEquals(null, FirebaseAuth.getInstance().getCurrentUser());
        assertEquals(null, MainActivity.mainUser);
        assertTrue(dash.isFinishing());
        assertNotNull(started(dash, MainActivity.class));

        HomeFragment home = login("hugo@example.com").homeFragment;
        assertEquals(1, home.allowanceContainer.getChildCount());
        // 6,300.00 is 70 percent of the 9,000 budget under the 70/20/10 rule.
        assertEquals("P 6,300.00", home.tvCurrBalance.getText().toString());
        assertEquals(View.VISIBLE, home.btnAddBudget.getVisibility());
    }

    /** The text of the notification shown now (the app posts each under the same id). */
    static String latest(NotificationManager nm) {
        // Because every notification shares one id, only one is held, and index 0 is the newest.
        return shadowOf(shadowOf(nm).getAllNotifications().get(0)).getContentText().toString();
    }

    @Test
    public void aNewBudgetOrExpensePostsANotification() {
        String uid = account("iris@example.com", "Iris", null, false);
        DashboardActivity dash = login("iris@example.com");
        NotificationManager nm = (NotificationManager) dash.getSystemService(Context.NOTIFICATION_SERVICE);

        Map<String, Object> budget = new HashMap<>();
        budget.put("budget", 1500.0);
        budget.put("category", "Rent");
        db().child("budgets").child(uid).child("b1").updateChildren(budget);
        idle(200);
        // 1500.0 is shown as P1,500.00, and 250.5 below as P250.50.
        assertEquals("A budget of P1,500.00 was recently created! Please check it within your dashboard.",
                latest(nm));

        Map<String, Object> expense = new HashMap<>();
        expense.put("amt", 250.5);
        expense.put("category", "Water");
        db().child("expensesTwo").child(uid).child("b1").child("e1").updateChildren(expense);
        idle(200);
        assertEquals("P250.50 was recently spent for Water! Please check it within your dashboard.",
                latest(nm));

        // Each is told once: a later change tells only what is new.
        db().child("budgets").child(uid).child("b1").child("category").setValue("Rent and water");
        idle(200);
        assertTrue(latest(nm).startsWith("P250.50"));
        expense.put("amt", 80.0);
        // A new expense under another budget key still posts its own notification.
        db().child("expensesTwo").child(uid).child("b0").child("e2").updateChildren(expense);
        idle(200);
        assertTrue(latest(nm).startsWith("P80.00"));

        // A dashboard that has gone listens no more.
        destroy(dash);
        // Written after destroy, this budget posts no notification.
        budget(uid, "b2", "Gas", "70/20/10", 99, 0, 1);
        idle(200);
        assertTrue(latest(nm).startsWith("P80.00"));
    }

    @Test
    public void answersThatComeTooLateAreLeftOut() throws Exception {
        String ofw = account("jan@example.com", "Jan", null, false);
        // Kim is linked to Jan as a family member through members/<Jan's uid>.
        account("kim@example.com", "Kim", ofw, false);
        budget(ofw, "b1", "Food", "70/20/10", 1000, -1, 5);
        db().child("myfutureguides").child("g1").child("title").setValue("Saving");
        DashboardActivity dash = login("jan@example.com");
        HomeFragment home = dash.homeFragment;
        ShadowLooper looper = shadowOf(Looper.getMainLooper());

        // A pull whose budgets come after 500 ms, and a second pull before the first one's
        // totals: the first one's cards are left out.
        HomeTest.pull(home);
        // Moves the clock past the 500 ms delay, then runs single tasks until the budgets arrive
        // and the totals finish.
        ShadowSystemClock.advanceBy(Duration.ofMillis(600));
        while (home.eList.isEmpty()) {
            looper.runOneTask();
        }
        while (home.initAllRunning) {
            looper.runOneTask();
        }
        // A second pull draws a single card; 700.00 is 70 percent of 1,000.
        HomeTest.refresh(home);
        assertEquals(1, home.allowanceContainer.getChildCount());
        assertEquals("P 700.00", home.tvCurrBalance.getText().toString());

        // Leaving the dashboard while Home's totals, the guides and the accounts are read.
        HomeTest.pull(home);
        while (home.eList.isEmpty()) {
            looper.runOneTask();
        }
        dash.findViewById(R.id.menu_myfuture).performClick();
        // Opening My Future and Menu starts the guide and account reads before the dashboard is
        // destroyed.
        dash.findViewById(R.id.menu_menu).performClick();
        destroy(dash);
        idle(1000);
        // The reads that finish after destroy add no cards or account rows.
        assertEquals(0, home.allowanceContainer.getChildCount());
        assertEquals(0, dash.otherFragment.acctsList.getChildCount());
    }

    @Test
    public void newUserScreenOpens() {
        // NewUserActivity is built directly, with no login, to check that it opens with a welcome
        // text.
        NewUserActivity screen = Robolectric.buildActivity(NewUserActivity.class).setup().get();
        assertTrue(find(screen.getWindow().getDecorView(), android.widget.TextView.class).getText().toString().contains("Welcome"));
    }
}
