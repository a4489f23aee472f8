/* Stand-in for MPAndroidChart's bar data set; see BarChart. */
package com.github.mikephil.charting.data;

import android.graphics.Color;

import java.util.List;

public class BarDataSet {

    private final List<BarEntry> entries;
    private final String label;
    private int color = Color.rgb(140, 234, 255);

    /**
     * Unlike MPAndroidChart's, computes no y-range from the entries.
     */
    public BarDataSet(List<BarEntry> yVals, String label) {
        this.entries = yVals;
        this.label = label;
    }

    public void setColor(int color) { this.color = color; }

    public int getColor() { return color; }

    public List<BarEntry> getEntries() { return entries; }

    public String getLabel() { return label; }
}
