package ixvotec.hillsea.ofwave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;

import com.github.mikephil.charting.data.BarEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StatisticsTest extends AppTest {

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
        assertEquals("P 15,000.00", stats.tvTotal.getText().toString());
        assertEquals("All Time", stats.tvDateRange.getText().toString());
        assertEquals(2, bars(stats).size());

        HomeTest.segment(stats.segBtn, 1);
        assertEquals("P 1,300.00", stats.tvTotal.getText().toString());
        assertEquals(300f, bars(stats).get(1).getY(), 0);

        // The range the calendar sheet would report: the last ten days.
        stats.btnSelectDateRange.performClick();
        stats.firstDate = now - 10 * DAY;
        stats.lastDate = now + DAY;
        stats.bsd.findViewById(R.id.btnSave).performClick();
        idle(500);
        assertEquals("P 300.00", stats.tvTotal.getText().toString());
        assertEquals(1, bars(stats).size());
        HomeTest.segment(stats.segBtn, 0);
        assertEquals("P 5,000.00", stats.tvTotal.getText().toString());

        stats.btnExport.performClick();
        Intent ask = shadowOf(stats).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, ask.getAction());
        assertTrue(ask.getStringExtra(Intent.EXTRA_TITLE).startsWith("OFWAVE_Income_Vic Cruz_"));
        assertEquals("application/pdf", ask.getType());
        // The page is drawn from the chart's bitmap: it shows the income bars in light green.
        // (Robolectric has no native PdfDocument, so writing the PDF itself cannot run here.)
        Bitmap chart = stats.barchart.getChartBitmap();
        assertEquals(stats.barchart.getWidth(), chart.getWidth());
        boolean green = false;
        for (int x = 0; x < chart.getWidth() && !green; x += 4) {
            for (int y = 0; y < chart.getHeight() && !green; y += 4) {
                green = chart.getPixel(x, y) == stats.getColor(R.color.lightgreen);
            }
        }
        assertTrue(green);
    }
}
