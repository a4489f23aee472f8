/*
 * Checks the statistics screen for one account with two budgets and two expenses. It covers the
 * total and bar chart for income or expenses, over all time or a chosen range, and the PDF export
 * of the chart. The range is set by writing firstDate and lastDate as the calendar sheet would,
 * then saving or cancelling that sheet.
 */
package ixvotec.hillsea.ofwave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.github.mikephil.charting.data.BarEntry;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StatisticsTest extends AppTest {

    /**
     * Reads the chart's data field by reflection. It returns the entries of its one data set, or
     * an empty list before any data is set.
     */
    static List<BarEntry> bars(StatisticsAct stats) throws Exception {
        java.lang.reflect.Field data = stats.barchart.getClass().getDeclaredField("data");
        data.setAccessible(true);
        Object barData = data.get(stats.barchart);
        return barData == null ? List.of() : ((com.github.mikephil.charting.data.BarData) barData).getDataSet().getEntries();
    }

    @Test
    public void incomeAndExpensesAsBarsForAllTimeOrARangeExportedAsPdf() throws Exception {
        String uid = account("vic@example.com", "Vic", null, false);
        budget(uid, "b1", "Food", "70/20/10", 10000, -40, 9);
        budget(uid, "b2", "Rent", "50/20/30", 5000, -1, 9);
        long now = System.currentTimeMillis();
        expense("expenses", uid, "b1", "e1", "Rice", 1000, now - 30 * DAY);
        expense("expensesTwo", uid, "b1", "e2", "Movie", 300, now);
        DashboardActivity dash = login("vic@example.com");
        dash.homeFragment.btnStatistics.performClick();
        StatisticsAct stats = next(dash, StatisticsAct.class);
        // Income is the two budgets' amounts, 10,000 + 5,000, one bar each.
        assertEquals("P 15,000.00", stats.tvTotal.getText().toString());
        assertEquals("All Time", stats.tvDateRange.getText().toString());
        assertEquals(2, bars(stats).size());

        // Expenses asked for and left before they came: only the income shows.
        stats.segBtn.getButtons().get(1).performClick();
        // Switches back to income before the expense lookup has run; the assertions expect the
        // income to stay shown.
        stats.segBtn.getButtons().get(0).performClick();
        idle(500);
        assertEquals("P 15,000.00", stats.tvTotal.getText().toString());
        assertEquals(2, bars(stats).size());

        HomeTest.segment(stats.segBtn, 1);
        // Expenses over all time are 1,000 + 300, with the later Movie expense as the second bar.
        assertEquals("P 1,300.00", stats.tvTotal.getText().toString());
        assertEquals(300f, bars(stats).get(1).getY(), 0);

        // A sheet closed after only a first date: all time again.
        stats.btnSelectDateRange.performClick();
        stats.firstDate = now - 10 * DAY;
        // Cancelled with only a start date set, so the screen stays on all time.
        stats.bsd.cancel();
        idle(500);
        assertEquals("All Time", stats.tvDateRange.getText().toString());
        assertEquals("P 1,300.00", stats.tvTotal.getText().toString());

        // The range the calendar sheet would report: the last ten days.
        stats.btnSelectDateRange.performClick();
        stats.firstDate = now - 10 * DAY;
        stats.lastDate = now + DAY;
        stats.bsd.findViewById(R.id.btnSave).performClick();
        idle(500);
        // Ten days ago to tomorrow holds only the Movie expense; Rice, thirty days back, is left
        // out.
        assertEquals("P 300.00", stats.tvTotal.getText().toString());
        assertEquals(1, bars(stats).size());
        HomeTest.segment(stats.segBtn, 0);
        // Income in the range is Rent's 5,000 alone; Food's falls outside it.
        assertEquals("P 5,000.00", stats.tvTotal.getText().toString());

        stats.btnExport.performClick();
        Intent ask = shadowOf(stats).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, ask.getAction());
        // The suggested file name carries the tab, Income, and the account's full name.
        assertTrue(ask.getStringExtra(Intent.EXTRA_TITLE).startsWith("OFWAVE_Income_Vic Cruz_"));
        assertEquals("application/pdf", ask.getType());
        // Answered as the system would, with a file of the test: one page of the chart's size,
        // holding the chart's image with the income bars in light green.
        java.io.File file = new java.io.File(stats.getCacheDir(), "income.pdf");
        // Returns a file of the test as the picked document, so the export writes there.
        shadowOf(stats).receiveResult(ask, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        byte[] bytes = java.nio.file.Files.readAllBytes(file.toPath());
        // Every PDF begins with the "%PDF" header bytes.
        assertEquals("%PDF", new String(bytes, 0, 4, java.nio.charset.StandardCharsets.US_ASCII));
        try (PDDocument pdf = Loader.loadPDF(bytes)) {
            assertEquals(1, pdf.getNumberOfPages());
            PDPage page = pdf.getPage(0);
            // The page is the chart's size in pixels.
            assertEquals(stats.barchart.getWidth(), page.getMediaBox().getWidth(), 0);
            assertEquals(stats.barchart.getHeight(), page.getMediaBox().getHeight(), 0);
            COSName name = page.getResources().getXObjectNames().iterator().next();
            BufferedImage image = ((PDImageXObject) page.getResources().getXObject(name)).getImage();
            boolean green = false;
            // Samples every fourth pixel in both directions and stops at the first light green
            // one.
            for (int x = 0; x < image.getWidth() && !green; x += 4) {
                for (int y = 0; y < image.getHeight() && !green; y += 4) {
                    green = image.getRGB(x, y) == stats.getColor(R.color.lightgreen);
                }
            }
            assertTrue(green);
        }
    }
}
