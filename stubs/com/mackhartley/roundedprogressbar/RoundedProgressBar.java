/*
 * Stand-in for the RoundedProgressBar library (served by no registry here): a rounded bar filled
 * to the given percentage (kept within 0 to 100), showing the percentage or the formatter's text
 * unless showProgressText(false).
 */
package com.mackhartley.roundedprogressbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class RoundedProgressBar extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private double percent = 0;
    private boolean showText = true;
    private ProgressTextFormatter formatter;

    /**
     * Unlike the library, no custom attributes (colours, radius) are read; onDraw uses fixed
     * colours.
     */
    public RoundedProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * animate is ignored: the bar jumps, where the library animates the change.
     */
    public void setProgressPercentage(double progress, boolean animate) {
        percent = Double.isNaN(progress) ? 0 : Math.max(0, Math.min(100, progress));
        invalidate();
    }

    public void showProgressText(boolean show) {
        showText = show;
        invalidate();
    }

    public void setProgressTextFormatter(ProgressTextFormatter textFormatter) {
        formatter = textFormatter;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float radius = getHeight() / 2f;
        rect.set(0, 0, getWidth(), getHeight());
        paint.setColor(Color.rgb(0xE3, 0xE6, 0xEC));
        canvas.drawRoundRect(rect, radius, radius, paint);
        rect.right = (float) (getWidth() * percent / 100d);
        paint.setColor(Color.rgb(0x1B, 0x8A, 0x3A));
        canvas.drawRoundRect(rect, radius, radius, paint);
        if (showText) {
            String text = formatter != null ? formatter.getProgressText((float) percent) : Math.round(percent) + "%";
            paint.setColor(Color.rgb(0x2B, 0x2B, 0x2B));
            paint.setTextSize(getHeight() * 0.6f);
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(text, getWidth() / 2f, getHeight() / 2f - (paint.descent() + paint.ascent()) / 2f, paint);
        }
    }
}
