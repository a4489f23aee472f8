/*
 * Drives the Add Budget screen the way a user would: it adds, deletes and renames categories,
 * picks a rule, and attaches a note with a picture, including a failed upload. It then sets a date
 * range and an amount and saves. The test checks the nodes written under budgetcategories,
 * budgets, notes and noteattachments, and the card Home shows afterwards.
 */
package ixvotec.hillsea.ofwave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.view.View;
import android.widget.EditText;

import com.google.firebase.database.DataSnapshot;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AddBudgetTest extends AppTest {

    /**
     * Fills the add-category sheet, saves it, and idles one second so the write and the sheet's
     * closing finish.
     */
    static void addCategory(Add add, String name) {
        ((EditText) add.bsd.findViewById(R.id.etCatName)).setText(name);
        add.bsd.findViewById(R.id.btnSave).performClick();
        idle(1000);
    }

    @Test
    public void aBudgetWithCategoryRuleNoteAndRangeShowsOnHome() throws Exception {
        String uid = account("nora@example.com", "Nora", null, false);
        DashboardActivity dash = login("nora@example.com");
        HomeFragment home = dash.homeFragment;
        // Home's segmented button is moved to position 1 before Add Budget is tapped.
        HomeTest.segment(home.segBtn, 1);
        home.btnAddBudget.performClick();
        Add add = next(dash, Add.class);
        assertEquals("Add Budget", add.tvTitle.getText().toString());

        // With no category yet, the add-category sheet opens.
        assertTrue(add.bsd.isShowing());
        addCategory(add, "Food");
        // Choosing "Add New..." reopens the category sheet, this time for a second category.
        pick(add.etCategory, "Add New...");
        addCategory(add, "Misc");
        assertEquals("Misc", add.etCategory.getSelectedItem());
        // Edit menu item 1, confirmed in the sweet dialog, removes Misc, so the selection falls
        // back to Food.
        add.imEditCat.performClick();
        pickMenu(1);
        confirm(sweet());
        idle(500);
        assertEquals("Food", add.etCategory.getSelectedItem());
        add.imEditCat.performClick();
        // Edit menu item 0 renames the selected category; afterwards only one category, Groceries,
        // is left stored.
        pickMenu(0);
        find(alert().getWindow().getDecorView(), EditText.class).setText("Groceries");
        positive(alert());
        idle(500);
        assertEquals("Groceries", read("budgetcategories/" + uid).getChildren().iterator().next().getValue());
        assertEquals(1, read("budgetcategories/" + uid).getChildrenCount());

        pick(add.etBudgetRule, "50/20/30");

        // "Add note..." opens the note sheet, where the text is typed and a picture is attached.
        pick(add.etNotes, "Add note...");
        ((EditText) add.bsd.findViewById(R.id.etNoteText)).setText("Rent for December");
        add.bsd.findViewById(R.id.btnAdd).performClick();
        pickPicture(add, pictureFile("bill.png", Color.CYAN));
        // The attach button is hidden once a picture is attached.
        assertEquals(View.INVISIBLE, add.bsd.findViewById(R.id.btnAdd).getVisibility());
        // An upload that fails (here the picture is gone) says so; the sheet stays to try again.
        java.io.File picture = new java.io.File(add.attachList.get(0).getPath()), away = new java.io.File(picture.getPath() + ".away");
        // Moving the file away makes the upload fail, and renaming it back lets the second save
        // succeed.
        assertTrue(picture.renameTo(away));
        add.bsd.findViewById(R.id.btnSave).performClick();
        idle(500);
        assertTrue(sweet().getContentText().startsWith("Failed to upload the image"));
        // The progress dialog is closed before the error shows, so only the error dialog remains.
        assertFalse(add.sad.isShowing());
        confirm(sweet());
        assertTrue(away.renameTo(picture));
        add.bsd.findViewById(R.id.btnSave).performClick();
        idle(3000);
        pick(add.etNotes, "Rent for December");

        // Saving with no date range or amount yet is refused with a toast.
        add.btnSave.performClick();
        assertEquals("Check your details!", ShadowToast.getTextOfLatestToast());

        // The range sheet ends on 30 October 2026: the test sets the range the sheet would set.
        long now = System.currentTimeMillis();
        // The range runs from now to now plus 30 days, shown as "start - end".
        add.firstDate = now;
        add.lastDate = now + 30 * DAY;
        add.etDateRange.setText(Add.convertTimestampToDateOnly(add.firstDate) + " - " + Add.convertTimestampToDateOnly(add.lastDate));
        add.etBudget.setText("12000");
        add.btnSave.performClick();
        idle(500);
        assertEquals("Added new budget !", sweet().getContentText());
        confirm(sweet());
        assertTrue(add.isFinishing());

        DataSnapshot saved = read("budgets/" + uid).getChildren().iterator().next();
        // The amount typed as "12000" is stored as the number 12000.0.
        assertEquals(12000.0, saved.child("budget").getValue(Double.class), 0);
        assertEquals("50/20/30", saved.child("budgetrule").getValue());
        String note = saved.child("note").getValue(String.class);
        // The budget's note field holds the key of the note text under notes/<uid>.
        assertEquals("Rent for December", read("notes/" + uid + "/" + note).getValue());
        assertTrue(read("noteattachments/" + uid + "/" + note).exists());

        HomeTest.refresh(home);
        // 3,600.00 is 30 percent of 12,000, the last share of the 50/20/30 rule.
        assertTrue(HomeTest.card(home, "Groceries").startsWith("P3,600.00 / P3,600.00"));
    }
}
