/*
 * household() writes one account's data straight into the database and storage, then logs in. That
 * data is two budgets, two Food expenses where Rice carries a receipt note with an attached
 * picture, and a Laptop goal with 500 contributed from Food. Each test opens a home sheet or a
 * card's menu, acts on its rows, and checks both the rows shown and what the database holds
 * afterwards. tapCard finds a card by its title, and sheetList gives the rows of the sheet open in
 * home.bsd. The card menu indexes used here are 1 for expenses, 2 for the note, 3 for contributing
 * to a goal and 4 for removing the budget.
 */
package ixvotec.hillsea.ofwave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.firebase.storage.FirebaseStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;
import java.util.Map;

/** My Budget, Transactions, My Expenses, notes, goals and removing a budget. */
@RunWith(RobolectricTestRunner.class)
public class SheetsTest extends AppTest {

    /**
     * The account household created, read back by the tests' database checks.
     */
    String uid;

    /** Two budgets, two expenses with a receipt note, a goal with a contribution from Food. */
    DashboardActivity household(String email) throws Exception {
        uid = account(email, "Rosa", null, false);
        budget(uid, "b1", "Food", "70/20/10", 10000, -1, 9);
        budget(uid, "b2", "Rent", "50/20/30", 5000, -1, 9);
        // Food's budget and expense e1 share note n1. Rent gets no note, which the note test
        // relies on.
        db().child("budgets").child(uid).child("b1").child("note").setValue("n1");
        long now = System.currentTimeMillis();
        expense("expenses", uid, "b1", "e1", "Rice", 1000, now);
        expense("expenses", uid, "b1", "e2", "Fish", 200, now);
        db().child("expenses").child(uid).child("b1").child("e1").child("note").setValue("n1");
        db().child("notes").child(uid).child("n1").setValue("Receipt - 1000");
        // Receipt rows hang off the note key, not the account: item RICE for 1000.0.
        db().child("receiptEntries").child("n1").child("RICE").setValue(1000.0);
        Uri picture = pictureFile("receipt.png", Color.YELLOW).getData();
        // The attachment record below names the picture only as "pic1", while the upload sits at
        // AttPics/pic1.jpg.
        FirebaseStorage.getInstance().getReference().child("AttPics/pic1.jpg").putFile(picture);
        Map<String, Object> att = new HashMap<>();
        att.put("file", "pic1");
        att.put("dte", now);
        db().child("noteattachments").child(uid).child("n1").child("a1").updateChildren(att);
        Map<String, Object> goal = new HashMap<>();
        goal.put("created", now);
        goal.put("planTitle", "Laptop");
        goal.put("planAmt", 5000.0);
        goal.put("planEnd", now + 60 * DAY);
        goal.put("creator", uid);
        db().child("goals").child(uid).child("g1").updateChildren(goal);
        Map<String, Object> part = new HashMap<>();
        part.put("amt", 500.0);
        part.put("creator", uid);
        part.put("created", now);
        part.put("frombudget", "b1");
        part.put("segpos", 0);
        // This 500 from Food in segment 0 leaves Laptop 4,500 short and adds a goal row to Food's
        // expenses.
        db().child("goalsProgress").child(uid).child("g1").child("c1").updateChildren(part);
        return login(email);
    }

    static View cardMenu(HomeFragment home, String category, int item) {
        View card = tapCard(home, category);
        pickMenu(item);
        return card;
    }

    /** Taps the home card of category, which opens its menu. */
    static View tapCard(HomeFragment home, String category) {
        // Cards are searched by title in order. With no match it throws an AssertionError naming
        // the category, so the test fails at the missing card.
        for (int i = 0; i < home.allowanceContainer.getChildCount(); i++) {
            View card = home.allowanceContainer.getChildAt(i);
            if (text(card, R.id.tvTitle).equals(category)) {
                card.performClick();
                return card;
            }
        }
        throw new AssertionError(category);
    }

    static LinearLayout sheetList(HomeFragment home) {
        return home.bsd.findViewById(R.id.budgetContainer);
    }

    @Test
    public void myBudgetTransactionsAndExpensesWithDeleteAndReceipt() throws Exception {
        HomeFragment home = household("rosa@example.com").homeFragment;
        home.btnMyBudget.performClick();
        idle(500);
        assertEquals(2, sheetList(home).getChildCount());
        // The total matches the first segment's shares, 70% of 10,000 plus 50% of 5,000, which is
        // 9,500. Each row shows the whole budget.
        assertEquals("P 9,500.00", text(home.bsd.getWindow().getDecorView(), R.id.tvTotalBudget));
        assertEquals("+ P 10,000.00", text(sheetList(home).getChildAt(0), R.id.tvAmount));
        home.bsd.dismiss();

        home.btnMyTxn.performClick();
        idle(500);
        assertEquals("Transactions", text(home.bsd.getWindow().getDecorView(), R.id.textView));
        LinearLayout exp = sheetList(home).getChildAt(0).findViewById(R.id.expContainer);
        assertEquals(View.VISIBLE, exp.getVisibility());
        // The count spans both budgets' containers, so it holds whichever budget is listed first.
        assertEquals(2, exp.getChildCount() + ((LinearLayout) sheetList(home).getChildAt(1).findViewById(R.id.expContainer)).getChildCount());
        home.bsd.dismiss();

        cardMenu(home, "Food", 1);
        idle(500);
        LinearLayout rows = sheetList(home);
        assertEquals(3, rows.getChildCount());
        assertEquals("Goal Contribution", text(rows.getChildAt(2), R.id.tvCategory));
        // Food's first-segment spending is 1,000 + 200 in expenses plus the 500 contribution,
        // which is listed last.
        assertEquals("P 1,700.00", text(home.bsd.getWindow().getDecorView(), R.id.tvTotalBudget));

        rows.getChildAt(0).findViewById(R.id.imViewMore).performClick();
        pickMenu(1);
        ViewAct receipt = next(home.getActivity(), ViewAct.class);
        // Row 0 is taken to be Rice. Its note n1 gives the note text followed by the receipt row,
        // with no line break between them.
        assertEquals("Note Text: \nReceipt - 1000RICE - 1000.0\n", receipt.tvMain.getText().toString());

        // The second row's name decides which key must be gone, so the check holds whichever
        // expense was listed second.
        String second = text(rows.getChildAt(1), R.id.tvCategory);
        rows.getChildAt(1).findViewById(R.id.imViewMore).performClick();
        pickMenu(0);
        confirm(sweet());
        assertFalse(read("expenses/" + uid + "/b1").child(second.equals("Rice") ? "e1" : "e2").exists());
        assertEquals(1, read("expenses/" + uid + "/b1").getChildrenCount());
    }

    @Test
    public void aZeroBasedBudgetsTransactionsInEverySegment() {
        String uid = account("val@example.com", "Val", null, false);
        budget(uid, "b1", "Bills", "Zero-Based", 800, -1, 9);
        expense("expenses", uid, "b1", "e1", "Power", 300, System.currentTimeMillis());
        HomeFragment home = login("val@example.com").homeFragment;
        HomeTest.segment(home.segBtn, 1);
        home.btnMyTxn.performClick();
        idle(500);
        LinearLayout exp = sheetList(home).getChildAt(0).findViewById(R.id.expContainer);
        assertEquals(1, exp.getChildCount());
        // The expense sits in the first expense node yet shows under segment 1, as a zero-based
        // budget reads that node for every segment. The title joins name and amount with two
        // spaces.
        assertEquals("Power  (-P300.00)", text(exp.getChildAt(0), R.id.tvTitle));
    }

    @Test
    public void aBudgetNoteOpensWithItsPictureAndRows() throws Exception {
        HomeFragment home = household("sam@example.com").homeFragment;
        cardMenu(home, "Food", 2);
        ViewAct view = next(home.getActivity(), ViewAct.class);
        assertTrue(view.getIntent().getStringExtra("toloadstr").startsWith("file:"));
        assertTrue(view.tvMain.getText().toString().contains("Receipt - 1000"));
        assertTrue(view.tvMain.getText().toString().contains("RICE - 1000.0"));
        assertTrue(view.mainImg.hasImage());

        cardMenu(home, "Rent", 2);
        // Rent has no note key, so a toast shows instead of the note view.
        assertEquals("No attached note!", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());

        // A note key that neither node holds: the lookup ends after the notes node.
        db().child("budgets").child(uid).child("b2").child("note").setValue("gone");
        // Cleared so the toast checked below can only come from this tap.
        org.robolectric.shadows.ShadowToast.reset();
        tapCard(home, "Rent");
        tapMenu(2);
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Runs queued main-looper tasks one at a time, at most 200. A lookup that kept posting
        // work would leave the looper busy and fail the idle check instead of hanging the test.
        for (int tasks = 0; tasks < 200 && !looper.isIdle(); tasks++) {
            looper.runOneTask();
        }
        assertTrue(looper.isIdle());
        assertEquals("No attached note!", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void goalsCreateListContributeAndDelete() throws Exception {
        HomeFragment home = household("tess@example.com").homeFragment;
        home.btnMyGoals.performClick();
        idle(500);
        View laptop = sheetList(home).getChildAt(0);
        assertEquals("Laptop", text(laptop, R.id.tvCategory));
        // 5,000 planned minus the 500 from Food.
        assertEquals("Remaining: P4,500.00", text(laptop, R.id.tvRemaining));

        home.bsd.findViewById(R.id.fabGoal).performClick();
        ((EditText) home.goalSheet.findViewById(R.id.etPlan)).setText("Car");
        ((EditText) home.goalSheet.findViewById(R.id.etBudget)).setText("800");
        // Focusing the date field opens a date dialog; accepting it keeps the date it offers.
        home.goalSheet.findViewById(R.id.etDate).requestFocus();
        positive(alert());
        home.goalSheet.findViewById(R.id.btnSave).performClick();
        idle(500);
        assertEquals("Created goal!", sweet().getContentText());
        assertEquals(2, read("goals/" + uid).getChildrenCount());

        cardMenu(home, "Food", 3);
        confirm(sweet());
        idle(500);
        LinearLayout goals = sheetList(home);
        // The two goals' order is not fixed, so Car is picked by its title.
        View car = text(goals.getChildAt(0), R.id.tvCategory).equals("Car") ? goals.getChildAt(0) : goals.getChildAt(1);
        car.performClick();
        // Tapping a goal row opens its contribution fields.
        assertEquals(View.VISIBLE, car.findViewById(R.id.layGoalContrib).getVisibility());
        ((EditText) car.findViewById(R.id.etBudget)).setText("800");
        home.bsd.findViewById(R.id.btnSave).performClick();
        confirm(sweet());
        idle(500);
        // Car's contribution is the one under any goal other than g1, with 800 drawn from Food.
        for (com.google.firebase.database.DataSnapshot goal : read("goalsProgress/" + uid).getChildren()) {
            if (!goal.getKey().equals("g1")) {
                com.google.firebase.database.DataSnapshot part = goal.getChildren().iterator().next();
                assertEquals(800.0, part.child("amt").getValue(Double.class), 0);
                assertEquals("b1", part.child("frombudget").getValue());
            }
        }

        home.btnMyGoals.performClick();
        idle(500);
        assertEquals(1, sheetList(home).getChildCount());
        com.addisonelliott.segmentedbutton.SegmentedButtonGroup tabs = home.bsd.findViewById(R.id.segBtn);
        HomeTest.segment(tabs, 1);
        // With Car funded in full, the first tab lists one goal and the second lists only Car.
        assertEquals(1, sheetList(home).getChildCount());
        View done = sheetList(home).getChildAt(0);
        assertEquals("Car", text(done, R.id.tvCategory));
        assertEquals("Remaining: P0.00", text(done, R.id.tvRemaining));

        done.findViewById(R.id.imViewMore).performClick();
        // Menu item 0 of a goal row deletes the goal once confirmed.
        pickMenu(0);
        confirm(sweet());
        assertEquals(1, read("goals/" + uid).getChildrenCount());
        assertEquals("Laptop", read("goals/" + uid).getChildren().iterator().next().child("planTitle").getValue());
    }

    @Test
    public void removingABudgetHidesItAndItsExpenses() throws Exception {
        HomeFragment home = household("uma@example.com").homeFragment;
        long now = System.currentTimeMillis();
        // Adds expenses in the other two segment nodes, so removal is checked in all three.
        expense("expensesTwo", uid, "b1", "e3", "Movie", 100, now);
        expense("expensesThree", uid, "b1", "e4", "Bank", 100, now);
        cardMenu(home, "Food", 4);
        confirm(sweet());
        idle(500);
        // The budget is kept but marked not shown, while its expenses go from every node and its
        // card leaves the home screen.
        assertEquals(false, read("budgets/" + uid + "/b1/shown").getValue());
        assertFalse(read("expenses/" + uid + "/b1").exists());
        assertFalse(read("expensesTwo/" + uid + "/b1").exists());
        assertFalse(read("expensesThree/" + uid + "/b1").exists());
        assertEquals(1, home.allowanceContainer.getChildCount());
        assertEquals(null, HomeTest.card(home, "Food"));
    }
}
