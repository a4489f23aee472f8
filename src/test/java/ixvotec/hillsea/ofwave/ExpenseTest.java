/*
 * Drives the expense flow end to end under Robolectric. createExpense goes from a home card
 * through its menu into the Add screen, and receipt paints a fake receipt bitmap for OCRActivity
 * to read. The first test checks the limit set by the remaining amount, and that the segment
 * picked on the home screen decides which expense node is written. The second test runs receipt
 * images through OCRActivity, edits the rows, hands the result back to Add, and checks the saved
 * expense, note and entries.
 */
package ixvotec.hillsea.ofwave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.widget.EditText;

import com.google.firebase.database.DataSnapshot;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ExpenseTest extends AppTest {

    /** Opens "Create Expense" on the home card of category, as the user would. */
    static Add createExpense(DashboardActivity dash, String category) {
        HomeFragment home = dash.homeFragment;
        // Every card whose title matches is clicked, because the loop does not stop at the first
        // match; pickMenu(0) then picks the first menu entry.
        for (int i = 0; i < home.allowanceContainer.getChildCount(); i++) {
            View card = home.allowanceContainer.getChildAt(i);
            if (text(card, R.id.tvTitle).equals(category)) {
                card.performClick();
            }
        }
        pickMenu(0);
        // In the third segment the app first shows a notice about the savings part, which must be
        // confirmed before Add starts.
        if (HomeFragment.segPos == 2) {
            assertTrue(sweet().getContentText().contains("savings part"));
            confirm(sweet());
        }
        Add add = next(dash, Add.class);
        idle(1000);
        AddBudgetTest.addCategory(add, "Snacks");
        // Focusing the date range field brings up a dialog, and its positive button is pressed to
        // accept it.
        add.etDateRange.requestFocus();
        positive(alert());
        return add;
    }

    /** A receipt photo: item names on the left, prices on the right, and a total. */
    static Bitmap receipt(String... lines) {
        // The height grows 40 px per string, which is 80 px per name and price pair. Eight strings
        // give 120 + 320 = 440 px, and no strings give a blank 120 px image.
        Bitmap bitmap = Bitmap.createBitmap(900, 120 + 80 * lines.length / 2, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTextSize(44);
        // Strings are taken in pairs, so an odd count makes lines[i + 1] run past the end of the
        // array. Pair k is drawn at y = 100 + 80k (the fourth pair at 340), with names at x 60 and
        // prices at x 620.
        for (int i = 0; i < lines.length; i += 2) {
            canvas.drawText(lines[i], 60, 100 + 40 * i, paint);
            canvas.drawText(lines[i + 1], 620, 100 + 40 * i, paint);
        }
        return bitmap;
    }

    @Test
    public void anExpenseIsRefusedAboveTheRemainderAndWrittenBySegment() {
        String uid = account("olga@example.com", "Olga", null, false);
        // With 10,000 split 70/20/10, the third segment's share is 10%, or 1,000, which the
        // description line reports as the remainder.
        budget(uid, "b1", "Food", "70/20/10", 10000, -1, 9);
        DashboardActivity dash = login("olga@example.com");
        HomeTest.segment(dash.homeFragment.segBtn, 2);
        Add add = createExpense(dash, "Food");
        assertEquals("..from 10% of budget Food\nRemaining: P1,000.00", add.tvAddBudgetDesc.getText().toString());

        // One cent over the 1,000 remainder is refused; 400 fits and is saved.
        add.etBudget.setText("1000.01");
        add.btnSave.performClick();
        idle(300);
        assertEquals("Amount is more than the remaining budget for the current allowance allocation!", sweet().getContentText());

        add.etBudget.setText("400");
        add.btnSave.performClick();
        idle(300);
        assertEquals("Added new expense !", sweet().getContentText());
        // The third segment writes to expensesThree, and nothing goes to the expenses node used by
        // the first segment.
        DataSnapshot saved = read("expensesThree/" + uid + "/b1").getChildren().iterator().next();
        assertEquals(400.0, saved.child("amt").getValue(Double.class), 0);
        assertEquals("Snacks", saved.child("category").getValue());
        assertEquals(false, read("expenses/" + uid).exists());
    }

    @Test
    public void aScannedReceiptFillsTheAmountAndBecomesTheNote() throws Exception {
        String uid = account("pia@example.com", "Pia", null, false);
        budget(uid, "b1", "Food", "70/20/10", 10000, -1, 9);
        DashboardActivity dash = login("pia@example.com");
        HomeTest.segment(dash.homeFragment.segBtn, 1);
        Add add = createExpense(dash, "Food");

        add.btnScan.performClick();
        // started returns the intent Add sent, so the OCR screen is built from it and its result
        // can later be matched back to that request.
        Intent toOcr = started(add, OCRActivity.class);
        OCRActivity ocr = org.robolectric.Robolectric.buildActivity(OCRActivity.class, toOcr).setup().get();
        idle(300);
        confirm(sweet());
        Intent camera = new Intent().putExtra("data", receipt("RICE", "125.50", "EGGS", "60.25", "MILK", "59.00", "TOTAL", "244.75"));
        pickPicture(ocr, camera);
        waitFor(() -> ocr.viewList != null && ocr.viewList.size() > 0);
        idle(300);
        // Prices come back as parsed doubles, so 125.50 shows as 125.5 and 59.00 as 59.0.
        StringBuilder rows = new StringBuilder();
        for (View row : ocr.viewList) {
            rows.append(((EditText) row.findViewById(R.id.etName)).getText()).append('=').append(((EditText) row.findViewById(R.id.etPrice)).getText()).append(';');
        }
        assertEquals("RICE=125.5;EGGS=60.25;MILK=59.0;TOTAL=244.75;", rows.toString());
        // The TOTAL line is read as a fourth item, so the sum is 125.5 + 60.25 + 59.0 + 244.75 =
        // 489.5; deleting that row leaves 244.75.
        assertEquals("489.5", ocr.etTotalPrice.getText().toString());
        ocr.viewList.get(3).findViewById(R.id.imDel).performClick();
        assertEquals("244.75", ocr.etTotalPrice.getText().toString());

        ocr.mainImg.performClick();
        confirm(sweet());
        pickPicture(ocr, new Intent().putExtra("data", receipt()));
        waitFor(() -> "No text identified!".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("No text identified!", ShadowToast.getTextOfLatestToast());

        ocr.mainImg.performClick();
        confirm(sweet());
        pickPicture(ocr, camera);
        waitFor(() -> ocr.viewList.size() == 4);
        idle(300);
        // A cleared price counts as 0, also while a row is deleted; a name holding what a key may
        // not is saved with spaces.
        ((EditText) ocr.viewList.get(2).findViewById(R.id.etPrice)).setText("");
        ((EditText) ocr.viewList.get(1).findViewById(R.id.etName)).setText("EGGS 1/2 doz.");
        ocr.viewList.get(3).findViewById(R.id.imDel).performClick();
        // 125.5 + 60.25 + 0 for the cleared MILK price gives 185.75, with TOTAL deleted.
        assertEquals("185.75", ocr.etTotalPrice.getText().toString());
        ocr.btnSave.performClick();
        assertTrue(ocr.isFinishing());
        // Robolectric does not pass results between activities by itself, so OCRActivity's result
        // is handed to Add by hand.
        shadowOf(add).receiveResult(toOcr, Activity.RESULT_OK, shadowOf(ocr).getResultIntent());
        idle(300);
        // Add asks for note text prefilled as Receipt plus the total; accepting it fills the
        // amount and selects that note.
        assertEquals("Receipt - 185.75", find(alert().getWindow().getDecorView(), EditText.class).getText().toString());
        positive(alert());
        idle(3000);
        assertEquals("185.75", add.etBudget.getText().toString());
        assertEquals("Receipt - 185.75", add.etNotes.getSelectedItem());
        add.btnSave.performClick();
        idle(300);
        assertEquals("Added new expense !", sweet().getContentText());

        // This time the second segment was picked, so the expense is written under expensesTwo.
        // Its note field holds the key used under notes, receiptEntries and noteattachments.
        DataSnapshot saved = read("expensesTwo/" + uid + "/b1").getChildren().iterator().next();
        assertEquals(185.75, saved.child("amt").getValue(Double.class), 0);
        String note = saved.child("note").getValue(String.class);
        assertEquals("Receipt - 185.75", read("notes/" + uid + "/" + note).getValue());
        DataSnapshot entries = read("receiptEntries/" + note);
        // Three entries remain once TOTAL is gone, keyed by item name. In the renamed EGGS key the
        // slash became a space and the period is gone, and the cleared MILK price is stored as 0.
        assertEquals(3, entries.getChildrenCount());
        assertEquals(125.5, entries.child("RICE").getValue(Double.class), 0);
        assertEquals(60.25, entries.child("EGGS 1 2 doz").getValue(Double.class), 0);
        assertEquals(0.0, entries.child("MILK").getValue(Double.class), 0);
        assertTrue(read("noteattachments/" + uid + "/" + note).exists());
    }
}
