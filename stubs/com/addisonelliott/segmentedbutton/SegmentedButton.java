/* Stand-in for the SegmentedButton library's button; see SegmentedButtonGroup. */
package com.addisonelliott.segmentedbutton;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * Fixed colors and padding here; the library's button takes them from layout attributes.
 */
public class SegmentedButton extends AppCompatTextView {

    public SegmentedButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        int pad = (int) (10 * getResources().getDisplayMetrics().density);
        setPadding(pad, pad, pad, pad);
        setSelected(false);
    }

    /** Selected: white on blue; otherwise dark on light grey. */
    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        setBackgroundColor(selected ? Color.rgb(0x1E, 0x63, 0xD6) : Color.rgb(0xE3, 0xE6, 0xEC));
        setTextColor(selected ? Color.WHITE : Color.rgb(0x2B, 0x2B, 0x2B));
    }
}
