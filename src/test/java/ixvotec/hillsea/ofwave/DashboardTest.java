package ixvotec.hillsea.ofwave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.webkit.WebView;

import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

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
        int[] items = {R.id.menu_myfuture, R.id.menu_tools, R.id.menu_menu, R.id.menu_home};
        int[] pages = {1, 2, 3, 0};
        for (int i = 0; i < items.length; i++) {
            dash.findViewById(items[i]).performClick();
            idle(600);
            assertEquals(pages[i], pager.getCurrentItem());
            assertEquals(items[i] == R.id.menu_menu ? View.INVISIBLE : View.VISIBLE, dash.header.getVisibility());
        }
    }

    @Test
    public void helpShowsTheManualAndLogoutReturnsToLogin() {
        String uid = account("hugo@example.com", "Hugo", null, false);
        budget(uid, "b1", "Food", "70/20/10", 9000, -1, 5);
        DashboardActivity dash = login("hugo@example.com");
        dash.btnMenu.performClick();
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
        pickMenu(1);
        assertEquals("Are you sure you want to logout?", sweet().getContentText());
        confirm(sweet());
        assertEquals(null, FirebaseAuth.getInstance().getCurrentUser());
        assertEquals(null, MainActivity.mainUser);
        assertTrue(dash.isFinishing());
        assertNotNull(started(dash, MainActivity.class));

        HomeFragment home = login("hugo@example.com").homeFragment;
        assertEquals(1, home.allowanceContainer.getChildCount());
        assertEquals("P 6,300.00", home.tvCurrBalance.getText().toString());
        assertEquals(View.VISIBLE, home.btnAddBudget.getVisibility());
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
        assertEquals("A budget of P1,500.00 was recently created! Please check it within your dashboard.",
                shadowOf(shadowOf(nm).getAllNotifications().get(0)).getContentText().toString());

        Map<String, Object> expense = new HashMap<>();
        expense.put("amt", 250.5);
        expense.put("category", "Water");
        db().child("expensesTwo").child(uid).child("b1").child("e1").updateChildren(expense);
        idle(200);
        assertEquals("P250.50 was recently spent for Water! Please check it within your dashboard.",
                shadowOf(shadowOf(nm).getAllNotifications().get(0)).getContentText().toString());
    }

    @Test
    public void newUserScreenOpens() {
        NewUserActivity screen = Robolectric.buildActivity(NewUserActivity.class).setup().get();
        assertTrue(find(screen.getWindow().getDecorView(), android.widget.TextView.class).getText().toString().contains("Welcome"));
    }
}
