/*
 * Stand-in for the SegmentedButton library's group (served by no registry here): a row of the
 * SegmentedButton children declared in the layout. A tap selects a button, shows it selected and
 * reports the new position; the first button is selected at the start.
 */
package com.addisonelliott.segmentedbutton;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class SegmentedButtonGroup extends LinearLayout {

    public interface OnPositionChangedListener {
        void onPositionChanged(int position);
    }

    private final List<SegmentedButton> buttons = new ArrayList<>();
    private OnPositionChangedListener listener;
    private int position = 0;

    public SegmentedButtonGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof SegmentedButton) {
                final int index = buttons.size();
                buttons.add((SegmentedButton) child);
                child.setOnClickListener(v -> select(index));
            }
        }
        showSelection();
    }

    private void select(int index) {
        if (index == position) {
            return;
        }
        position = index;
        showSelection();
        if (listener != null) {
            listener.onPositionChanged(index);
        }
    }

    private void showSelection() {
        for (int i = 0; i < buttons.size(); i++) {
            buttons.get(i).setSelected(i == position);
        }
    }

    public void setOnPositionChangedListener(OnPositionChangedListener listener) {
        this.listener = listener;
    }

    public int getPosition() {
        return position;
    }

    public List<SegmentedButton> getButtons() {
        return buttons;
    }
}
