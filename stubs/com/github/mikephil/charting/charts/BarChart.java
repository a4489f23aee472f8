/*
 * Stand-in for MPAndroidChart's bar chart (served by no registry here): one bar per entry, scaled
 * to the largest value, in the data set's colour, with the x axis formatter's label under (or
 * over) each bar. An animation draws at once.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;

import java.util.List;

/**
 * Draws no legend and no y-axis value labels, which the library draws by default, and in the
 * description's place it writes the data set's label at the top right, where the library writes
 * the description text at the bottom right.
 */
public class BarChart extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private Description description = new Description();
    private BarData data;
    private boolean drawGridBackground = true, drawBarShadow, drawBorders;
    private float visibleMax = Float.MAX_VALUE, visibleMin = 1, firstX = 0;

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDrawGridBackground(boolean enabled) { drawGridBackground = enabled; }

    public void setDrawBarShadow(boolean enabled) { drawBarShadow = enabled; }

    public void setDrawBorders(boolean enabled) { drawBorders = enabled; }

    public void animateX(int durationMillis) { invalidate(); }

    public void animateY(int durationMillis) { invalidate(); }

    public void setVisibleXRangeMaximum(float range) { visibleMax = range; }

    public void setVisibleXRangeMinimum(float range) { visibleMin = range; }

    public XAxis getXAxis() { return xAxis; }

    public YAxis getAxisLeft() { return axisLeft; }

    public YAxis getAxisRight() { return axisRight; }

    public void setDescription(Description desc) { description = desc; }

    public void setData(BarData barData) {
        data = barData;
        firstX = 0;
        invalidate();
    }

    /** Scrolls the left edge to x, as far as there are bars beyond the visible range. */
    public void moveViewToX(float x) {
        int n = data == null ? 0 : data.getDataSet().getEntries().size();
        firstX = Math.max(0, Math.min(x, n - visibleCount()));
        invalidate();
    }

    public void clear() {
        data = null;
        invalidate();
    }

    public Bitmap getChartBitmap() {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, getWidth()), Math.max(1, getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        draw(canvas);
        return bitmap;
    }

    private int visibleCount() {
        int n = data == null ? 0 : data.getDataSet().getEntries().size();
        return (int) Math.max(1, Math.min(n, Math.max(visibleMin, Math.min(visibleMax, n))));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth(), h = getHeight(), text = 12 * getResources().getDisplayMetrics().density;
        paint.setTextSize(text);
        paint.setTextAlign(Paint.Align.CENTER);
        if (data == null || data.getDataSet().getEntries().isEmpty()) {
            paint.setColor(Color.rgb(0xE0, 0x8A, 0x00));
            canvas.drawText("No chart data available.", w / 2, h / 2, paint);
            return;
        }
        if (drawGridBackground) {
            paint.setColor(Color.rgb(0xF0, 0xF0, 0xF0));
            canvas.drawRect(0, 0, w, h, paint);
        }
        List<BarEntry> entries = data.getDataSet().getEntries();
        float max = 0;
        for (BarEntry e : entries) max = Math.max(max, e.getY());
        boolean bottom = xAxis.getPosition() != XAxis.XAxisPosition.TOP;
        float top = bottom ? text : text * 2, base = bottom ? h - text * 2 : h - text;
        int count = visibleCount();
        float slot = w / count;
        for (BarEntry e : entries) {
            float i = e.getX() - firstX;
            if (i < 0 || i >= count) continue;
            float left = i * slot + slot * 0.15f, right = (i + 1) * slot - slot * 0.15f;
            if (drawBarShadow) {
                paint.setColor(Color.rgb(0xDD, 0xDD, 0xDD));
                canvas.drawRect(left, top, right, base, paint);
            }
            paint.setColor(data.getDataSet().getColor());
            float barTop = max <= 0 ? base : base - (base - top) * e.getY() / max;
            canvas.drawRect(left, barTop, right, base, paint);
            if (xAxis.getValueFormatter() != null) {
                paint.setColor(Color.DKGRAY);
                canvas.drawText(xAxis.getValueFormatter().getFormattedValue(e.getX()), (left + right) / 2, bottom ? h - text / 2 : text * 1.2f, paint);
            }
        }
        paint.setColor(Color.DKGRAY);
        if (xAxis.isDrawAxisLine()) canvas.drawLine(0, base, w, base, paint);
        if (axisLeft.isDrawAxisLine()) canvas.drawLine(0, top, 0, base, paint);
        if (axisRight.isDrawAxisLine()) canvas.drawLine(w - 1, top, w - 1, base, paint);
        if (xAxis.isDrawGridLines()) {
            for (int i = 1; i < count; i++) canvas.drawLine(i * slot, top, i * slot, base, paint);
        }
        if (drawBorders) {
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawRect(0, 0, w - 1, h - 1, paint);
            paint.setStyle(Paint.Style.FILL);
        }
        if (description.isEnabled()) {
            paint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(data.getDataSet().getLabel(), w - 4, text, paint);
        }
    }
}
